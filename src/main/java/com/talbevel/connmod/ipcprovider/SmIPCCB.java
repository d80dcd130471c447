/*
 * Multiplexes several IPC providers over one transport. Each incoming packet's header names a
 * provider id, and the payload after the header is forwarded to that provider. Client-side blocks
 * are kept in a static vector: getCB reuses one whose transport configuration matches, and freeCB
 * discards it once no providers remain. Server-side blocks wrap an already accepted transport and
 * create a provider on demand for any unknown id. When the transport reports closing, every
 * registered provider is closed and notified with one shared exception.
 */
package com.talbevel.connmod.ipcprovider;

import com.talbevel.connmod.conspi.SmChannelProviderException;
import com.talbevel.connmod.tcpiptransport.SmTCPIPTransport;
import com.talbevel.connmod.transportapi.SmPacketReceiver;
import com.talbevel.connmod.transportapi.SmTransport;
import com.talbevel.connmod.transportapi.SmTransportConf;
import com.talbevel.connmod.transportapi.SmTransportException;
import com.talbevel.trace.EventID;
import com.talbevel.trace.SmTrace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SmIPCCB
{
    private static final int CB_STATE_INITIALIZED  = 0;
    private static final int CB_STATE_CLOSED       = 1;

    /**
     * Registry of client-side blocks only. It is read and changed under the class lock taken by
     * getCB and freeCB.
     */
    private static Vector cbs = null;

    static synchronized SmIPCCB getCB(SmTransportConf conf)
    {
	SmIPCCB cb = null;

	if (cbs == null)
	    cbs = new Vector();
	else {
	    // Searches from the newest entry backward and stops at the first match.
	    for (int i=cbs.size()-1; i>=0 && cb==null; i--) {
		SmIPCCB tmp = (SmIPCCB)cbs.elementAt(i);
		// a control block whose transport was closed can't be reused
		if (tmp.getTransport() != null && tmp.getTransport().getConf().equals(conf))
		    cb = tmp;
	    }
	}

	// If creation fails, the error is only logged and null is returned, so callers must check for
	// null.
	if (cb == null) {
	    try {
		cb = new SmIPCCB(conf);
		cbs.addElement(cb);
	    }
	    catch (Exception e) {
		if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
		    SmTrace.log(EventID.TR_IPCPR_ERR, "Control block; can't create control block instance; " + e.getMessage());
		}
	    }
	}

	return cb;
    }

    static synchronized void freeCB(SmIPCCB cb)
    {
	// Does nothing while any provider is still registered with the block.
	if (cb.getProviderCount() == 0) {
	    cbs.removeElement(cb);
	    cb.close();
	}
    }

    private SmTransport transport = null;
    private Receiver receiver = null;

    private Hashtable providers = null;
    private int currProviderID = 0;

    /**
     * Version and header length come from a default SmIPCProviderConf and are used to check and
     * size incoming packets.
     */
    private int ipcVersion = -1;
    private int ipcHeaderLen = -1;

    private SmIPCServerProvider serv = null;

    private int state = CB_STATE_INITIALIZED;

    private SmIPCCB(SmTransportConf conf) throws SmChannelProviderException
    {
	providers = new Hashtable();

	// The anonymous subclass exists only to read the version and header length; its server port of
	// -1 is not used here.
	SmIPCProviderConf ipccf = new SmIPCProviderConf() {
	    public int getServerPort() {
		return -1;
	    }
	};

	ipcVersion = ipccf.getVersion();
	ipcHeaderLen = ipccf.getHeaderLength();

	if (SmTrace.isEnabled(EventID.TR_IPCPR_CON)) {
	    SmTrace.log(EventID.TR_IPCPR_CON, "Control block; creating transport...");
	}
	try {
	    receiver = new Receiver();
	    transport = new SmTCPIPTransport();
	    transport.create(conf, receiver);
	}
	catch (Exception e) {
	    String errMsg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_INITFAILED);
	    errMsg += " Unable to create transport: " + e.getMessage();
	    if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
		SmTrace.log(EventID.TR_IPCPR_ERR, errMsg);
	    }
	    transport = null;
	    throw new SmChannelProviderException(SmChannelProviderException.ERROR_INITFAILED, errMsg);
	}

	state = CB_STATE_INITIALIZED;
    }

    /**
     * Server-side constructor. It wraps a transport that already exists, so it registers the
     * receiver instead of creating a transport.
     */
    SmIPCCB(SmIPCServerProvider serv, SmTransport tr) throws SmChannelProviderException
    {
	if (SmTrace.isEnabled(EventID.TR_IPCPR_CON)) {
	    SmTrace.log(EventID.TR_IPCPR_CON, "Control block; created by server...");
	}

	this.serv = serv;

	SmIPCProviderConf ipccf = new SmIPCProviderConf() {
	    public int getServerPort() {
		return -1;
	    }
	};

	ipcVersion = ipccf.getVersion();
	ipcHeaderLen = ipccf.getHeaderLength();

	providers = new Hashtable();

	transport = tr;

	try {
	    receiver = new Receiver();
	    transport.registerPacketReceiver(receiver);
	}
	catch (Exception e) {
	    String errMsg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_INITFAILED);
	    errMsg += ". Control block; cannot register receiver. The transport is probably closed.";
	    if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
		SmTrace.log(EventID.TR_IPCPR_ERR, errMsg);
	    }
	    throw new SmChannelProviderException(SmChannelProviderException.ERROR_INITFAILED, errMsg);
	}

	state = CB_STATE_INITIALIZED;
    }

    synchronized int registerProvider(SmIPCProvider prov) throws SmChannelProviderException
    {
	if (SmTrace.isEnabled(EventID.TR_IPCPR_CON)) {
	    SmTrace.log(EventID.TR_IPCPR_CON, "Control block; registering provider...");
	}

	// Ids start at 0 and grow by one per registration, so an unregistered id is not handed out
	// again by this method.
	int id = currProviderID++;

	providers.put(new Integer(id), prov);

	if (SmTrace.isEnabled(EventID.TR_IPCPR_CON)) {
	    SmTrace.log(EventID.TR_IPCPR_CON, "Control block; registered with id=" + id);
	}

	return id;
    }

    /**
     * Uses an id chosen by the caller and replaces any provider already mapped to it.
     */
    synchronized void registerProvider(SmIPCProvider prov, int id)
    {
	if (SmTrace.isEnabled(EventID.TR_IPCPR_CON)) {
	    SmTrace.log(EventID.TR_IPCPR_CON, "Control block; registering provider with id=" + id + "...");
	}

	providers.put(new Integer(id), prov);
    }

    synchronized void unregisterProvider(int id)
    {
	if (SmTrace.isEnabled(EventID.TR_IPCPR_CON)) {
	    SmTrace.log(EventID.TR_IPCPR_CON, "Control block; unregistering provider with id=" + id + "...");
	}

	providers.remove(new Integer(id));
    }

    synchronized int getProviderCount()
    {
	return providers.size();
    }

    synchronized void close()
    {
	if (state == CB_STATE_CLOSED) return;

	state = CB_STATE_CLOSED;

	if (SmTrace.isEnabled(EventID.TR_IPCPR_CON)) {
	    SmTrace.log(EventID.TR_IPCPR_CON, "Control block; closing...");
	}

	if (transport != null) {
	    // The receiver is unregistered before the transport is closed, so no packets reach a block
	    // whose providers table is about to be nulled.
	    transport.unregisterPacketReceiver();
	    transport.close();
	    transport = null;
	}
	if (providers != null) {
	    providers.clear();
	    providers = null;
	}

	serv = null;
    }

    SmTransport getTransport()
    {
	return transport;
    }

    /**
     * Closes the block when it is collected with its transport still set.
     */
    protected void finalize()
    {
	if (transport != null) {
	    close();
	}
    }

    private class Receiver implements SmPacketReceiver
    {
	public void packetReceived(byte[] data, int offset, int len, SmTransport tr)
	{
	    if (SmTrace.isEnabled(EventID.TR_IPCPR_RCV)) {
		SmTrace.log(EventID.TR_IPCPR_RCV, "Control block; notified about incoming packet.");
	    }

	    if (state == CB_STATE_CLOSED) {
		if (SmTrace.isEnabled(EventID.TR_IPCPR_WRN)) {
		    SmTrace.log(EventID.TR_IPCPR_WRN, "Control block; cannot process incoming packet, the control block is closed.");
		}
		return;
	    }

	    // version (2), length (4), cleared (5), skipped (4), provider id (4)
	    final int minHeaderLen = 19;
	    // Writing the bound as data.length - len avoids the int overflow that offset + len could
	    // cause.
	    if (data == null || offset < 0 || len < minHeaderLen || offset > data.length - len) {
		if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
		    String errMsg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_PROTOCOL);
		    errMsg += " Received packet is too short. Ignoring the packet.";
		    SmTrace.log(EventID.TR_IPCPR_ERR, errMsg);
		}
		return;
	    }

	    int pos = offset;
	    int iplen = 0; // stands for ipc length
	    int version;
	
	    // get the version (2 bytes)
	    version = data[pos+0] << 8 & 0x0000FF00 |
		      data[pos+1]      & 0x000000FF;
	    pos += 2;

	    // A packet with a different protocol version is dropped; nothing is reported to the
	    // sender.
	    if (version != ipcVersion) {
		if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
		    String errMsg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_PROTOCOL);
		    errMsg += " Received packet with incompatible protocol version. Ignoring the packet.";
		    SmTrace.log(EventID.TR_IPCPR_ERR, errMsg);
		}
		return;
	    }
	
	    // get the packet length (4 bytes)
	    int pklen = (data[pos+0] << 24 & 0xFF000000 |
		  data[pos+1] << 16 & 0x00FF0000 |
		  data[pos+2] << 8  & 0x0000FF00 |
		  data[pos+3]       & 0x000000FF);
	    // Bytes 0x00 0x00 0x01 0x2C give 300.
	    // The payload length is the packet length minus the header length. With a header length of
	    // 20, a packet length of 120 leaves 100.
	    iplen = pklen - ipcHeaderLen;
	    pos += 4;

	    // clear the next five bytes
	    data[pos+0] = 0;
	    // These bytes are zeroed in the caller's buffer itself, not in a copy.
	    data[pos+1] = 0;
	    data[pos+2] = 0;
	    data[pos+3] = 0;
	    data[pos+4] = 0;
	    pos += 5;
	
	    // skip four bytes
	    pos += 4;

	    // get provider id (4 bytes)
	    int proId = (data[pos+0] & 0xFF) << 24 |
			(data[pos+1] & 0xFF) << 16 |
			(data[pos+2] & 0xFF) << 8  |
			(data[pos+3] & 0xFF);
	    // The header always ends 19 bytes after offset; for example, offset 0 puts datapos at 19.
	    pos += 4;

	    // get provider data position and length
	    int datapos = pos;
	    // all the remaining data is provider specific

	    if (iplen < 0 || iplen > offset + len - datapos) {
		// The payload must fit in the bytes after the header. With offset 0, len 119 and datapos
		// 19, at most 100 bytes remain, so a packet length of 120 with a header length of 20
		// passes and 121 fails.
		if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
		    String errMsg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_PROTOCOL);
		    errMsg += " Received packet with invalid length. Ignoring the packet.";
		    SmTrace.log(EventID.TR_IPCPR_ERR, errMsg);
		}
		return;
	    }

	    if (SmTrace.isEnabled(EventID.TR_IPCPR_RCV)) {
		SmTrace.log(EventID.TR_IPCPR_RCV, "Control block; received packet; len=" + pklen + " providerId=" + proId);
	    }

	    // forward the packet to the provider
	    Integer idObj = new Integer(proId);
	    SmIPCProvider p = (SmIPCProvider)providers.get(idObj);
	    // For an unknown id, a client block drops the packet. A server block builds a provider,
	    // maps it under that id and reports it to the server, and the packet is then delivered to
	    // the new provider.
	    if (p == null) {
		// provider not found, drop the packet or create provider 
		if (serv == null) {
		    // means this CB is not a server CB, so lets just drop the packet
		    if (SmTrace.isEnabled(EventID.TR_IPCPR_WRN)) {
			SmTrace.log(EventID.TR_IPCPR_WRN, "Control block; no provider found with id=" + proId + ". Dropping the packet.");
		    }
		}
		else {
		    // means this is a server control block, so lets create provider
		    if (SmTrace.isEnabled(EventID.TR_IPCPR_WRN)) {
			SmTrace.log(EventID.TR_IPCPR_WRN, "Control block; no provider found with id=" + proId + ". Creating provider...");
		    }
		    p = new SmIPCProvider();
		    p.create(serv, SmIPCCB.this, proId);
		    SmIPCCB.this.providers.put(idObj, p);
		    serv.providerCreated(p);
		}
	    }
	    // Exceptions from the provider are logged and swallowed, so they do not propagate into the
	    // transport's receive call.
	    try {
		if (p != null) {
		    p.processPacket(data, datapos, iplen);
		}
	    }
	    catch (Exception e) {
		if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
		    SmTrace.log(EventID.TR_IPCPR_ERR, "Control block; an error occured while notifying the provider: " + e.getMessage());
		}
	    }
	}

	public void transportClosed(SmTransport tr, SmTransportException e)
	{
	    if (SmTrace.isEnabled(EventID.TR_IPCPR_CLOSE)) {
		SmTrace.log(EventID.TR_IPCPR_CLOSE, "Control block; received notification about transport closing. " + e.getMessage());
	    }
	    // Clearing the transport also stops getCB from reusing this block, because getCB skips
	    // entries whose transport is null.
	    SmIPCCB.this.transport = null;

	    if (providers != null) {
		Enumeration provs = providers.elements();
		// One exception instance is built and shared by all providers being closed.
		SmChannelProviderException er = new SmChannelProviderException(SmChannelProviderException.ERROR_PROVIDERCLOSED, "Transport closed. " + e.getMessage());
		while (provs.hasMoreElements()) {
		    ((SmIPCProvider)provs.nextElement()).closeAndNotify(er);
		}
	    }
	}
    }
}
