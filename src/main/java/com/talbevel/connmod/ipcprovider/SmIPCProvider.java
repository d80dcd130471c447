package com.talbevel.connmod.ipcprovider;

import com.talbevel.connmod.conspi.SmChannelProvider;
import com.talbevel.connmod.conspi.SmChannelProviderConf;
import com.talbevel.connmod.conspi.SmChannelProviderException;
import com.talbevel.connmod.conspi.SmPacketReceiver;
import com.talbevel.connmod.tcpiptransport.SmTCPIPTransportConf;
import com.talbevel.connmod.transportapi.SmTransport;
import com.talbevel.connmod.transportapi.SmTransportConf;
import com.talbevel.trace.EventID;
import com.talbevel.trace.SmTrace;

/**
 * Client Inter-Process Channel-based provider implementation.
 */
public class SmIPCProvider implements SmChannelProvider {
    /**
     * Both client and server build their TCP/IP transport settings here, so the two sides use the
     * same mapping. Each getter reads ipcconf when it is called, so the values follow the conf
     * object. TCP no-delay is always on and the backlog is always 126.
     */
    static final SmTransportConf getTransportConf(final SmIPCProviderConf ipcconf) {
        return new SmTCPIPTransportConf() {
            public int getServerPort() { return ipcconf.getServerPort(); };
            public String getServerAddress() { return ipcconf.getServerHost(); };
            public boolean getTcpNoDelay() { return true; };
            public int getBacklog() { return 126; };
            public boolean allowRemote() { return ipcconf.allowRemote(); };
            public int getRequestedPacketInitSize() { return ipcconf.getPacketInitSize(); }
            public int getRequestedPacketMaxSize() { return ipcconf.getPacketMaxSize(); }
        };
    };

    /**
     * Provider's configuration.
     */
    private SmIPCProviderConf ipcconf = null;

    /**
     * Provider id assigned by the control block.
     */
    private int providerId = -1;

    /**
     * Instance of the control block that provides unit connectivity.
     */
    private SmIPCCB cb = null;

    /**
     * Packet receiver.
     */
    private SmPacketReceiver receiver = null;

    /**
     * Send buffer; byte array used for send operations.
     */
    private byte sendbuf[] = null;

    /**
     * Provider internal state.
     */
    private int state = IPC_STATE_CREATED;

    // states
    private static final int IPC_STATE_CREATED = 0;
    /**
     * State only moves forward, CREATED to INITIALIZED to CLOSED. The public create refuses to
     * start again once CLOSED.
     */
    private static final int IPC_STATE_INITIALIZED = 1;
    private static final int IPC_STATE_CLOSED = 2;

    /**
     * Client-side provider; identifies which side of the channel the provider is
     * operating on.
     */
    private boolean clientSide = false;

    /**
     * Server-side provider; if clientSide flag is false, then provider operates on the
     * server side representing inbound IPC channel to the server.
     */
    private SmIPCServerProvider serv = null;

    /**
     * Creates and initializes the provider.
     *
     * @param  conf             Provider configuration
     *
     * @throws SmChannelProviderException 
     *         If an error occurs during provider creation.
     *
     */
    public synchronized void create(SmChannelProviderConf conf) throws SmChannelProviderException {
        // With no receiver, incoming packets are traced and dropped until registerPacketReceiver
        // is called.
        create(conf, null);
    }

