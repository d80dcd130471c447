package com.talbevel.connmod.transportapi;

/**
 * Configuration of a transport.
 */
public interface SmTransportConf
{
    /** Returns the length in bytes of the header that the transport puts in front of each packet */
    public int getHeaderLength();
}

//com.talbevel.connmod.transportapi.SmTransportConf
