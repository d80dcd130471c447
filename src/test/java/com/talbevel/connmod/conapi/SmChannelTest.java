/*
 * Runs real servers and clients in one JVM. Each test serves a service through a Recorder that
 * registers itself on every new server-side channel, opens client channels that report to a second
 * Recorder, and reads what arrives from the recorders' queues. Opened channels are kept in a list,
 * and after each test the server is closed and its listener thread awaited, so the next test can
 * bind the same port. The tests cover transactions, several channels on one connection, closing,
 * size limits, and hand-built packets sent over a bare TCP/IP transport.
 */
package com.talbevel.connmod.conapi;

import static com.talbevel.connmod.conapi.Recorder.message;
import static com.talbevel.connmod.conapi.Recorder.next;
import static com.talbevel.connmod.conapi.Recorder.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talbevel.connmod.tcpiptransport.SmTCPIPTransport;
import com.talbevel.connmod.tcpiptransport.SmTCPIPTransportConf;
import com.talbevel.connmod.transportapi.SmPacketReceiver;
import com.talbevel.connmod.transportapi.SmTransport;
import com.talbevel.connmod.transportapi.SmTransportException;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Channels between an SmServerChannel and SmChannels of this process, on the services of
 * src/test/resources/channel/config/conapi.conf.
 */
public class SmChannelTest
{
    static
    {
	// Set in the static initializer so that the root is in place before any test in the class
	// creates a channel or a server.
	System.setProperty("nete.ps.root", "src/test/resources/channel");
    }

    private final Recorder server = new Recorder();
    private final Recorder client = new Recorder();
    private final List<SmChannel> opened = new ArrayList<>();
    private SmServerChannel serverChannel = null;

    private SmChannel open(String service) throws SmChannelException
    {
	// Recorded so that closeAll closes the channel even when the test fails midway.
	SmChannel channel = new SmChannel(service, client);
	opened.add(channel);
	return channel;
    }

    private void serve(String service) throws SmChannelException
    {
	serverChannel = new SmServerChannel(service, server);
    }

    private static int errorOf(ThrowingRunnable call)
    {
	// Requires the call to throw SmChannelException and returns its code, so tests compare codes
	// and not message texts.
	return assertThrows(SmChannelException.class, call).getErrorCode();
    }

    /** The channel's table of the transactions that wait for a response */
    private static Map<?, ?> pending(SmChannel channel) throws Exception
    {
	// Read by reflection so that a test can check that a timed-out transaction leaves no entry
	// behind.
	Field field = SmChannel.class.getDeclaredField("transactions");
	field.setAccessible(true);
	return (Map<?, ?>)field.get(channel);
    }

    @After
    public void closeAll() throws InterruptedException
    {
	// Client channels are closed before the server.
	for (SmChannel channel : opened)
	    channel.close();
	if (serverChannel != null)
	    closeServer();
    }

    /** Closes the server and waits, at most 2 s, for the thread that its socket's accept() blocks */
    private void closeServer() throws InterruptedException
    {
	serverChannel.close();
	// The JDK releases a closed server socket only when the thread blocked in accept() leaves it.
	for (Thread thread : Thread.getAllStackTraces().keySet())
	    if (thread.getName().equals("listener"))
		thread.join(2000);
    }

    @Test
    public void transactionIsAnsweredByTheServer() throws Exception
    {
	serve("test service");
	// The service names differ only in case, yet the channel connects, so the service lookup
	// ignores case.
	SmChannel channel = open("Test Service");
	SmTransaction transaction = new SmTransaction(message("ping").getData(), 5000);

	SmTransactionResponse response = channel.executeTransaction(transaction);

	// Type 2 is the normal response, as SmTransactionResponse sets it.
	assertEquals(2, response.getType());
	assertEquals("ping", text(response));
	SmTransaction received = next(server.transactions);
	assertEquals(transaction.getId(), received.getId());
	assertEquals(5000, received.getTimeout());
	assertEquals("ping", text(received));
    }

    @Test
    public void serverHandsEachNewChannelToItsListenerUntilClosed() throws Exception
    {
	serve("test service");
	SmChannel channel = open("test service");
	channel.sendMessage(message("hi"));
	assertEquals(channel.getId(), next(server.channels).getId());
	assertEquals(channel.getId() + ":hi", next(server.messages));

	channel.close();
	closeServer();
	// With the server closed, nothing listens any more, so connecting fails as unavailable and not
	// as an unknown service.
	assertEquals(SmChannelException.ERROR_SERVICEUNAVAIL, errorOf(() -> open("test service")));
    }

