/*
 * Carries messages and request/response transactions over a channel provider, framing each one
 * behind a 19-byte header and parsing incoming packets back into messages. Client channels are
 * built from a service name, and the static initializer fills a case-insensitive map of service
 * names to SmIPCProviderConf from conapi.conf files, with built-in port settings as a fallback.
 * executeTransaction numbers a transaction, records it in the transactions table, sends it and
 * blocks on the transaction's monitor. The inner PacketReceiver runs on the provider's side and
 * completes a waiting transaction by id and wakes it, or hands plain messages and incoming
 * transactions to the registered SmMessageReceiver. close() cancels every pending transaction, and
 * a provider-closed notification closes the channel before telling the receiver.
 */
package com.talbevel.connmod.conapi;

import com.talbevel.connmod.conspi.SmChannelProvider;
import com.talbevel.connmod.conspi.SmChannelProviderConf;
import com.talbevel.connmod.conspi.SmChannelProviderException;
import com.talbevel.connmod.conspi.SmPacketReceiver;
import com.talbevel.connmod.ipcprovider.SmIPCProvider;
import com.talbevel.connmod.ipcprovider.SmIPCProviderConf;
import com.talbevel.connmod.transportapi.SmTransport;
import com.talbevel.trace.EventID;
import com.talbevel.trace.SmTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class represents a communication channel.
 * On the server side, each SmChannel instance represents
 * a connection with some client. On the client side,
 * each SmChannel instance represents a connection with
 * some server.  The SmChannel class provides methods to
 * send messages, transactions and to receive notifications
 * about incoming messages and transactions.
 * A communication channel can be closed by calling the <b>close()</b> method.
 */
public class SmChannel 
{
    // channel state constants
    private static final int CHANNEL_STATE_INITIALIZED = 0;
    /**
     * State only moves from initialized to closed: close() is the one place that sets CLOSED and
     * nothing sets it back, so a closed channel stays unusable.
     */
    private static final int CHANNEL_STATE_CLOSED = 1;

    // intenal constants
    static final int VERSION = 0x0100;
    /**
     * Sum of the header fields written by sendMessageImpl and read by packetReceived: 2 version +
     * 4 length + 1 type + 4 flags + 4 id + 4 timeout = 19 bytes.
     */
    static final int HEADERLEN = 19;

    /**
     * Taken from the provider once it is set up; stays -1 only if construction never reaches that
     * point.
     */
    private int id = -1;
    private int state = CHANNEL_STATE_INITIALIZED;
    private SmChannelProvider provider = null;
    /**
     * Maps an Integer transaction id to the SmTransaction awaiting its response; written by the
     * caller thread in executeTransaction and read by the provider's thread in packetReceived and
     * by close().
     */
    private Hashtable transactions = null;
    /**
     * Read without the channel lock by PacketReceiver; null means incoming messages and
     * transactions are dropped.
     */
    private SmMessageReceiver receiver = null;
    private SmPacketReceiver pkreceiver = null;
    /**
     * Next transaction id, bumped under the channel lock; it starts at 0 for each channel, so ids
     * are distinct only within one channel.
     */
    private int currId = 0;
    /**
     * Set true only by the public constructor chain; close() uses it to decide whether the owning
     * server must release this channel.
     */
    private boolean clientSide = false;
    /**
     * Owner of a server-side channel; null on the client side.
     */
    private SmServerChannel server = null;

    /**
     * Equals 0x0101 (257), written as bytes 0x01 0x01 and required exactly on every incoming
     * packet.
     */
    private static final int CONAPI_PROTOCOL_VERSION = VERSION + 1;
    /**
     * 512 * 1024 + 19 = 524307 bytes, the same value loadSetting falls back to when no expected
     * packet size is configured.
     */
    private static final int CONAPI_DEFAULT_INIT_PACKET = 512*1024 + HEADERLEN;

    /**
     * This and the three configurations below are used only when no configuration file loads, each
     * giving a fixed port and the default initial packet size; they leave host and remote access
     * to SmIPCProviderConf.
     */
    private static final SmIPCProviderConf HSC_IPCPROVIDER_CONF = new SmIPCProviderConf()
    {
        public int getServerPort() {return 44447;}
        public int getRequestedPacketInitSize() {return CONAPI_DEFAULT_INIT_PACKET;}
        public int getRequestedPacketMaxSize() {return 0;}
    };

    private static final SmIPCProviderConf AFF_IPCPROVIDER_CONF = new SmIPCProviderConf()
    {
        public int getServerPort() {return 44448;}
        public int getRequestedPacketInitSize() {return CONAPI_DEFAULT_INIT_PACKET;}
        public int getRequestedPacketMaxSize() {return 0;}
    };

    private static final SmIPCProviderConf MONAGENT_IPCPROVIDER_CONF = new SmIPCProviderConf()
    {
        public int getServerPort() {return 44449;}
        public int getRequestedPacketInitSize() {return CONAPI_DEFAULT_INIT_PACKET;}
        public int getRequestedPacketMaxSize() {return 0;}
    };

