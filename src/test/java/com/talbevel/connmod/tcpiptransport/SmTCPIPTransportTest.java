/*
 * Checks the TCP/IP transport against its server over loopback. The test class is itself the
 * server's listener and the receiver of each accepted transport, so transportCreated,
 * packetReceived and transportClosed fill the three queues that the tests then read through next,
 * with a 5 s limit. Clients are either an SmTCPIPTransport built with the same port, or raw
 * sockets writing hand-made packets: a 2-byte version, a 4-byte length that counts the 10-byte
 * header, a 4-byte zero, then the body. After each test, close shuts the server and then every
 * transport it accepted.
 */
package com.talbevel.connmod.tcpiptransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talbevel.connmod.transportapi.SmPacketReceiver;
import com.talbevel.connmod.transportapi.SmTransport;
import com.talbevel.connmod.transportapi.SmTransportException;
import com.talbevel.connmod.transportapi.SmTransportListener;
import com.talbevel.connmod.transportapi.SmTransportServer;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Transport servers on 127.0.0.1, a port for each test, whose transports record the packets
 * ("text") and the close codes that reach them. The server takes bodies of at most 100 bytes, at
 * first into a buffer for 20.
 */
public class SmTCPIPTransportTest implements SmTransportListener, SmPacketReceiver
{
    /**
     * Server-side transports in the order they were accepted, so a test can send from them and
     * close can shut them.
     */
    private final BlockingQueue<SmTransport> accepted = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> packets = new LinkedBlockingQueue<>();
    /**
     * Error codes carried by the exceptions passed when server-side transports close.
     */
    private final BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
    private final SmTCPIPTransportServer server = new SmTCPIPTransportServer();

    /**
     * Builds a configuration with Nagle off and a backlog of 5; clients are given 0 for both
     * packet sizes.
     */
    private static SmTCPIPTransportConf conf(final int port, final int initSize, final int maxSize)
    {
	return new SmTCPIPTransportConf()
	{
	    public int getServerPort() { return port; }
	    public boolean getTcpNoDelay() { return true; }
	    public int getBacklog() { return 5; }
	    public int getRequestedPacketInitSize() { return initSize; }
	    public int getRequestedPacketMaxSize() { return maxSize; }
	};
    }

    /**
     * Registers this test as receiver before queuing the transport, so a test that takes it from
     * accepted already has its packets going to packets; a registration failure becomes an
     * AssertionError.
     */
    public void transportCreated(SmTransportServer server, SmTransport transport)
    {
	try
	{
	    transport.registerPacketReceiver(this);
	}
	catch (SmTransportException ex)
	{
	    throw new AssertionError(ex);
	}
	accepted.add(transport);
    }

    public void packetReceived(byte[] data, int offset, int length, SmTransport transport)
    {
	packets.add(new String(data, offset, length));
    }