    @Test
    public void serverRefusesNullListenerUnknownServiceAndPortInUse() throws Exception
    {
	assertEquals(SmChannelException.ERROR_INITFAILED, errorOf(() -> new SmServerChannel("test service", null)));
	assertEquals(SmChannelException.ERROR_PROVIDERNOTFOUND, errorOf(() -> new SmServerChannel("no such service", server)));
	serve("test service");
	// A second server on the same service cannot take the port that the first one holds.
	assertEquals(SmChannelException.ERROR_INITFAILED, errorOf(() -> new SmServerChannel("test service", server)));
    }

    @Test
    public void connectingNeedsAKnownServiceWithSomebodyListening()
    {
	assertEquals(SmChannelException.ERROR_PROVIDERNOTFOUND, errorOf(() -> open("no such service")));
	// "nobody" is a known service with no server, unlike the unknown name above.
	assertEquals(SmChannelException.ERROR_SERVICEUNAVAIL, errorOf(() -> open("nobody")));
    }

    @Test
    public void messagesGoBothWays() throws Exception
    {
	serve("test service");
	SmChannel channel = open("test service");
	channel.sendMessage(message("up"));
	// The server-side channel carries the client channel's id, so the entries in both recorders
	// start with the same number.
	SmChannel serverSide = next(server.channels);
	assertEquals(channel.getId() + ":up", next(server.messages));

	serverSide.sendMessage(message("down"));
	assertEquals(channel.getId() + ":down", next(client.messages));
    }

    @Test
    public void sendRefusesNullMessageAndClosedChannel() throws Exception
    {
	serve("test service");
	SmChannel channel = open("test service");
	assertEquals(SmChannelException.ERROR_SENDERROR, errorOf(() -> channel.sendMessage(null)));
	channel.close();
	assertEquals(SmChannelException.ERROR_CHANNELCLOSED, errorOf(() -> channel.sendMessage(message("late"))));
	// After close, sends and transactions both report a closed channel, whereas a null message is
	// a send error.
	assertEquals(SmChannelException.ERROR_CHANNELCLOSED, errorOf(() -> channel.executeTransaction(new SmTransaction(new byte[1], 100))));
    }

    @Test
    public void transactionTimesOutGetsExceptionResponseAndIsNotSentTwice() throws Exception
    {
	serve("test service");
	SmChannel channel = open("test service");
	// With answer null, the server records the transaction but never answers, so the 200 ms
	// timeout runs out.
	server.answer = null;
	assertEquals(SmChannelException.ERROR_TRANSACTIONTIMEOUT, errorOf(() -> channel.executeTransaction(new SmTransaction(new byte[1], 200))));
	assertTrue(pending(channel).isEmpty());

	server.answer = Boolean.TRUE;
	SmTransaction transaction = new SmTransaction(message("fail").getData(), 5000);
	// An exception response, type 3, comes back as a response holding the echoed bytes; it is not
	// thrown.
	SmTransactionResponse response = channel.executeTransaction(transaction);
	assertEquals(3, response.getType());
	assertEquals("fail", text(response));
	// Executing the same transaction object a second time is refused.
	assertEquals(SmChannelException.ERROR_SENDERROR, errorOf(() -> channel.executeTransaction(transaction)));
    }

    @Test
    public void closingCancelsAPendingTransaction() throws Exception
    {
	serve("test service");
	SmChannel channel = open("test service");
	server.answer = null;
	ExecutorService executor = Executors.newSingleThreadExecutor();
	try
	{
	    // The call blocks on another thread; waiting for the server to record the transaction
	    // ensures that it is pending before close.
	    Future<SmTransactionResponse> pending = executor.submit(() -> channel.executeTransaction(new SmTransaction(new byte[1], 10000)));
	    next(server.transactions);
	    channel.close();
	    // get waits 5 s, half of the 10 s timeout, so the failure comes from close and not from
	    // the timeout; the executor wraps the channel's SENDERROR.
	    ExecutionException ex = assertThrows(ExecutionException.class, () -> pending.get(5, TimeUnit.SECONDS));
	    assertEquals(SmChannelException.ERROR_SENDERROR, ((SmChannelException)ex.getCause()).getErrorCode());
	}
	finally
	{
	    executor.shutdownNow();
	}
    }

    @Test
    public void channelsToOneServiceShareOneConnectionAndKeepTheirOwnTraffic() throws Exception
    {
	serve("test service");
	SmChannel a = open("test service");
	SmChannel b = open("test service");
	// Both providers return the same transport object, so one connection carries both channels.
	assertSame(a.getProvider().getTransport(), b.getProvider().getTransport());
	assertNotEquals(a.getId(), b.getId());

	a.sendMessage(message("to a"));
	b.sendMessage(message("to b"));
	assertEquals(a.getId(), next(server.channels).getId());
	SmChannel serverSideB = next(server.channels);
	assertEquals(b.getId(), serverSideB.getId());
	assertEquals(a.getId() + ":to a", next(server.messages));
	assertEquals(b.getId() + ":to b", next(server.messages));

	serverSideB.sendMessage(message("back to b"));
	assertEquals(b.getId() + ":back to b", next(client.messages));
	assertEquals("for b", text(b.executeTransaction(new SmTransaction(message("for b").getData(), 5000))));
	assertEquals("for a", text(a.executeTransaction(new SmTransaction(message("for a").getData(), 5000))));
    }

