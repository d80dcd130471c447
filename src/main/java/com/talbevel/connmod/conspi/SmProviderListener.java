package com.talbevel.connmod.conspi;

/**
 * Told by a server provider about each channel provider that a client opens.
 */
public interface SmProviderListener
{
    public void providerCreated(SmServerChannelProvider server, SmChannelProvider provider);
}