    private static final SmIPCProviderConf MON_IPCPROVIDER_CONF = new SmIPCProviderConf()
    {
        public int getServerPort() {return 44450;}
        public int getRequestedPacketInitSize() {return CONAPI_DEFAULT_INIT_PACKET;}
        public int getRequestedPacketMaxSize() {return 0;}
    };

    /**
     * Filled only during static initialization; keys are lowercased names, and getProviderConf
     * lowercases its argument too, so lookups ignore case.
     */
    private static Hashtable serviceToProviderHash = new Hashtable();
    /**
     * Groups properties named nete.conapi.service.<id>.<key> by <id>, builds one configuration per
     * service name and returns whether the file was read without an exception. Each property of a
     * service leads back to the same name, and the containsKey check makes the first configuration
     * for a name win, both within one file and across the files loaded in turn.
     */
    private static boolean loadSetting(String fname)
    {
        if (SmTrace.isEnabled(EventID.TR_CONAPI_CON))
        {
            SmTrace.log(EventID.TR_CONAPI_CON, "Init: loading provider configurations from "+fname);
        }

        InputStream fin = null;
        try
        {
            fin = new FileInputStream(fname);
            Properties pr = new Properties();
            pr.load(fin);
            // Defaults in kilobytes shared by all services; the reserved id ALL holds them and is
            // never itself registered.
            String defaultExpectedSize = pr.getProperty("nete.conapi.service.ALL.expectedpacketsize", "0");
            String defaultMaxSize = pr.getProperty("nete.conapi.service.ALL.maxpacketsize", "0");
            Enumeration en = pr.propertyNames();
            while (en.hasMoreElements())
            {
                String propname = (String)en.nextElement();
                String servpref = "nete.conapi.service.";
                if (propname.startsWith(servpref))
                {
                    // The id runs from the end of the prefix to the next dot, so
                    // nete.conapi.service.x.port yields id x; a property with no dot after the
                    // prefix has no id and is skipped.
                    int j = propname.indexOf(".", servpref.length());
                    if (j == -1)
                    {
                        if (SmTrace.isEnabled(EventID.TR_CONAPI_WRN))
                        {
                            SmTrace.log(EventID.TR_CONAPI_WRN, "Init: failed to get service id from "+propname);
                        }
                        continue;
                    }
                    final String servid = propname.substring(servpref.length(), j);
                    if (servid.equals("ALL"))
                        continue;
                    // A missing .name property gives null here and the toLowerCase call then
                    // throws; like a missing or non-numeric .port, that ends the whole file
                    // through the catch below with false, while services already put stay in the
                    // map.
                    final String servname = pr.getProperty(servpref+servid+".name");
                    if (!serviceToProviderHash.containsKey(servname.toLowerCase()))
                    {
                        final int port = Integer.parseInt(pr.getProperty(servpref+servid+".port"));
                        final String host = pr.getProperty(servpref+servid+".host");
                        String astr = pr.getProperty(servpref+servid+".allowRemote");
                        final boolean allowRemote = astr != null && astr.equalsIgnoreCase("true");
                        // Sizes are given in kilobytes and the channel header is added: 64 becomes
                        // 64 * 1024 + 19 = 65555 bytes; zero or negative is passed through
                        // unchanged.
                        int maxPacketSize = Integer.parseInt(pr.getProperty(servpref+servid+".maxpacketsize", defaultMaxSize));
                        if (maxPacketSize > 0)
                        {
                            maxPacketSize *= 1024;
                            maxPacketSize += HEADERLEN;
                        }
                        final int maxPacket = maxPacketSize;
                        // Same kilobyte rule for the initial size, e.g. 8 becomes 8192 + 19 =
                        // 8211; zero or negative falls back to the 524307-byte default.
                        int expectedPacketSize = Integer.parseInt(pr.getProperty(servpref+servid+".expectedpacketsize", defaultExpectedSize));
                        int initPacketSize;
                        if (expectedPacketSize > 0)
                        {
                            initPacketSize = 1024*expectedPacketSize;
                            initPacketSize += HEADERLEN;
                        }
                        else
                            initPacketSize = CONAPI_DEFAULT_INIT_PACKET;
                        final int initPacket = initPacketSize;
                        SmIPCProviderConf conf = new SmIPCProviderConf()
                        {
                            public int getServerPort() {return port;}
                            public String getServerHost() {return (host == null ? "127.0.0.1" : host);}
                            public boolean allowRemote() {return allowRemote;}
                            public int getRequestedPacketInitSize() {return initPacket;}
                            public int getRequestedPacketMaxSize() {return maxPacket;}
                        };
                        serviceToProviderHash.put(servname.toLowerCase(), conf);
                        if (SmTrace.isEnabled(EventID.TR_CONAPI_CON))
                        {
                            SmTrace.log(EventID.TR_CONAPI_CON, "Init: configuration of "+servname+" is loaded.");
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            if (SmTrace.isEnabled(EventID.TR_CONAPI_WRN))
            {
                SmTrace.log(EventID.TR_CONAPI_WRN, "Init: failed to load conf file, "+ex.getMessage());
            }
            // Any failure, including a missing file or a parse error, reports this file as not
            // configured; the static initializer then may install defaults.
            return false;
        }
        finally
        {
            // Closing errors are ignored so they cannot change the result already decided.
            try
            {
                if (fin != null)
                {
                    fin.close();
                }
            }
            catch(Exception ex) {}
        }
        // True even when the file held no service entries, which keeps the built-in defaults from
        // being installed.
        return true;
    }

    /**
     * Returns null for a null service name or one with no configuration; the constructors turn
     * that null into a provider-not-found error.
     */
    static final SmIPCProviderConf getProviderConf(String service)
    { 
        SmIPCProviderConf conf = null;
        if (service != null)
        {
            conf = (SmIPCProviderConf)serviceToProviderHash.get(service.toLowerCase());
        }
        return conf;
    }

    /**
     * Yields -1 when the service has no configuration; otherwise the id comes from the
     * configuration itself.
     */
    static final int getProviderId(String service) 
    {
        int id = -1;
        SmIPCProviderConf pconf = getProviderConf(service);
        if (pconf != null)
        {
            id = pconf.getId();
        }
        return id;
    }

    /**
     * Loads the nete.ps.root file first and then the nete.wa.root file; because loadSetting never
     * replaces a name already present, services found in the first file take precedence.
     */
    static
    {
        boolean configured = false;
        int confnum = 0;
        String root = System.getProperty("nete.ps.root");
        if (root == null)
        {
            if (SmTrace.isEnabled(EventID.TR_CONAPI_CON))
            {
                SmTrace.log(EventID.TR_CONAPI_CON, "Init: nete.ps.root is undefined.");
            }
        }
        else
        {
            confnum++;
            // The OR keeps configured true once any one file has loaded without an exception.
            configured |= loadSetting(root + File.separatorChar + "config" + File.separatorChar + "conapi.conf");
        }
        root = System.getProperty("nete.wa.root");
        if (root == null)
        {
            if (SmTrace.isEnabled(EventID.TR_CONAPI_CON))
            {
                SmTrace.log(EventID.TR_CONAPI_CON, "Init: nete.wa.root is undefined.");
            }
        }
        else
        {
            confnum++;
            configured |= loadSetting(root + File.separatorChar + "config" + File.separatorChar + "conapi.conf");
        }
        // confnum counts how many of the two roots are defined, not how many files loaded, so it
        // only drives this error log.
        if (confnum == 0)
        {
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, "Init: at least one of nete.ps.root and nete.wa.root has to be defined.");
            }
        }
            
        // The defaults are added only for names still absent, so services loaded from a file that
        // later failed part way keep their file settings.
        if (!configured)
        {
            if (SmTrace.isEnabled(EventID.TR_CONAPI_WRN))
            {
                SmTrace.log(EventID.TR_CONAPI_WRN, "Init: failed to load configuration, setting up defaults.");
            }
            if (serviceToProviderHash.get("hosted service") == null)
            {
                serviceToProviderHash.put("hosted service", HSC_IPCPROVIDER_CONF);
            }
            if (serviceToProviderHash.get("affiliate service") == null)
            {
                serviceToProviderHash.put("affiliate service", AFF_IPCPROVIDER_CONF);
            }
            if (serviceToProviderHash.get("monitoring agent") == null)
            {
                serviceToProviderHash.put("monitoring agent", MONAGENT_IPCPROVIDER_CONF);
            }
            if (serviceToProviderHash.get("monitor") == null)
            {
                serviceToProviderHash.put("monitor", MON_IPCPROVIDER_CONF);
            }
        }
    }

    /**
     * Constructor for a client side channel.
     * @param service The identifier of a service.
     * @exception com.talbevel.connmod.conapi.SmChannelException If the channel creation fails.
     */
    public SmChannel(String service)
        throws SmChannelException
    {
        // With no receiver, incoming plain messages and transactions are dropped until
        // registerMessageReceiver is called; transaction responses are still matched.
        this(service, null);
    }


    /**
     * Constructor for a client side channel.
     * @param service The identifier of a service.
     * @param receiver MessageReceiver for incoming messages and transactions
     * @exception com.talbevel.connmod.conapi.SmChannelException If the channel creation fails.
     */
    public SmChannel(String service, SmMessageReceiver receiver)
         throws SmChannelException
    {
        // Both lookups go through the static map; an unknown service yields a null configuration
        // and the delegated constructor throws ERROR_PROVIDERNOTFOUND.
        this(service, getProviderId(service), getProviderConf(service), receiver);
    }

    /**
     * Constructor for a client side channel.
     * @param service The identifier of a service.
     * @param providerId The identifier of provider type. 
     * An SmIPCProvider is always used regardless of this value.
     * @param providerConf The configuration of provider service.
     * The provider configuration defines the way to connect to remote service point.
     * For example for the case with SmIPCProvider the configuration specifies
     * the host and port number to connect. 
     * @exception com.talbevel.connmod.conapi.SmChannelException If the channel creation fails.
     */
    public SmChannel(String service, int providerId, SmChannelProviderConf providerConf)
         throws SmChannelException
    {
        // Delegates with no receiver, so incoming messages and transactions are dropped until one
        // is registered.
        this(service, providerId, providerConf, null);
    }
    
    /**
     * Constructor for a client side channel.
     * @param service The identifier of a service.
     * @param providerId The identifier of provider type. 
     * An SmIPCProvider is always used regardless of this value.
     * @param providerConf The configuration of provider service.
     * The provider configuration defines the way to connect to remote service point.
     * For example for the case with SmIPCProvider the configuration specifies
     * the host and port number to connect.
     * @param receiver MessageReceiver for incoming messages and transactions.
     * @exception com.talbevel.connmod.conapi.SmChannelException If the channel creation fails.
     */
    public SmChannel(String service, int providerId, SmChannelProviderConf providerConf, SmMessageReceiver receiver)
         throws SmChannelException
    {
        // Order matters: configuration is checked, then the provider is created with the packet
        // receiver, and only after a successful create are id, receiver and the transaction table
        // set up.
        if (SmTrace.isEnabled(EventID.TR_CONAPI_CON))
        {
            SmTrace.log(EventID.TR_CONAPI_CON, "Channel; creating to service "+service+"...");
        }

        // Checked before any provider is made, so a missing configuration leaves nothing to close.
        if (providerConf == null)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_PROVIDERNOTFOUND);
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_PROVIDERNOTFOUND, errorMessage);
        }

