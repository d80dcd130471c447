/*
 * Accepts TCP connections for the transport API and hands each one, wrapped in a new
 * SmTCPIPTransport, to the registered SmTransportListener. create() checks the configuration,
 * binds the server socket either to all local addresses or to loopback only, and starts a
 * ListenerThread that loops on accept(). The state field moves from CREATED to INITIALIZED on a
 * successful create() and to CLOSED on close(), and a closed server cannot be created again. The
 * listener thread keeps running only while the shared volatile listenerThread field still points
 * at it, so close() stops it by clearing that field and closing the socket that accept() is
 * blocked on.
 */
package com.talbevel.connmod.tcpiptransport;

import com.talbevel.connmod.transportapi.SmTransportConf;
import com.talbevel.connmod.transportapi.SmTransportException;
import com.talbevel.connmod.transportapi.SmTransportListener;
import com.talbevel.connmod.transportapi.SmTransportServer;
import com.talbevel.trace.EventID;
import com.talbevel.trace.SmTrace;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** 
 *  TCP/IP transport server class
 */
public class SmTCPIPTransportServer implements SmTransportServer
{
    /**
     * States only move forward: create() sets INITIALIZED after the socket is bound and the thread
     * is started, and close() sets CLOSED from any state.
     */
    private static final int TRANSPORT_STATE_CREATED     = 0;
    private static final int TRANSPORT_STATE_INITIALIZED = 1;
    private static final int TRANSPORT_STATE_CLOSED      = 2;

    //
    // Data members
    //
    private ServerSocket                    servSocket = null;
    /**
     * Set by create() before the socket is bound, then called from the listener thread once for
     * each accepted connection.
     */
    private SmTransportListener             listener   = null;
    private int                             state      = TRANSPORT_STATE_CREATED;
    /**
     * Volatile so that the null written by close() is seen by the listener thread's loop test; a
     * thread whose reference no longer matches this field leaves its loop.
     */
    private volatile Thread                 listenerThread = null;
    /**
     * Server configuration kept for the listener thread, which reads the packet sizes and the TCP
     * no-delay flag from it for every accepted socket.
     */
    private SmTCPIPTransportConf            trconf = null;

    /** 
     *  Creates the transport instance with the specified listener and configuration 
     *
     *  @param listener             Listener object 
     *  @param conf                 Transport configuration 
     */
    public synchronized void create(SmTransportListener listener, SmTransportConf conf) throws SmTransportException
    {
        String szMsg;

        if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
            SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport server; creating...");
        
        // A second create() on a running server does nothing: the new listener and configuration
        // are ignored and no second socket is bound.
        if (state == TRANSPORT_STATE_INITIALIZED)
            return;
        // A closed server cannot be reused, so the call is rejected with ERROR_SERVERCLOSED rather
        // than binding a new socket.
        if (state == TRANSPORT_STATE_CLOSED)
        {
            szMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_SERVERCLOSED);
            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
                SmTrace.log(EventID.TR_TCPIPTR_ERR, szMsg);
            throw new SmTransportException(SmTransportException.ERROR_SERVERCLOSED, szMsg);
        }