    public void transportClosed(SmTransport transport, SmTransportException reason)
    {
	closed.add(reason.getErrorCode());
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException
    {
	// poll returns null on timeout, which the assertion turns into a test failure instead of a
	// hang.
	T item = queue.poll(5, TimeUnit.SECONDS);
	assertNotNull("nothing arrived within 5 s", item);
	return item;
    }

    /** A receiver that records each packet's text, and "closed" when its transport closes */
    private static SmPacketReceiver into(BlockingQueue<String> queue)
    {
	return new SmPacketReceiver()
	{
	    public void packetReceived(byte[] data, int offset, int length, SmTransport transport) { queue.add(new String(data, offset, length)); }
	    public void transportClosed(SmTransport transport, SmTransportException reason) { queue.add("closed"); }
	};
    }

    /** Writes a packet with the given header and a body of bodyLength 'x's, as a peer would */
    private static void sendRaw(int port, int version, int length, int bodyLength) throws Exception
    {
	try (Socket socket = new Socket("127.0.0.1", port))
	{
	    socket.setSoTimeout(5000);
	    // The 10 bytes of header are the version as a short, the length as an int, then an int of
	    // 0; the loop fills the rest with 'x'.
	    ByteBuffer packet = ByteBuffer.allocate(10 + bodyLength);
	    packet.putShort((short)version).putInt(length).putInt(0);
	    while (packet.hasRemaining())
		packet.put((byte)'x');
	    OutputStream os = socket.getOutputStream();
	    os.write(packet.array());
	    os.flush();
	    // hold the connection until the server closes it, or for 5 s
	    socket.getInputStream().read();
	}
    }

    @After
    public void close()
    {
	server.close();
	// Closing the server here does not close the transports it accepted, so each one is closed on
	// its own.
	for (SmTransport transport : accepted)
	    transport.close();
    }

    @Test
    public void packetsGoBothWays() throws Exception
    {
	server.create(this, conf(46301, 20, 100));
	BlockingQueue<String> back = new LinkedBlockingQueue<>();
	SmTCPIPTransport client = new SmTCPIPTransport();
	client.create(conf(46301, 0, 0), into(back));
	try
	{
	    // Offset 2 and length 5 skip the two dots, so exactly "hello" must arrive.
	    client.sendPacket("..hello".getBytes(), 2, 5);
	    // An empty body must still arrive, as an empty string, and after "hello".
	    client.sendPacket(new byte[0], 0, 0);
	    assertEquals("hello", next(packets));
	    assertEquals("", next(packets));
	    // bigger than the server's first buffer, and exactly its limit
	    client.sendPacket("y".repeat(100).getBytes(), 0, 100);
	    assertEquals("y".repeat(100), next(packets));

	    // The first accepted transport is the server end of this client's connection, so its
	    // packet reaches the client's receiver and the back queue.
	    next(accepted).sendPacket("back".getBytes(), 0, 4);
	    assertEquals("back", next(back));
	}
	finally
	{
	    client.close();
	}
    }

    @Test
    public void protocolErrorsCloseTheTransport() throws Exception
    {
	server.create(this, conf(46302, 20, 100));
	// A length of 14 matches the 4-byte body, so only the version 0x0102 is wrong.
	sendRaw(46302, 0x0102, 14, 4);
	assertEquals(SmTransportException.ERROR_PROTOCOL, (int)next(closed));
	// A length of 9 is smaller than the 10-byte header itself.
	sendRaw(46302, 0x0101, 9, 0);
	assertEquals(SmTransportException.ERROR_PROTOCOL, (int)next(closed));
	// A length of 111 means a body of 101 bytes, one over the server's limit of 100.
	sendRaw(46302, 0x0101, 111, 101);
	assertEquals(SmTransportException.ERROR_PROTOCOL, (int)next(closed));
    }

    @Test
    public void aPacketWhoseHeaderArrivesInTwoPartsIsDeliveredWithoutMoreData() throws Exception
    {
	server.create(this, conf(46303, 20, 100));
	try (Socket socket = new Socket("127.0.0.1", 46303))
	{
	    ByteBuffer twoPackets = ByteBuffer.allocate(24);
	    // Each packet is 12 bytes, 10 of header and 2 of body, so the buffer holds both in 24.
	    twoPackets.putShort((short)0x0101).putInt(12).putInt(0).put("ab".getBytes());
	    twoPackets.putShort((short)0x0101).putInt(12).putInt(0).put("cd".getBytes());
	    OutputStream os = socket.getOutputStream();
	    // the first packet and half of the second's header, then the rest of the second
	    os.write(twoPackets.array(), 0, 15);
	    // The 15 bytes were the first packet's 12 plus 3 of the second's header; "ab" must arrive
	    // before the other 9 are sent.
	    assertEquals("ab", next(packets));
	    os.write(twoPackets.array(), 15, 9);
	    assertEquals("cd", next(packets));
	}
    }

    @Test
    public void aReceiverRegisteredAgainGetsEachLaterPacket() throws Exception
    {
	server.create(this, conf(46304, 20, 100));
	BlockingQueue<String> back = new LinkedBlockingQueue<>();
	SmTCPIPTransport client = new SmTCPIPTransport();
	client.create(conf(46304, 0, 0), into(new LinkedBlockingQueue<>()));
	try
	{
	    // After unregistering, the first receiver's queue gets nothing more; the new receiver must
	    // get both later packets in order.
	    client.unregisterPacketReceiver();
	    client.registerPacketReceiver(into(back));
	    SmTransport serverSide = next(accepted);
	    serverSide.sendPacket("one".getBytes(), 0, 3);
	    assertEquals("one", next(back));
	    serverSide.sendPacket("two".getBytes(), 0, 3);
	    assertEquals("two", next(back));
	}
	finally
	{
	    client.close();
	}
    }

    @Test
    public void aPacketTooBigToAllocateClosesTheTransport() throws Exception
    {
	// No limit of the server's own: the transport's 1001 MB stands, above the test JVM's heap
	server.create(this, conf(46305, 20, 0));
	// The header alone declares 1000 MB, which is under the transport's limit, so the expected
	// close comes from being unable to allocate the body.
	sendRaw(46305, 0x0101, 1000 * 1024 * 1024, 0);
	assertEquals(SmTransportException.ERROR_PROTOCOL, (int)next(closed));
    }
}
