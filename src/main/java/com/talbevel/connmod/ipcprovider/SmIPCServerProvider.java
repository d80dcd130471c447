package com.talbevel.connmod.ipcprovider;

import com.talbevel.connmod.conspi.SmChannelProviderConf;
import com.talbevel.connmod.conspi.SmChannelProviderException;
import com.talbevel.connmod.conspi.SmProviderListener;
import com.talbevel.connmod.conspi.SmServerChannelProvider;
import com.talbevel.connmod.tcpiptransport.SmTCPIPTransportServer;
import com.talbevel.connmod.transportapi.SmTransport;
import com.talbevel.connmod.transportapi.SmTransportListener;
import com.talbevel.connmod.transportapi.SmTransportServer;
import com.talbevel.trace.EventID;
import com.talbevel.trace.SmTrace;

import java.util.Vector;

/**
 * Server Inter-Process Channel-based provider implementation. The main task of
 * this class is to create transport server instance and listen to new clients
 * connecting to the server via the transport.
 */
public class SmIPCServerProvider implements SmServerChannelProvider {

    /**
     * Control block objects created.
     */
    private Vector cbs = null;
    /**
     * Each server provider instance has its own control block list and conf.
     */
    private SmIPCProviderConf ipcconf = null;

    /**
     * Transport server instance.
     */
    private SmTCPIPTransportServer trServer = null;

    /**
     * Provider listener instance.
     */
    private SmProviderListener listener = null;

    /**
     * Transport listener instance.
     */
    private SmTransportListener trListener = null;

    /**
     * Provider internal state.
     */
    private int state = IPC_STATE_CREATED;

    // states
    private static final int IPC_STATE_CREATED = 0;
    /**
     * State only moves forward, CREATED to INITIALIZED to CLOSED. Once CLOSED, create is refused
     * with error 1.
     */
    private static final int IPC_STATE_INITIALIZED = 1;
    private static final int IPC_STATE_CLOSED = 2;

    /**
     * Initializes the server provider.
     * 
     * @param listener
     *            Listener associated with the provider.
     * @param conf
     *            Provider configuration object.
     * @throws SmChannelProviderException
     *             If an error occurs during provider creation.
     */
    public synchronized void create(final SmProviderListener listener,
            SmChannelProviderConf conf)
            throws SmChannelProviderException {
        if (SmTrace.isEnabled(EventID.TR_IPCPR_CON))
            SmTrace.log(EventID.TR_IPCPR_CON, "IPC Server; creating...");

        // if the provider is already initialized, just return
        if (state == IPC_STATE_INITIALIZED)
            return;

        // if closed, create exception; cannot be re-created
        if (state == IPC_STATE_CLOSED) {
            String msg = SmChannelProviderException
                    .getDefaultErrorMessage(SmChannelProviderException.ERROR_SERVERCLOSED);
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_SERVERCLOSED, msg);
        }

        // A null conf also fails this check and is reported as error 2.
        if (!(conf instanceof SmIPCProviderConf)) {
            String msg = SmChannelProviderException
                    .getDefaultErrorMessage(SmChannelProviderException.ERROR_INVALIDCONF);
            msg += ". Configuration object is not of the SmIPCProviderConf type.";
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_INVALIDCONF, msg);
        }
        // The conf is replaced even if a later check in this method fails.
        ipcconf = (SmIPCProviderConf) conf;

        // A null listener is refused, so providerCreated can rely on a listener after a successful
        // create.
        if (listener == null) {
            String msg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_INITFAILED)
                + " IPC server provider; provider listener cannot be null.";
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_INITFAILED, msg);
        }

        // store listener; set with the control blocks vector before the transport server starts,
        // since a client may connect before its create returns
        this.listener = listener;

        // create control blocks vector
        cbs = new Vector();

        // create transport server
        try {
            // The transport server uses the same conf mapping as the client side, built from this
            // IPC conf.
            trServer = new SmTCPIPTransportServer();
            this.trListener = new TrListener();
            trServer.create(trListener, SmIPCProvider.getTransportConf(ipcconf));
        }
        catch (Exception e) {
            String msg = SmChannelProviderException
                    .getDefaultErrorMessage(SmChannelProviderException.ERROR_INITFAILED)
                    + " " + e.getMessage();

            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);

            // dispose object
            trServer = null;

            throw new SmChannelProviderException(SmChannelProviderException.ERROR_INITFAILED, msg);
        }

        // set state to initialized
        state = IPC_STATE_INITIALIZED;
    }

    /**
     * Closes the server provider.
     */
    public synchronized void close() {
        // if already closed, just return
        if (state == IPC_STATE_CLOSED)
            return;

        // Only the transport server is closed here. Control blocks are released through freeCB as
        // their providers close.
        if (SmTrace.isEnabled(EventID.TR_IPCPR_CON))
            SmTrace.log(EventID.TR_IPCPR_CON, "IPC Server; closing...");

        // set state to closed
        state = IPC_STATE_CLOSED;

        // close transport server; it is null if creation never succeeded
        if (trServer != null) {
            // The field is nulled so a server that never started, or one already closed, is not
            // closed again.
            trServer.close();
            trServer = null;
        }
    }

    /**
     * Returns configuration object associated with the provider.
     * 
     * @return SmIPCProviderConf Provider's configuration object
     */
    SmIPCProviderConf getConf() {
        return ipcconf;
    }

    /**
     * Creates a control block given a transport object. This method is invoked
     * by the transport server listener.
     * 
     * @param transport
     *            Transport instance
     * @param listener
     *            Provider listener
     * @return SmIPCCB Control block instance
     * 
     */
    SmIPCCB getCB(SmTransport transport, SmProviderListener listener)
            throws SmChannelProviderException {
        // create control block
        SmIPCCB cb = new SmIPCCB(this, transport);

        // store it
        cbs.addElement(cb);

        // return
        return cb;
    }

    /**
     * Removes and closes the control block once no providers are registered
     * with it.
     * 
     * @param cb
     *            Control block object
     */
    void freeCB(SmIPCCB cb) {
        // check provider count; if 0, we can close it
        if (cb.getProviderCount() == 0) {
            // remove the control block
            cbs.removeElement(cb);

            // close control block
            cb.close();
        }
    }

    /**
     * Triggers providerCreated event on the SmProviderListener associated with
     * this server
     * 
     * @param provider
     *            Instance of the SmIPCProvider representing a peer.
     */
    void providerCreated(SmIPCProvider provider) {
        // listener is set before create starts the transport server.
        listener.providerCreated(this, provider);
    }

    // --- TrListener ---
    /**
     * Private class to listen to connection events on the SmTransportServer
     */
    private class TrListener implements SmTransportListener {
        /**
         * Each new transport connection gets its own control block, which is added to the shared
         * list.
         */
        public void transportCreated(SmTransportServer server, SmTransport transport) {
            if (SmTrace.isEnabled(EventID.TR_IPCPR_CON))
                SmTrace.log(EventID.TR_IPCPR_CON,
                        "IPC Server; notified about a new transport instance.");

            // A failure is traced and the connection's transport, which nothing owns then, is
            // closed. No provider is created for it.
            try {
                // create a control block; pass to it transport and listener
                SmIPCServerProvider.this.getCB(transport, SmIPCServerProvider.this.listener);
            }
            catch (Exception e) {
                // ignore the error
                if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
                    String msg = "IPC Server; failed to create control block. " + e.getMessage();
                    SmTrace.log(EventID.TR_IPCPR_ERR, msg);
                }
                transport.close();
            }
        }
    }
}
