package com.talbevel.connmod.transportapi;

/**
 * Receives the packets that arrive on a transport, and the news of its closing.
 */
public interface SmPacketReceiver
{
    /** Called for each packet; the packet's data is length bytes of data from offset */
    public void packetReceived(byte[] data, int offset, int length, SmTransport transport);

    /** Called once when the transport closes on an error or on the peer's close */
    public void transportClosed(SmTransport transport, SmTransportException reason);
}

//com.talbevel.connmod.transportapi.SmPacketReceiver
