/*
 * Accepts incoming connections for a service and turns each one into an SmChannel that is handed
 * to the caller's listener. The constructor checks the listener and configuration, then starts an
 * IPC server provider with an inner ProviderListener. Each providerCreated callback goes through
 * createChannel, which records the channel in a shared vector before the listener sees it. close
 * shuts the provider, forgets the recorded channels and drops the listener. A second close returns
 * at once.
 */
package com.talbevel.connmod.conapi;

import com.talbevel.connmod.conspi.SmChannelProvider;
import com.talbevel.connmod.conspi.SmChannelProviderConf;
import com.talbevel.connmod.conspi.SmProviderListener;
import com.talbevel.connmod.conspi.SmServerChannelProvider;
import com.talbevel.connmod.ipcprovider.SmIPCServerProvider;
import com.talbevel.trace.EventID;
import com.talbevel.trace.SmTrace;

import java.util.Vector;

public class SmServerChannel
{
    private static final int SERVER_STATE_INITIALIZED   = 0;
    private static final int SERVER_STATE_CLOSED        = 1;

    private int state = SERVER_STATE_INITIALIZED;
    private SmServerChannelProvider provider = null;
    private SmChannelListener listener = null;
    private SmProviderListener prlistener = null;
    private Vector channels = null;

    public SmServerChannel(String URI, SmChannelListener l) throws SmChannelException
    {
	// The provider id and configuration are both derived from the URI through SmChannel's static
	// helpers.
	this(URI, SmChannel.getProviderId(URI), SmChannel.getProviderConf(URI), l);
    }

    public SmServerChannel(String URI, int provId, SmChannelProviderConf conf, SmChannelListener l) throws SmChannelException
    {
	if (SmTrace.isEnabled(EventID.TR_CONAPI_CON)) {
	    SmTrace.log(EventID.TR_CONAPI_CON, "Channel Server; creating to service " + URI + "...");
	}

	if (l == null) {
	    String errMsg = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_INITFAILED);
	    errMsg += " The specified channel listener is null.";
	    if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR)) {
		SmTrace.log(EventID.TR_CONAPI_ERR, errMsg);
	    }
	    throw new SmChannelException(SmChannelException.ERROR_INITFAILED, errMsg);
	}

	// A missing configuration is reported as provider-not-found, not as an invalid configuration.
	if (conf == null) {
	    String errMsg = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_PROVIDERNOTFOUND);
	    if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR)) {
		SmTrace.log(EventID.TR_CONAPI_ERR, errMsg);
	    }
	    throw new SmChannelException(SmChannelException.ERROR_PROVIDERNOTFOUND, errMsg);
	}

	// Set before the provider starts: a client may connect before create returns.
	listener = l;

	// The vector must exist before provider.create, because a providerCreated callback may call
	// createChannel during that call.
	channels = new Vector();

	provider = new SmIPCServerProvider();

	try {
	    prlistener = new ProviderListener();
	    provider.create(prlistener, conf);
	}

	catch (Exception e) {
	    // Any failure while creating the provider is rethrown as ERROR_INITFAILED, with the
	    // original message appended to the default text.
	    String errMsg = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_INITFAILED);
	    errMsg += " " + e.getMessage();
	    if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR)) {
		SmTrace.log(EventID.TR_CONAPI_ERR, errMsg);
	    }
	    throw new SmChannelException(SmChannelException.ERROR_INITFAILED, errMsg);
	}

	state = SERVER_STATE_INITIALIZED;
    }

    public synchronized void close()
    {
	if (state == SERVER_STATE_CLOSED) return;

	if (SmTrace.isEnabled(EventID.TR_CONAPI_CLOSE)) {
	    SmTrace.log(EventID.TR_CONAPI_CLOSE, "Server Channel; closing...");
	}
	// State is marked closed before the provider is closed, so any further close call returns at
	// the first check.
	state = SERVER_STATE_CLOSED;

	if (provider != null) {
	    provider.close();
	}
	if (channels != null) {
	    // This only drops the references. Unlike releaseChannel, it does not close each channel.
	    channels.removeAllElements();
	}

	listener = null;
    }

    SmChannel createChannel(SmChannelProvider prov)
    {
	SmChannel chan = new SmChannel(this, prov);
	channels.addElement(chan);
	return chan;
    }

    /**
     * The channel is removed from the vector before it is closed.
     */
    void releaseChannel(SmChannel chan)
    {
	channels.removeElement(chan);
	chan.close();
    }

    private class ProviderListener implements SmProviderListener
    {
	/**
	 * Invoked by the server provider for each new connection. The channel is recorded first, then
	 * passed to the listener.
	 */
	public void providerCreated(SmServerChannelProvider prov, SmChannelProvider chanProv)
	{
	    if (SmTrace.isEnabled(EventID.TR_CONAPI_RCV)) {
		SmTrace.log(EventID.TR_CONAPI_RCV, "Server Channel; notified about a new provider.");
	    }
	    SmChannel chan = createChannel(chanProv);
	    listener.channelCreated(SmServerChannel.this, chan);
	}
    }
}
