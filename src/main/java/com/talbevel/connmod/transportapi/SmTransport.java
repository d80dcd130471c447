package com.talbevel.connmod.transportapi;

/**
 * A connection that carries framed packets.
 */
public interface SmTransport
{
    /** Connects as the conf says; packets then go to the receiver */
    public void create(SmTransportConf conf, SmPacketReceiver receiver) throws SmTransportException;

    /** Sends length bytes of buf from offset as one packet */
    public void sendPacket(byte[] buf, int offset, int length) throws SmTransportException;

    public void registerPacketReceiver(SmPacketReceiver receiver) throws SmTransportException;

    public void unregisterPacketReceiver();

    public SmTransportConf getConf();

    public void close();
}

//com.talbevel.connmod.transportapi.SmTransport