    @Test
    public void closingTheLastChannelClosesTheConnectionAndItsServerChannels() throws Exception
    {
	serve("test service");
	SmChannel a = open("test service");
	SmChannel b = open("test service");
	a.sendMessage(message("a"));
	b.sendMessage(message("b"));
	next(server.channels);
	next(server.channels);

	// Closing a while b stays open keeps the connection up; server.messages still holds "a" and
	// "b" ahead of b's new message.
	a.close();
	b.sendMessage(message("still here"));
	next(server.messages);
	next(server.messages);
	assertEquals(b.getId() + ":still here", next(server.messages));
	assertTrue(server.closed.isEmpty());

	// Closing b, the last channel, closes the connection, and each of the two server-side channels
	// then reports ERROR_CHANNELCLOSED.
	b.close();
	assertEquals(SmChannelException.ERROR_CHANNELCLOSED, next(server.closed).getErrorCode());
	assertEquals(SmChannelException.ERROR_CHANNELCLOSED, next(server.closed).getErrorCode());
    }

    @Test
    public void packetSizesGrowTheBufferUpToTheLimit() throws Exception
    {
	// sized: expectedpacketsize 1 KB, maxpacketsize 4 KB of body
	serve("sized");
	SmChannel channel = open("sized");
	// 3000 bytes exceed the expected 1 KB, so the buffer must grow; 4096 bytes are exactly the
	// maximum body and still get through.
	channel.sendMessage(message("x".repeat(3000)));
	assertEquals(channel.getId() + ":" + "x".repeat(3000), next(server.messages));
	channel.sendMessage(message("y".repeat(4096)));
	assertEquals(channel.getId() + ":" + "y".repeat(4096), next(server.messages));

	// One byte over the maximum makes the server close the channel instead of delivering the
	// message.
	channel.sendMessage(message("z".repeat(4097)));
	assertEquals(SmChannelException.ERROR_CHANNELCLOSED, next(server.closed).getErrorCode());
    }

    @Test
    public void serverControlBlockRoutesPacketsByProviderId() throws Exception
    {
	serve("test service");
	LinkedBlockingQueue<byte[]> back = new LinkedBlockingQueue<>();
	SmTCPIPTransport raw = new SmTCPIPTransport();
	// A bare transport on port 46101 bypasses SmChannel, so the test chooses the provider ids
	// itself.
	raw.create(new SmTCPIPTransportConf()
	{
	    public int getServerPort() { return 46101; }
	    public boolean getTcpNoDelay() { return true; }
	    public int getBacklog() { return 1; }
	}, new SmPacketReceiver()
	{
	    public void packetReceived(byte[] data, int offset, int length, SmTransport tr) { back.add(Arrays.copyOfRange(data, offset, offset + length)); }
	    public void transportClosed(SmTransport tr, SmTransportException e) {}
	});
	try
	{
	    // 43 bytes = 19 of IPC header + 19 of channel header + 5 of text.
	    raw.sendPacket(ipcPacket(7, "seven"), 0, 43);
	    raw.sendPacket(ipcPacket(3, "three"), 0, 43);
	    // Each provider id becomes the id of a new server-side channel, in the order in which the
	    // packets arrive.
	    assertEquals(7, next(server.channels).getId());
	    SmChannel three = next(server.channels);
	    assertEquals(3, three.getId());
	    assertEquals("7:seven", next(server.messages));
	    assertEquals("3:three", next(server.messages));
	    three.sendMessage(message("back"));
	    // Offset 15 = 2 version + 4 length + 9 zero bytes, the place of the provider id in the IPC
	    // header; the answer returns under id 3.
	    assertEquals(3, ByteBuffer.wrap(next(back)).getInt(15));
	}
	finally
	{
	    raw.close();
	}
    }

    /** An IPC packet for the provider id, holding a plain channel message of five bytes */
    private static byte[] ipcPacket(int providerId, String text)
    {
	// The IPC header follows SmIPCProviderConf's layout: version 0x0101, total length 43, nine
	// zero bytes for the cleared and skipped fields, then the provider id. The channel header
	// repeats 0x0101, gives its own length 24 (19 + 5), type 4 for a plain message and twelve zero
	// bytes before the text, so the text must be five bytes.
	ByteBuffer packet = ByteBuffer.allocate(19 + 19 + 5);
	packet.putShort((short)0x0101).putInt(43).put(new byte[9]).putInt(providerId);
	packet.putShort((short)0x0101).putInt(24).put((byte)4).put(new byte[12]).put(text.getBytes());
	return packet.array();
    }
}