        // Validate the transport configuration
        if (!(conf instanceof SmTCPIPTransportConf))
        {
            // A null conf also fails the instanceof test above and gets ERROR_INVALIDCONF.
            szMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_INVALIDCONF);
            szMsg += ". Configuration object is not of the SmTCPIPTransportConf type.";
            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
                SmTrace.log(EventID.TR_TCPIPTR_ERR, szMsg);
            throw new SmTransportException(SmTransportException.ERROR_INVALIDCONF, szMsg);
        }

        // Listener and configuration are stored before binding, so if binding fails below they
        // stay replaced while state remains CREATED and create() may be called again.
        trconf = (SmTCPIPTransportConf)conf;
        this.listener = listener;
        
        // Create server socket
        try
        {
            if (trconf.allowRemote())
            {
              // A null bind address makes the socket accept connections on all local addresses.
              servSocket = new ServerSocket(
                trconf.getServerPort(), 
                trconf.getBacklog(), 
                null);
              if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
                  SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport server; binding server socket to "+trconf.getServerPort()+"...");
            }
            else
            {  
              servSocket = new ServerSocket(
                trconf.getServerPort(), 
                trconf.getBacklog(), 
                InetAddress.getByName("127.0.0.1"));
              if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
                  SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport server; binding server socket to 127.0.0.1:"+trconf.getServerPort()+"...");
            }
        }
        catch (BindException bEx)
        {
            // BindException is caught ahead of the general handler so that it maps to
            // ERROR_ADDRINUSE, with the socket's own message appended.
            szMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_ADDRINUSE);
            szMsg += " "+bEx.getMessage();
            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
                SmTrace.log(EventID.TR_TCPIPTR_ERR, szMsg);
            throw new SmTransportException(SmTransportException.ERROR_ADDRINUSE, szMsg);
        }
        catch (Exception ex)
        {
            // Any other failure becomes ERROR_UNKNOWN with its message appended; on every failure
            // path state stays CREATED and no thread is started.
            szMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_UNKNOWN);
            szMsg += " "+ex.getMessage();
            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
                SmTrace.log(EventID.TR_TCPIPTR_ERR, szMsg);
            throw new SmTransportException(SmTransportException.ERROR_UNKNOWN, szMsg);
        }

        // Create listener thread and start listening for client connections
        listenerThread = new ListenerThread();
        // The thread is started before state becomes INITIALIZED, and both happen under this
        // object's lock, so close() cannot run between them.
        listenerThread.start();

        state = TRANSPORT_STATE_INITIALIZED;
    }


    /** Closes the transport server */
    public synchronized void close()
    {
        // Calls to close() after the first one do nothing.
        if (state == TRANSPORT_STATE_CLOSED)
            return;

        if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CLOSE))
            SmTrace.log(EventID.TR_TCPIPTR_CLOSE, "TCP/IP transport server; closing...");

        // Clearing listenerThread before closing the socket means that when accept() fails because
        // of the close, the loop test fails and the thread exits instead of accepting again.
        state = TRANSPORT_STATE_CLOSED;
        listenerThread = null;

        // Close the socket
        if (servSocket != null)
        {
            try
            {
                // Closing the socket makes the listener thread's blocked accept() throw; its catch
                // traces the error and the loop then ends.
                servSocket.close();
                servSocket = null;
            }
            catch (Exception ex)
            {
                // A failed close is only traced: state is already CLOSED and servSocket keeps its
                // reference.
                if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
                    SmTrace.log(EventID.TR_TCPIPTR_ERR, "TCP/IP transport server; couldn't close the server socket. "+ex.getMessage());
            }
        }
    }


    /** This class represents the connection listener thread of the TCP/IP transport server  */
    private class ListenerThread extends Thread
    {
        public ListenerThread()
        {
            // This name appears in every trace line the thread writes, because SmTrace.write
            // prints the current thread's name.
            super("listener");
        }

        /** Run method of the listener thread */
        public void run()
        {
            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
                SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport server; listener thread started.");
            Thread curThread = Thread.currentThread();
            // The test runs only after accept() returns or throws, so a blocked thread leaves the
            // loop only once close() has both cleared the field and closed the socket.
            while (listenerThread == curThread)
            {
                Socket clientSocket = null;
                try
                {
                    if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
                        SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport server; waiting for connection...");

                    // Blocks until a client connects or the server socket is closed.
                    clientSocket = servSocket.accept();

                    if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
                        SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport server; connection accepted.");
            
                    if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
                        SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport server; config data init " +
                          trconf.getRequestedPacketInitSize() + " max " + trconf.getRequestedPacketMaxSize());

                    // Each getter forwards to trconf when it is called, so the client transport
                    // reads the server's configuration live rather than a snapshot taken here.
                    SmTCPIPTransportConf clientConf = new SmTCPIPTransportConf()
                        {
                            public int getServerPort()
                            {
                              return trconf.getServerPort();
                            }

                            public String getServerAddress()
                            {
                              return trconf.getServerAddress();
                            }

                            public boolean getTcpNoDelay()
                            {
                              return trconf.getTcpNoDelay();
                            }

                            public int getBacklog()
                            {
                              return trconf.getBacklog();
                            }

                            public int getRequestedPacketInitSize()
                            {
                              return trconf.getRequestedPacketInitSize();
                            }
                              
                            public int getRequestedPacketMaxSize()
                            {
                              return trconf.getRequestedPacketMaxSize();
                            }
                        };

                    // TCP no-delay is applied to each accepted socket before the transport is
                    // built on it.
                    clientSocket.setTcpNoDelay(trconf.getTcpNoDelay());

                    SmTCPIPTransport clientTransport = new SmTCPIPTransport();
                    // The transport wraps the accepted socket; if this throws, the catch below
                    // closes the socket.
                    clientTransport.create(clientSocket, clientConf);

                    // The listener receives this server and the new transport; an exception thrown
                    // from it is handled like any other setup failure, and the client socket is
                    // closed.
                    listener.transportCreated(SmTCPIPTransportServer.this, clientTransport);
                }
                catch (Exception e)
                {
                  // A failure while setting up one connection is traced and its socket closed; the
                  // loop goes on accepting others.
                  if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
                      SmTrace.log(EventID.TR_TCPIPTR_ERR, "TCP/IP transport server; error while accepting connection. "+e.getMessage());
                  // clientSocket is null when accept() itself threw, as it does after close(), so
                  // there is nothing to close in that case.
                  if (clientSocket != null)
                  {
                      try { clientSocket.close(); } catch (Exception ex) {}
                  }
                }
            }
            
            // Reached only after close() has cleared listenerThread.
            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CLOSE))
                SmTrace.log(EventID.TR_TCPIPTR_CLOSE, "TCP/IP transport server; listener thread finished.");
        }
    } //ListenerThread

}

//com.talbevel.connmod.tcpiptransport.SmTCPIPTransportServer
