package com.talbevel.connmod.conspi;

/**
 * Receives the packets that arrive on a channel provider, and the news of its closing.
 */
public interface SmPacketReceiver
{
    /** Called for each packet; the packet's data is length bytes of data from offset */
    public void packetReceived(byte[] data, int offset, int length, SmChannelProvider provider);

    /** Called when the provider is closed under its user, such as by its transport's closing */
    public void providerClosed(SmChannelProvider provider, SmChannelProviderException reason);
}
