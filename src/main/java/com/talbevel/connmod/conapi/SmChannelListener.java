package com.talbevel.connmod.conapi;

/**
 * Told by a server channel about each channel that a client opens. The listener registers its
 * SmMessageReceiver on the new channel here.
 */
public interface SmChannelListener
{
    public void channelCreated(SmServerChannel server, SmChannel channel);
}
