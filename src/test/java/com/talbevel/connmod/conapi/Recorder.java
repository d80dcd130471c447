package com.talbevel.connmod.conapi;

import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records what reaches a channel's receiver ("<channel id>:<text>" for messages) and,
 * as a server's listener, each new channel, on which it registers itself. It answers transactions
 * with their own bytes: a normal response when answer is false, an exception response when true,
 * none when null.
 */
class Recorder implements SmMessageReceiver, SmChannelListener
{
    final BlockingQueue<SmChannel> channels = new LinkedBlockingQueue<>();
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    final BlockingQueue<SmTransaction> transactions = new LinkedBlockingQueue<>();
    final BlockingQueue<SmChannelException> closed = new LinkedBlockingQueue<>();
    volatile Boolean answer = Boolean.FALSE;

    public void channelCreated(SmServerChannel server, SmChannel channel)
    {
	try
	{
	    channel.registerMessageReceiver(this);
	}
	catch (SmChannelException ex)
	{
	    throw new AssertionError(ex);
	}
	channels.add(channel);
    }

    public void messageReceived(SmMessage message, SmChannel channel)
    {
	messages.add(channel.getId() + ":" + text(message));
    }

    public void transactionReceived(SmTransaction transaction, SmChannel channel)
    {
	transactions.add(transaction);
	Boolean isException = answer;
	if (isException == null)
	    return;
	SmTransactionResponse response = new SmTransactionResponse(isException, transaction.getData());
	response.setId(transaction.getId());
	try
	{
	    channel.sendMessage(response);
	}
	catch (SmChannelException ex)
	{
	    throw new AssertionError(ex);
	}
    }

    public void channelClosed(SmChannel channel, SmChannelException reason)
    {
	closed.add(reason);
    }

    /** The next entry of the queue, waiting at most 5 s for it */
    static <T> T next(BlockingQueue<T> queue) throws InterruptedException
    {
	T item = queue.poll(5, TimeUnit.SECONDS);
	assertNotNull("nothing arrived within 5 s", item);
	return item;
    }

    static SmMessage message(String text)
    {
	return new SmMessage(text.getBytes(StandardCharsets.UTF_8));
    }

    static String text(SmMessage message)
    {
	return new String(message.getData(), StandardCharsets.UTF_8);
    }
}
