package com.talbevel.connmod.conapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbevel.connmod.ipcprovider.SmIPCProviderConf;
import com.talbevel.connmod.tcpiptransport.SmTCPIPTransportConf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * conapi.conf from src/test/resources/conf-ps (the ps root) and conf-wa (the wa root); a channel
 * to alpha shows what its connection was set up with.
 */
public class SmChannelConfTest
{
    private static SmServerChannel server;
    private static SmChannel channel;

    @BeforeClass
    public static void connect() throws SmChannelException
    {
	System.setProperty("nete.ps.root", "src/test/resources/conf-ps");
	System.setProperty("nete.wa.root", "src/test/resources/conf-wa");
	server = new SmServerChannel("alpha", new Recorder());
	channel = new SmChannel("ALPHA");
    }

    @AfterClass
    public static void close()
    {
	channel.close();
	server.close();
    }

    private static SmTCPIPTransportConf transportConf()
    {
	return (SmTCPIPTransportConf)channel.getProvider().getTransport().getConf();
    }

    @Test
    public void servicesComeFromBothRootsThePsRootFirstInAnyCase()
    {
	assertEquals(46201, transportConf().getServerPort());
	assertEquals("127.0.0.1", transportConf().getServerAddress());
	assertFalse(transportConf().allowRemote());
	SmIPCProviderConf beta = SmChannel.getProviderConf("Beta");
	assertEquals(46202, beta.getServerPort());
	assertTrue(beta.allowRemote());
	// a file loaded, so the default services are not set up
	assertNull(SmChannel.getProviderConf("monitor"));
    }

    @Test
    public void packetSizesAreKilobytesOfBodyPlusEachLayersHeader()
    {
	// alpha takes the ps file's ALL sizes, 2 KB and 8 KB, to which each layer adds its header:
	// channel 19, IPC 19, TCP/IP 10
	assertEquals(2 * 1024 + 48, transportConf().getPacketInitSize());
	assertEquals(8 * 1024 + 48, transportConf().getPacketMaxSize());
	// beta, from the wa file, has no expected size, so 512 KB; its max is 1 KB
	SmIPCProviderConf beta = SmChannel.getProviderConf("beta");
	assertEquals(512 * 1024 + 19, beta.getRequestedPacketInitSize());
	assertEquals(1024 + 19, beta.getRequestedPacketMaxSize());
    }
}
