package com.talbevel.connmod.conspi;

/**
 * Server end of a provider: it hands each channel provider that a client opens to its listener.
 */
public interface SmServerChannelProvider
{
    /** Starts serving as the conf says */
    public void create(SmProviderListener listener, SmChannelProviderConf conf) throws SmChannelProviderException;

    /** Stops accepting new connections */
    public void close();
}
