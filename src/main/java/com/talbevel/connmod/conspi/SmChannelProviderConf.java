package com.talbevel.connmod.conspi;

/**
 * Configuration of a channel provider.
 */
public interface SmChannelProviderConf
{
    /** Returns the length in bytes of the header that the provider puts in front of each packet */
    public int getHeaderLength();
}
