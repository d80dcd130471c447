package com.talbevel.connmod.conspi;

import com.talbevel.connmod.transportapi.SmTransport;

/**
 * One end of a channel, carried over a transport.
 */
public interface SmChannelProvider
{
    /** Connects as the conf says; packets then go to the receiver */
    public void create(SmChannelProviderConf conf, SmPacketReceiver receiver) throws SmChannelProviderException;

    /** Sends length bytes of data from offset as one packet */
    public void sendPacket(byte[] data, int offset, int length) throws SmChannelProviderException;

    public void registerPacketReceiver(SmPacketReceiver receiver) throws SmChannelProviderException;

    public void unregisterPacketReceiver();

    public SmChannelProviderConf getConf();

    /** Returns the transport that carries the provider's packets */
    public SmTransport getTransport();

    public void close();
}
