package com.talbevel.connmod.conapi;

/**
 * Receives what arrives on a channel, and the news of its closing.
 */
public interface SmMessageReceiver
{
    public void messageReceived(SmMessage message, SmChannel channel);

    /** The receiver answers by sending a SmTransactionResponse with the transaction's id */
    public void transactionReceived(SmTransaction transaction, SmChannel channel);

    /** Called when the channel is closed under its user; the code is ERROR_CHANNELCLOSED */
    public void channelClosed(SmChannel channel, SmChannelException reason);
}