    /**
     * Creates and initializes the provider.
     *
     * @param  conf             Provider configuration
     *
     * @param  receiver         Packet receiver.
     *
     * @throws SmChannelProviderException 
     *         If an error occurs during provider creation.
     *
     */
    public synchronized void create(SmChannelProviderConf conf, SmPacketReceiver receiver)
        throws SmChannelProviderException
    {
        if (SmTrace.isEnabled(EventID.TR_IPCPR_CON))
            SmTrace.log(EventID.TR_IPCPR_CON, "IPC provider; creating...");

        // if the provider is already initialized, just return
        if (state == IPC_STATE_INITIALIZED) return;

        // if closed, create exception; cannot be re-created
        if (state == IPC_STATE_CLOSED) {
            String msg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_PROVIDERCLOSED);
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_PROVIDERCLOSED, msg);
        }

        // A null conf also fails this check, so null is reported as error 2.
        if (!(conf instanceof SmIPCProviderConf)) {
            String msg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_INVALIDCONF);
            msg += ". Configuration object is not of the SmIPCProviderConf type.";
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_INVALIDCONF, msg);
        }
        ipcconf = (SmIPCProviderConf)conf;

        // Set before the control block is obtained. close() uses this flag to decide who frees the
        // control block.
        clientSide = true;
        // store receiver
        this.receiver = receiver;

        // create control block
        cb = SmIPCCB.getCB(getTransportConf(ipcconf));
        // On this failure the state stays CREATED, so create may be called again. ipcconf and
        // receiver have already been replaced.
        if (cb == null) {
            String msg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_INITFAILED);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_INITFAILED, msg);
        }
        // get provider id
        providerId = cb.registerProvider(this);

        // set state
        state = IPC_STATE_INITIALIZED;
    }

    /**
     * Server-side setup. The id is assigned by the caller and registered as given. Unlike the
     * public create, the current state is not checked.
     */
    synchronized void create(SmIPCServerProvider serv, SmIPCCB cb, int providerId) {
        if (SmTrace.isEnabled(EventID.TR_IPCPR_CON))
            SmTrace.log(EventID.TR_IPCPR_CON, "IPC provider; creating by server...");

        // False makes close() hand the control block back to the server provider instead of
        // SmIPCCB.freeCB.
        clientSide = false;
        this.serv = serv;
        // store provider id
        this.providerId = providerId;

        // store control block
        this.cb = cb;

        // set configuration object
        this.ipcconf = serv.getConf();

        // register provider with control block
        cb.registerProvider(this, providerId);

        // set state
        state = IPC_STATE_INITIALIZED;
    }

    /**
     * Closes this provider; releases all associated resources.
     */
    public synchronized void close() {
        // if already closed, just return
        if (state == IPC_STATE_CLOSED) return;

        // change state
        state = IPC_STATE_CLOSED;

        // The state is set to CLOSED before any cleanup, so a repeated or nested close returns at
        // the first check.
        if (SmTrace.isEnabled(EventID.TR_IPCPR_CON))
            SmTrace.log(EventID.TR_IPCPR_CON, "IPC provider; closing...");

        if (cb != null) {
            // unregister provider
            cb.unregisterProvider(providerId);

            // free control block
            if (clientSide) {
                // The control block must be unregistered first, because the server's freeCB only
                // closes a block whose provider count is zero.
                SmIPCCB.freeCB(cb);
            }
            else {
                serv.freeCB(cb);
            }
            // Nulling cb stops a second close from unregistering or freeing the block again.
            cb = null;
        }
    }

    /**
     * The receiver is notified after close() has run, so it already sees the provider as CLOSED.
     */
    void closeAndNotify(SmChannelProviderException ce) {
        // close
        close();
        // notify
        if (receiver != null)
            receiver.providerClosed(this, ce);
    }

    /**
     * Sends a packet on this provider. The IPC header is written in place in front
     * of the data; if there is not enough room before the offset, a new byte array
     * is created.
     *
     * @param  data             Byte array containing the packet.
     *
     * @param  offset           Offset within the byte array where packet's data starts.
     *
     * @param  length           Length of the data packet.
     *
     * @throws SmChannelProviderException 
     *         If an error occurs during data transfer.
     */
    public void sendPacket(byte[] data, int offset, int length) throws SmChannelProviderException {
        if (SmTrace.isEnabled(EventID.TR_IPCPR_SEND))
            SmTrace.log(EventID.TR_IPCPR_SEND, "IPC provider; sending a packet..");

        // A closed provider reports error 0, the same code create uses. A provider that was never
        // created reports error 4.
        if (state == IPC_STATE_CLOSED) {
            String msg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_PROVIDERCLOSED);
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_PROVIDERCLOSED, msg);
        }

        // check state; if not initialized, throw an error
        if (state != IPC_STATE_INITIALIZED) {
            String msg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_NOTINITIALIZED);
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_NOTINITIALIZED, msg);
        }

        // we can send
        sendMessageImpl(data, offset, length);
    };

    /**
     * Register receiver.
     *
     * @param  receiver      Instance of the packet receiver.
     */
    public synchronized void registerPacketReceiver(SmPacketReceiver receiver)
        throws SmChannelProviderException
    {
        this.receiver = receiver;
    };

    /**
     * Unregister provider's packet receiver
     */
    public synchronized void unregisterPacketReceiver() {
        this.receiver = null;
    };

    /**
     * Returns provider's configuration object.
     * 
     * @returns SmChannelProviderConf Configuration object.
     * 
     */
    public SmChannelProviderConf getConf() {
        return ipcconf;
    };

    /**
     * Returns instance of the SmTransport object.
     * 
     * @returns SmTransport  Transport object.
     * 
     */
    public SmTransport getTransport() {
        // Read once: close() on another thread nulls cb. A closed provider has no transport.
        SmIPCCB block = cb;
        return (block == null) ? null : block.getTransport();
    }

    /**
     * Triggers receive event on the provider object.
     * 
     * @param  data      Byte array containing the packet.
     * 
     * @param  offset    Offset within the byte array where packet's data starts.
     * 
     * @param  length    Length of the data packet.
     * 
     */
    void processPacket(byte[] data, int offset, int length) {
        // Without a receiver the packet is lost, and it is only traced.
        if (receiver == null) {
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR)) {
                String msg = "IPC provider id=" + providerId +
                    "; no receiver found for incoming packet, dropping the packet.";
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            }
        }
        else {
            // received a packet; notify receiver
            try {
                // Exceptions from the receiver are traced and swallowed, so a faulty receiver
                // cannot break the caller's delivery loop.
                receiver.packetReceived(data, offset, length, this);
            }
            catch(Exception e) {
                if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                    SmTrace.log(EventID.TR_IPCPR_ERR, "An error occured while notifying the receiver: " +
                        e.getMessage());
            }
        }
    }

    private void sendMessageImpl(byte[] data, int offset, int length)
        throws SmChannelProviderException
    {
        // A close on another thread after the state check leaves no transport: error 0, as closed.
        SmTransport transport = getTransport();
        if (transport == null) {
            String msg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_PROVIDERCLOSED);
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_PROVIDERCLOSED, msg);
        }
        // extend data array to make and place headers
        int headerLength = ipcconf.getHeaderLength();
        // Room is reserved in front of the data for the IPC header and the transport's header. For
        // example, an IPC header of 19 and a transport header of 4 give 23.
        int totalHeaderLength = headerLength + transport.getConf().getHeaderLength();
        // If the caller's array lacks that room, the data is copied into a new array sized exactly
        // for it. The caller's array is then left untouched. Example: offset 10, length 100 and
        // total 23 give a 123-byte array with the data at 23.
        if (offset < totalHeaderLength) {
            byte[] newdata = new byte[totalHeaderLength + length];
            System.arraycopy(data, offset, newdata, totalHeaderLength, length);
            data = newdata;
            offset = totalHeaderLength;
        }
        // write header information
        // Version
        int version = ipcconf.getVersion();
        // The IPC header ends right at the data offset.
        int windex = offset - headerLength;
        // Big-endian. Only the low 16 bits of the version are written.
        data[windex] = (byte)((version >> 8) & 0xFF);
        data[windex + 1] = (byte)(version & 0xFF);
        windex += 2;

        // Message length
        int messageLength = length + headerLength;

        data[windex] = (byte)((messageLength >> 24) & 0xFF);
        data[windex + 1] = (byte)((messageLength >> 16) & 0xFF);
        data[windex + 2] = (byte)((messageLength >> 8) & 0xFF);
        data[windex + 3] = (byte)(messageLength & 0xFF);
        windex += 4;

        // message id & sequence; skip them for now
        data[windex] = 0;
        data[windex + 1] = 0;
        data[windex + 2] = 0;
        data[windex + 3] = 0;
        data[windex + 4] = 0;
        windex += 5;
        windex += 4;

        // Channel Id
        data[windex] = (byte)(providerId >> 24);
        data[windex + 1] = (byte)(providerId >> 16);
        data[windex + 2] = (byte)(providerId >> 8);
        data[windex + 3] = (byte)providerId;
        windex += 4;

        // Everything written here adds up to 19 bytes, and sending starts headerLength bytes
        // before the data.
        try {
            transport.sendPacket(data, offset - headerLength, headerLength + length);
        }
        catch(Exception e) {
            // Any transport failure becomes error 5 with the original message appended. The
            // original exception is not attached.
            String msg = SmChannelProviderException.getDefaultErrorMessage(SmChannelProviderException.ERROR_SENDERROR);
            msg += " " + e.getMessage();
            if (SmTrace.isEnabled(EventID.TR_IPCPR_ERR))
                SmTrace.log(EventID.TR_IPCPR_ERR, msg);
            throw new SmChannelProviderException(SmChannelProviderException.ERROR_SENDERROR, msg);
        }
    }

    /**
     * Returns provider's id.
     * 
     */
    public int getId() { return providerId; }
}