        // create provider
        provider = new SmIPCProvider();
        try
        {
            pkreceiver = new PacketReceiver();
            // Any exception from create is reported as ERROR_SERVICEUNAVAIL with the cause's
            // message appended, and the channel is not built.
            provider.create(providerConf, pkreceiver);
        }
        catch(Exception ex)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_SERVICEUNAVAIL);
            errorMessage += " "+ex.getMessage();
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_SERVICEUNAVAIL, errorMessage);
        }

        // initialize everything
        this.id = ((SmIPCProvider)provider).getId();
        this.receiver = receiver;
        transactions = new Hashtable();
        // Marks the channel as client-owned so close() skips the server release step.
        clientSide = true;
        state = CHANNEL_STATE_INITIALIZED;
    }

    /**
     * Used internally by the SmServerChannel class to create new channel.
     * This constructor is not intended to be called directly from the client code.
     * @param server The SmServerChannel instance that has created and owns this channel.
     * @param p The channel provider which will be used as communication means.
     */
    SmChannel(SmServerChannel server, SmChannelProvider p)
    {
        if (SmTrace.isEnabled(EventID.TR_CONAPI_CON))
        {
            SmTrace.log(EventID.TR_CONAPI_CON, "Channel; creating by server...");
        }

        // Server-side channels keep clientSide false, so close() hands them back to this server
        // through releaseChannel.
        this.server = server;
        provider = p;
        pkreceiver = new PacketReceiver();
        try
        {
            // A failed registration is only logged; the channel is still built, with packets
            // possibly never reaching it.
            provider.registerPacketReceiver(pkreceiver);
        }
        catch(Exception ex)
        {
            String errorMessage = ex.getMessage();
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
        }
        // The provider passed in must be an SmIPCProvider, otherwise this cast throws
        // ClassCastException.
        this.id = ((SmIPCProvider)provider).getId();
        transactions = new Hashtable();
        state = CHANNEL_STATE_INITIALIZED;
    }

    /**
     * Closes the channel, and frees all allocated resources.
     * If the channel has already been closed, then nothing will happen.
     */
    public synchronized void close()
    {
        // Repeated calls return here; the synchronized method keeps two threads from running the
        // shutdown twice.
        if (state == CHANNEL_STATE_CLOSED)
            return;

        if (SmTrace.isEnabled(EventID.TR_CONAPI_CLOSE))
        {
            SmTrace.log(EventID.TR_CONAPI_CLOSE, "Channel; closing...");
        }
        // Set before any teardown so that sends and packet handling on other threads see the
        // channel as closed as early as possible.
        state = CHANNEL_STATE_CLOSED;

        if (!clientSide)
        {
            server.releaseChannel(this);
            server = null;
        }

        // The provider is nulled after closing, which is what sendMessageImpl checks to report a
        // closed channel.
        if (provider != null)
        {
            provider.unregisterPacketReceiver();
            provider.close();
            provider = null;
        }

        // Each pending transaction is completed with CANCELED and its waiting thread is woken;
        // executeTransaction then throws ERROR_SENDERROR and removes the table entry itself.
        synchronized(transactions)
        {
            Enumeration en = transactions.elements();
            while(en.hasMoreElements())
            {
                // there may be also transactions handled by the application.
                // in this case we want those to be canceled too.
                cancelTransaction((SmTransaction)en.nextElement(), SmTransaction.TRANSACTION_STATUS_CANCELED);
            }
        }
    }

    /**
     * Sends a message.
     * @param message The message to be sent.
     * @exception com.talbevel.connmod.conapi.SmChannelException If the message cannot be sent.
     */
    public void sendMessage(SmMessage message)
        throws SmChannelException
    {
        if (SmTrace.isEnabled(EventID.TR_CONAPI_SEND))
        {
            SmTrace.log(EventID.TR_CONAPI_SEND, "Channel; sending a message..");
        }

        // Fast rejection of a closed channel; sendMessageImpl checks the provider again in case
        // close runs after this point.
        if (state == CHANNEL_STATE_CLOSED)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_CHANNELCLOSED);
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_CHANNELCLOSED, errorMessage);
        }

        // Both the message and its data must be present, since framing copies the data array into
        // the packet.
        if (message == null || message.getData() == null)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_SENDERROR);
            errorMessage += " Cannot send null message.";
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_SENDERROR, errorMessage);
        }

        sendMessageImpl(message);
    }

    /**
     * Executes a transaction. 
     * The SmChannel class puts the current thread in wait state 
     * until a response is received or until expiration of the transaction timeout.
     * @param transaction The transaction to be executed.
     * @return The response to the executed transaction.
     * @exception com.talbevel.connmod.conapi.SmChannelException If the transaction cannot be executed.
     */
    public SmTransactionResponse executeTransaction(SmTransaction transaction)
        throws SmChannelException
    {
        // Rejections below happen before an id is assigned or anything is sent.
        if (state == CHANNEL_STATE_CLOSED)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_CHANNELCLOSED);
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_CHANNELCLOSED, errorMessage);
        }

        if (transaction == null || transaction.getData() == null)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_SENDERROR);
            errorMessage += " Cannot send null transaction.";
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_SENDERROR, errorMessage);
        }

        // A completed transaction cannot be reused; any other state is accepted and overwritten
        // when waiting starts.
        if (transaction.getState() == SmTransaction.TRANSACTION_STATE_COMPLETED)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_SENDERROR);
            errorMessage += " This transaction is already completed.";
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_SENDERROR, errorMessage);
        }

        // set transaction id
        int tid = -1;
        // Taken under the channel lock so concurrent callers get distinct ids: the first
        // transaction on a channel gets 0, the next 1.
        synchronized(this)
        {
            tid = currId++;
        }
        // The id goes into the packet header, and the peer's response must carry the same id to be
        // matched in packetReceived.
        transaction.setId(tid);
        Integer idObj = new Integer(tid);

        // add transaction to the table
        if (SmTrace.isEnabled(EventID.TR_CONAPI_SEND))
        {
            SmTrace.log(EventID.TR_CONAPI_SEND, "Channel; sending a transaction id="+transaction.getId()+"...");
        }
        // Registered before sending so that a response arriving before the wait starts still finds
        // its transaction.
        transactions.put(idObj, transaction);

        try
        {
            // send message
            sendMessageImpl(transaction);

            // wait for transaction to complete
            waitForTransactionResponse(transaction);
        }
        finally
        {
            // The entry goes however the wait ends: answered, timed out, canceled or failed.
            transactions.remove(idObj);
        }
        
        // Set by the timeout path in waitForTransactionResponse, reported as
        // ERROR_TRANSACTIONTIMEOUT.
        if (transaction.getStatus() == SmTransaction.TRANSACTION_STATUS_TIMEDOUT)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_TRANSACTIONTIMEOUT);
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_TRANSACTIONTIMEOUT, errorMessage);
        }

        // Set when close() cancels pending transactions while this thread is waiting.
        if (transaction.getStatus() == SmTransaction.TRANSACTION_STATUS_CANCELED)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_SENDERROR);
            errorMessage += " Transaction has been canceled.";
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_SENDERROR, errorMessage);
        }

        // Reached only with status 0, when a response arrived.
        // get transaction response
        SmTransactionResponse response = transaction.getResponse();
        // Guards against a completed transaction whose response was never set.
        if (response == null)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_SENDERROR);
            errorMessage += " Null response.";
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_SENDERROR, errorMessage);
        }

        if (SmTrace.isEnabled(EventID.TR_CONAPI_RCV))
        {
            SmTrace.log(EventID.TR_CONAPI_RCV, "Channel; transaction response received.");
        }

        return response;
    }

    /**
     * Registers a MessageReceiver for incoming messages and transactions.
     * @param receiver MessageReceiver for incoming messages and transactions
     * @exception com.talbevel.connmod.conapi.SmChannelException If the channel is closed.
     */
    public synchronized void registerMessageReceiver(SmMessageReceiver receiver)
        throws SmChannelException
    {  
        // Unlike unregisterMessageReceiver, registering on a closed channel is an error.
        if (state == CHANNEL_STATE_CLOSED)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_CHANNELCLOSED);
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_CHANNELCLOSED, errorMessage);
        }
  
        if (SmTrace.isEnabled(EventID.TR_CONAPI_SEND))
        {
            SmTrace.log(EventID.TR_CONAPI_SEND, "Channel; registering receiver...");
        }
        // Replaces any earlier receiver; PacketReceiver reads the field on each packet, so the new
        // one gets the next message.
        this.receiver = receiver;
    }

    /**
     * Unregisters a MessageReceiver for incoming messages and transactions.
     */
    public synchronized void unregisterMessageReceiver()
    {
        // Silently does nothing on a closed channel rather than throwing.
        if (state == CHANNEL_STATE_CLOSED)
        {
            return;
        }

        if (SmTrace.isEnabled(EventID.TR_CONAPI_SEND))
        {
            SmTrace.log(EventID.TR_CONAPI_SEND, "Channel; unregistering receiver...");
        }
        this.receiver = null;
    }

    /**
     * Returns provider instance that is used by the channel for communications.
     * @return Provider instance that is used for communications.
     */
    public SmChannelProvider getProvider()
    {
        // Returns null after close(), which clears the field.
        return provider;
    }

    /*
     * Frees the response allocated by the transaction.
     * @param response The response which must be released.
     * Currently does nothing.
     */
    
    public void freeTransactionResponse(SmTransactionResponse response)
    {
    }

    /**
     * Completes the transaction with the given status only if nothing has completed it yet, all
     * under the transaction's monitor; if a response won the race, status and response stay as the
     * response set them.
     */
    private void cancelTransaction(SmTransaction transaction, int reason)
    {
        if (SmTrace.isEnabled(EventID.TR_CONAPI_RCV))
        {
            SmTrace.log(EventID.TR_CONAPI_RCV, "Channel; cancelling transaction id="+transaction.getId());
        }

        synchronized(transaction)
        {
            // Completion is checked and set under the same monitor that packetReceived and the
            // waiting thread use, so exactly one completion takes effect.
            if (transaction.getState() != SmTransaction.TRANSACTION_STATE_COMPLETED)
            {
                transaction.setState(SmTransaction.TRANSACTION_STATE_COMPLETED);
                transaction.setStatus(reason);
                try
                {
                    // notification failures are ignored
                    transaction.notifyAll();
                }
                catch(Exception ex) {}
            }
        }
    }

    /**
     * Builds one array holding room for the provider and transport headers, then the 19-byte
     * channel header, then the body, and passes the provider the channel header's offset and
     * length.
     */
    private void sendMessageImpl(SmMessage message)
        throws SmChannelException
    {
        // Callers have already rejected a null message or null data.
        byte[] body = message.getData();
        int bodyLength = body.length;
        // Read once: a close on another thread after the state check nulls provider, and a closed
        // provider has no transport. Either gives error 4, as the state check would now.
        SmChannelProvider prov = provider;
        SmTransport transport = (prov == null) ? null : prov.getTransport();
        if (transport == null)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_CHANNELCLOSED);
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_CHANNELCLOSED, errorMessage);
        }
        // room reserved in front of the channel header for the provider and transport headers
        int providerHeaderLen = prov.getConf().getHeaderLength() + transport.getConf().getHeaderLength();
        // With provider and transport headers of 4 and 8 bytes and a 100-byte body, the array is
        // 12 + 19 + 100 = 131 bytes and the body starts at index 31.
        byte[] data = new byte[providerHeaderLen + HEADERLEN + bodyLength];
        System.arraycopy(body, 0, data, providerHeaderLen + HEADERLEN, bodyLength);
        // Channel header fields are written from here, just after the reserved provider and
        // transport room.
        int headerPos = providerHeaderLen;

        // version
        data[headerPos] = (byte)((CONAPI_PROTOCOL_VERSION>>8)&0xff);
        // Big-endian: high byte above, low byte here; for 0x0101 both bytes are 0x01.
        data[headerPos+1] = (byte)(CONAPI_PROTOCOL_VERSION&0xff);
        headerPos += 2;

        // total message length
        int msgLength = HEADERLEN + bodyLength;
        // The length covers the channel header and body but not the reserved leading bytes: a
        // 100-byte body gives 119, written as 0x00 0x00 0x00 0x77.
        data[headerPos] = (byte)((msgLength>>24)&0xff);
        data[headerPos+1] = (byte)((msgLength>>16)&0xff);
        data[headerPos+2] = (byte)((msgLength>>8)&0xff);
        data[headerPos+3] = (byte)(msgLength&0xff);
        headerPos += 4;

        // message type
        data[headerPos] = (byte)message.getType();
        // Only the low 8 bits of the type are sent; packetReceived reads it back as 0 to 255.
        ++headerPos;

        // message flags
        data[headerPos] = data[headerPos+1] = data[headerPos+2] = data[headerPos+3] = 0;
        // Flags are always zero, and the receiver skips them without reading.
        headerPos += 4;

        // message id
        int msgId = message.getId();
        // Big-endian id; the byte casts keep the low 8 bits of each shift, so no mask is needed.
        data[headerPos] = (byte)(msgId>>24);
        data[headerPos+1] = (byte)(msgId>>16);
        data[headerPos+2] = (byte)(msgId>>8);
        data[headerPos+3] = (byte)msgId;
        headerPos += 4;

        // transaction timeout
        int timeout = 0;
        // Plain messages send a zero timeout; only a transaction carries its own.
        if (message instanceof SmTransaction)
        {
            timeout = ((SmTransaction)message).getTimeout();
        }
        data[headerPos] = (byte)(timeout>>24);
        data[headerPos+1] = (byte)(timeout>>16);
        data[headerPos+2] = (byte)(timeout>>8);
        data[headerPos+3] = (byte)timeout;
        headerPos += 4;

        try
        {
            // The bytes before providerHeaderLen are left zero here; any exception from the
            // provider becomes ERROR_SENDERROR with the cause's message.
            prov.sendPacket(data, providerHeaderLen, HEADERLEN + bodyLength);
        }
        catch(Exception ex)
        {
            String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_SENDERROR);
            errorMessage += " "+ex.getMessage();
            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
            {
                SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
            }
            throw new SmChannelException(SmChannelException.ERROR_SENDERROR, errorMessage);
        }
    }

    /**
     * Blocks the caller on the transaction's monitor until packetReceived or close() completes it
     * and calls notifyAll, or until the timeout passes.
     */
    private void waitForTransactionResponse(SmTransaction transaction)
        throws SmChannelException
    {
        if (SmTrace.isEnabled(EventID.TR_CONAPI_SEND))
        {
            SmTrace.log(EventID.TR_CONAPI_SEND, "Channel; waiting for transaction response...");
        }

        // we wait
        synchronized(transaction)
        {
            // A response may arrive between sending and this point; since packetReceived completes
            // under this same monitor, the completed state is seen here and the wait is skipped.
            if (transaction.getState() == SmTransaction.TRANSACTION_STATE_COMPLETED)
            {
                // do not wait for completed transaction.
                if (SmTrace.isEnabled(EventID.TR_CONAPI_SEND))
                {
                    SmTrace.log(EventID.TR_CONAPI_SEND, "Channel; no need to wait for the transaction respose. The transaction is already completed.");
                }
            }
            else
            {
                // The state check, this update and the wait all happen under one monitor, so a
                // notify cannot slip in between the check and the wait.
                transaction.setState(SmTransaction.TRANSACTION_STATE_WAITING);
                try
                {
                    int timeout = transaction.getTimeout();
                    // Timeout in milliseconds, as Object.wait takes: 5000 waits at most five
                    // seconds, while zero or negative waits with no limit.
                    if (timeout > 0)
                    {
                        transaction.wait(timeout);
                    }
                    else
                    {
                        transaction.wait();
                    }

                    // Any return from wait without completion is treated as a timeout;
                    // cancelTransaction re-enters the monitor already held, which Java allows.
                    if (transaction.getState() != SmTransaction.TRANSACTION_STATE_COMPLETED)
                    {
                        // we got timeout
                        cancelTransaction(transaction, SmTransaction.TRANSACTION_STATUS_TIMEDOUT);
                    }
                }
                catch(Exception ex)
                {
                    // An InterruptedException from wait lands here and becomes ERROR_SENDERROR;
                    // the transaction is left in the waiting state.
                    String errorMessage = SmChannelException.getDefaultErrorMessage(SmChannelException.ERROR_SENDERROR);
                    errorMessage += " An error occured while waiting for transaction. "+ex.getMessage();
                    if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
                    {
                        SmTrace.log(EventID.TR_CONAPI_ERR, errorMessage);
                    }
                    throw new SmChannelException(SmChannelException.ERROR_SENDERROR, errorMessage);
                }
            }
        }
    }

    /**
     * Called by the provider for each incoming packet and for provider shutdown; it reads the
     * channel's state, receiver and transaction table without the channel lock.
     */
    private class PacketReceiver
        implements SmPacketReceiver
    {
        public void packetReceived(byte[] data, int offset, int length, SmChannelProvider provider)
        {
            if (SmTrace.isEnabled(EventID.TR_CONAPI_RCV))
            {
                SmTrace.log(EventID.TR_CONAPI_RCV, "Channel; notified about incoming packet.");
            }

            // Packets that arrive after close are dropped, even responses to transactions that
            // close has just canceled.
            if (state == CHANNEL_STATE_CLOSED)
            {
                if (SmTrace.isEnabled(EventID.TR_CONAPI_WRN))
                {
                    SmTrace.log(EventID.TR_CONAPI_WRN, "Channel; cannot process the packet, the channel is closed.");
                }
                return;
            }

            // Requires a full 19-byte header and offset + length within the array; the check is
            // written as offset > data.length - length so the sum cannot overflow int.
            if (data == null || offset < 0 || length < HEADERLEN || offset > data.length - length)
            {
                if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
                {
                    SmTrace.log(EventID.TR_CONAPI_ERR, "Received packet with invalid length. Ignoring the packet.");
                }
                return;
            }

            int pos = offset;

            // version
            int version = (data[pos++] & 0xff) << 8 | (data[pos++] & 0x0ff);
            // Only exact version 0x0101 is accepted; other versions are dropped without a reply.
            if (version != CONAPI_PROTOCOL_VERSION)
            {
                if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
                {
                    SmTrace.log(EventID.TR_CONAPI_ERR, "Received packet with incompatible version. Ignoring the packet.");
                }
                return;
            }

            // message length
            int msgLength = (data[pos++] << 24) & 0xff000000 |
                (data[pos++] << 16) & 0x00ff0000 |
                (data[pos++] << 8) & 0x0000ff00 |
                data[pos++] & 0x000000ff;
            // Turns the declared total into the body length, e.g. 119 becomes 100; the check below
            // drops a negative result or a body longer than the bytes supplied, so a declared 200
            // with length 119 is rejected.
            msgLength -= HEADERLEN;
            if (msgLength < 0 || msgLength > length - HEADERLEN)
            {
                if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
                {
                    SmTrace.log(EventID.TR_CONAPI_ERR, "Received packet with invalid message length. Ignoring the packet.");
                }
                return;
            }

            // message type
            int msgType = data[pos++] & 0x000000ff;

            // message flags are skipped
            pos += 4;

            // message id
            int msgId = (data[pos++] & 0x000000ff) << 24 |
                (data[pos++] & 0x000000ff) << 16 |
                (data[pos++] & 0x000000ff) << 8 |
                data[pos++] & 0x000000ff;

            // transaction timeout
            int timeout = (data[pos++] & 0x000000ff) << 24 |
                (data[pos++] & 0x000000ff) << 16 |
                (data[pos++] & 0x000000ff) << 8 |
                data[pos++] & 0x000000ff;

            // message body
            byte[] body = new byte[msgLength];
            // The body starts at offset + 19; bytes beyond the declared length are ignored.
            System.arraycopy(data, pos, body, 0, msgLength);

            //process body
            // type 4: plain message
            if (msgType == 4)
            {
                // Type 4 is a plain message; it keeps the sender's id and is discarded when no
                // receiver is registered.
                SmMessage msg = new SmMessage(body);
                msg.setId(msgId);
                if (receiver != null)
                {
                    // The receiver runs on the provider's calling thread, so a slow receiver
                    // delays processing of later packets.
                    receiver.messageReceived(msg, SmChannel.this);
                }
            }
            // type 1: transaction
            else if (msgType == 1)
            {
                // An incoming transaction carries the sender's id and timeout from the header.
                SmTransaction transaction = new SmTransaction(body, timeout);
                transaction.setId(msgId);
                if (receiver != null)
                {
                    receiver.transactionReceived(transaction, SmChannel.this);
                }
            }
            // type 2: transaction response, type 3: transaction exception response
            else if (msgType == 2 ||
                msgType == 3)
            {
                // prepare response object
                boolean isException = msgType == 3;
                // Type 3 marks the response as an exception; both types carry the body unchanged.
                SmTransactionResponse response = new SmTransactionResponse(isException, body);

                // find the transaction in wait list
                Integer idObj = new Integer(msgId);
                // Looked up by the header id; a transaction already removed by executeTransaction
                // after timing out or being canceled is not found, and its late response is logged
                // and dropped.
                SmTransaction waitingTransaction = (SmTransaction)transactions.get(idObj);
                if (waitingTransaction == null)
                {
                    if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
                    {
                        SmTrace.log(EventID.TR_CONAPI_ERR, "Cannot process transaction response; no waiting transaction found.");
                    }
                }
                else
                {
                    // Synchronizing on the transaction pairs with the waiting thread and
                    // cancelTransaction, so completion by response and by cancel cannot both
                    // happen.
                    synchronized(waitingTransaction)
                    {
                        // found the transaction, process response
                        if (waitingTransaction.getState() == SmTransaction.TRANSACTION_STATE_COMPLETED)
                        {
                            if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
                            {
                                SmTrace.log(EventID.TR_CONAPI_ERR, "Cannot process transaction response; the transaction is already completed. Dropping the response.");
                            }
                        }
                        else
                        {
                            // Response, state and OK status are all set before notifyAll, so the
                            // woken thread sees a complete result.
                            waitingTransaction.setResponse(response);
                            waitingTransaction.setState(SmTransaction.TRANSACTION_STATE_COMPLETED);
                            waitingTransaction.setStatus(SmTransaction.TRANSACTION_STATUS_OK);
                            waitingTransaction.notifyAll();
                        }
                    }
                }
            }
            else
            {
                // Unknown types are logged and dropped without closing the channel.
                if (SmTrace.isEnabled(EventID.TR_CONAPI_ERR))
                {
                    SmTrace.log(EventID.TR_CONAPI_ERR, "Channel; cannot process the received message, unknown message type.");
                }
            }
        }

        /**
         * Closes this channel first, so no further packets are handled and pending transactions
         * are canceled, then reports the closure to the receiver.
         */
        public void providerClosed(SmChannelProvider provider, SmChannelProviderException reason)
        {
            if (SmTrace.isEnabled(EventID.TR_CONAPI_CLOSE))
            {
                SmTrace.log(EventID.TR_CONAPI_CLOSE, "Channel; received notification about provider closing. "+reason.getMessage());
            }

            // stop listening
            SmChannel.this.close();

            // notify receiver about closed channel
            SmChannelException exception = new SmChannelException(SmChannelException.ERROR_CHANNELCLOSED, "Provider closed. "+reason.getMessage());
            // close() does not clear the receiver, so the one registered at the time of closing is
            // still notified here.
            if (SmChannel.this.receiver != null)
            {
                SmChannel.this.receiver.channelClosed(SmChannel.this, exception);
            }
            // Cleared after notification so the closed channel holds no reference to the
            // application's receiver.
            receiver = null;
        }
    }

    /**
     * The provider's id copied at construction, or -1 if it was never set.
     */
    public int getId() { return id; }

}
