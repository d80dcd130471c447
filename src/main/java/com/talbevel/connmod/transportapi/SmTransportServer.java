package com.talbevel.connmod.transportapi;

/**
 * A server that accepts transports; each one is handed to its SmTransportListener.
 */
public interface SmTransportServer
{
}

//com.talbevel.connmod.transportapi.SmTransportServer
