package com.talbevel.connmod.transportapi;

/**
 * Told by a transport server about each transport that it accepts.
 */
public interface SmTransportListener
{
    public void transportCreated(SmTransportServer server, SmTransport transport);
}

//com.talbevel.connmod.transportapi.SmTransportListener
