package com.talbevel.connmod.tcpiptransport;

import com.talbevel.connmod.transportapi.SmPacketReceiver;
import com.talbevel.connmod.transportapi.SmTransport;
import com.talbevel.connmod.transportapi.SmTransportConf;
import com.talbevel.connmod.transportapi.SmTransportException;
import com.talbevel.trace.EventID;
import com.talbevel.trace.SmTrace;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SmTCPIPTransport implements SmTransport 
{
  private static final int TRANSPORT_STATE_OPENED = 0;
  private static final int TRANSPORT_STATE_INITIALIZED = 1;
  private static final int TRANSPORT_STATE_CLOSED = 2;

  private static final int TCPIP_DEFAULT_PACKET_SIZE = 512*1024+100;
  
  /**
   * Any packet bigger than this is considered erronous.
   */
  private static final int TCPIP_MAX_BUF_SIZE = 1001*1024*1024;

  private Socket socket = null;
  private String remoteHostAddress = null;
  private SmPacketReceiver receiver = null;
  private int state = TRANSPORT_STATE_OPENED;

  private SmTCPIPTransportConf trconf = null;
  private volatile Thread receiverThread = null;
  private byte[] recvbuf = null;
  /**
   * Initial size of the recvbuf.
   */
  int m_recvbufInitSize = TCPIP_DEFAULT_PACKET_SIZE;

  /**
   * Max size of the recvbuf.
   * Reallocates buf when need, up to this value
   */
  int m_recvbufMaxSize = TCPIP_MAX_BUF_SIZE;

  /**
   * Allows to log the side of the connection: either client or listener.
   */
  boolean clientSide = false;

  public synchronized void create(SmTransportConf conf) throws SmTransportException
  {
    create(conf, null);
  }

  public synchronized void create(SmTransportConf conf, SmPacketReceiver r) throws SmTransportException
  {
    String errorMsg;

    if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
    {
      SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport; creating...");
    }

    if (state == TRANSPORT_STATE_INITIALIZED)
    {
      // Already created
      return;
    }

    if (state == TRANSPORT_STATE_CLOSED)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_TRANSPORTCLOSED);

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_TRANSPORTCLOSED, errorMsg);
    }

    if (!(conf instanceof SmTCPIPTransportConf))
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_INVALIDCONF) +
                 ". Configuration object is not of the SmTCPIPTransportConf type.";

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_INVALIDCONF, errorMsg);
    }

    trconf = (SmTCPIPTransportConf)conf;
    setReceiveBufferParameters(trconf);
    clientSide = true;

    /* Now try to create connection...
     */
    receiver = r;

    try 
    {
      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
      {
        SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport; connecting to " + trconf.getServerAddress() + ":" + trconf.getServerPort());
      }

      socket = new Socket(InetAddress.getByName(trconf.getServerAddress()), trconf.getServerPort());
      socket.setTcpNoDelay(trconf.getTcpNoDelay());
    }
    catch (UnknownHostException e)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_HOSTUNREACH);
      errorMsg = errorMsg + " " + e.getMessage();

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_HOSTUNREACH, errorMsg);
    }
    catch (BindException e)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_ADDRINUSE);
      errorMsg = errorMsg + " " + e.getMessage();

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_ADDRINUSE, errorMsg);
    }
    catch (ConnectException e)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_CONNREFUSED);
      errorMsg = errorMsg + " " + e.getMessage();

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_CONNREFUSED, errorMsg);
    }
    catch (NoRouteToHostException e)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_HOSTUNREACH);
      errorMsg = errorMsg + " " + e.getMessage();

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_HOSTUNREACH, errorMsg);
    }
    catch (Exception e)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_UNKNOWN);
      errorMsg = errorMsg + " " + e.getMessage();

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_UNKNOWN, errorMsg);
    }

    if(receiver != null)
    {
      receiverThread = new ReceiverThread("receiver-cl");
      receiverThread.start();
    }
    
    state = TRANSPORT_STATE_INITIALIZED;
    
    if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
    {
      SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport; created.");
    }
  }

  protected synchronized void create(Socket s, SmTCPIPTransportConf conf)
  {
    if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CON))
    {
      SmTrace.log(EventID.TR_TCPIPTR_CON, "TCP/IP transport; created by server...");
    }

    socket = s;
    remoteHostAddress = socket.getInetAddress().getHostAddress();
    trconf = conf;
    setReceiveBufferParameters(trconf);

    state = TRANSPORT_STATE_INITIALIZED;
  }

  protected synchronized void setReceiveBufferParameters(SmTCPIPTransportConf conf) {

      int intVal = conf.getPacketInitSize();
      if (intVal > 0)
        // '> 0' case:
        // - if a value is set, explicitly by the user, take it as a given.
        m_recvbufInitSize = intVal;
      else if (intVal == 0)
        // '== 0' case, can be any default value.
        m_recvbufInitSize = TCPIP_DEFAULT_PACKET_SIZE;
      else
        // '< 0' case, used internally,
        // thus the overhead is added to the default.
        m_recvbufInitSize = TCPIP_DEFAULT_PACKET_SIZE - intVal;

      intVal = conf.getPacketMaxSize();
      if (intVal > 0 && intVal <= TCPIP_MAX_BUF_SIZE)
        // '> 0' case:
        // - if a value is set, explicitly by the user,
        //   it should be not greater that TCPIP_MAX_BUF_SIZE.
        m_recvbufMaxSize = intVal;
      else
        m_recvbufMaxSize = TCPIP_MAX_BUF_SIZE;

      if (m_recvbufInitSize > m_recvbufMaxSize)
        m_recvbufInitSize = m_recvbufMaxSize;
  }

  public synchronized void close()
  {
    if (state == TRANSPORT_STATE_CLOSED)
    {
      // already closed
      return;
    }

    state = TRANSPORT_STATE_CLOSED;

    if (SmTrace.isEnabled(EventID.TR_TCPIPTR_CLOSE))
    {
      SmTrace.log(EventID.TR_TCPIPTR_CLOSE, "TCP/IP transport; closing...");
    }

    if (receiverThread != null)
    {
      // The receiver thread will stop silently.
      receiverThread = null;
    }

    if (socket != null)
    {
      try
      {
        socket.close();
        socket = null;
      }
      catch (Exception e)
      {
        if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
        {
          SmTrace.log(EventID.TR_TCPIPTR_ERR, e.getMessage());
        }
      }
    }
  }

  private void closeAndNotify(SmTransportException e)
  {
    close();

    if (receiver != null)
    {
      // In case of error, notify the receiver
      receiver.transportClosed(this, e);
      receiver = null;
    }
  }

  public void sendPacket(byte[] buf, int offset, int length) throws SmTransportException
  {
    String errorMsg;
    
    if (SmTrace.isEnabled(EventID.TR_TCPIPTR_SEND))
    {
      SmTrace.log(EventID.TR_TCPIPTR_SEND, "TCP/IP transport; sending packet...");
    }

    if (state == TRANSPORT_STATE_CLOSED)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_TRANSPORTCLOSED);

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_TRANSPORTCLOSED, errorMsg);
    }

    if (state != TRANSPORT_STATE_INITIALIZED)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_NOTINITIALIZED) +
                 " Cannot send packet.";

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      throw new SmTransportException(SmTransportException.ERROR_NOTINITIALIZED, errorMsg);
    }

    int ver = trconf.getVersion();
    int hdrLen = trconf.getHeaderLength();
    int hdrOffs = offset - hdrLen;

    if (offset < hdrLen)
    {
      byte [] newBuf = new byte [hdrLen + length];
      System.arraycopy(buf, offset, newBuf, hdrLen, length);
      buf = newBuf;
      offset = hdrLen;
      hdrOffs = 0;
    }

    // Protocol version
    buf[hdrOffs + 0] = (byte)(ver >> 8 & 0xFF);
    buf[hdrOffs + 1] = (byte)(ver & 0xFF);
    // Packet size
    int iLen = hdrLen + length;
    buf[hdrOffs + 2] = (byte)(iLen >> 24 & 0xFF);
    buf[hdrOffs + 3] = (byte)(iLen >> 16 & 0xFF);
    buf[hdrOffs + 4] = (byte)(iLen >> 8 & 0xFF);
    buf[hdrOffs + 5] = (byte)(iLen & 0xFF);

    // Remaining header bytes are zeroed
    buf[hdrOffs + 6] = 0;
    buf[hdrOffs + 7] = 0;

    buf[hdrOffs + 8] = 0;
    buf[hdrOffs + 9] = 0;

    try
    {
      // Synchronize writes to the socket
      synchronized (socket)
      {
        OutputStream os = socket.getOutputStream();
        os.write(buf, hdrOffs, hdrLen + length);
      }
    }
    catch (Exception e)
    {
      errorMsg = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_UNKNOWN);
      errorMsg = errorMsg + " An unknown error occured while sending a message. " + e.getMessage();

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
      {
        SmTrace.log(EventID.TR_TCPIPTR_ERR, errorMsg);
      }

      SmTransportException ste =
      new SmTransportException(SmTransportException.ERROR_UNKNOWN, errorMsg);
      closeAndNotify(ste);
      throw ste;
    }
  }

  public void registerPacketReceiver(SmPacketReceiver r) throws SmTransportException
  {
    receiver = r;
    
    if (receiverThread == null)
    {
      receiverThread = new ReceiverThread("receiver" + (clientSide ? "-cl" : "-sr"));
      receiverThread.start();
    }
  }

  public void unregisterPacketReceiver()
  {
    // The receiver thread goes on reading, so that registerPacketReceiver finds it; until then
    // packets are traced and dropped.
    receiver = null;
  }

  public SmTransportConf getConf()
  {
    return trconf;
  }

  public String getRemoteHostAddress()
  {
    return remoteHostAddress;
  }

  /****************************************************
   *
   * Internal class used to receive data.
   * 
   ****************************************************/
  private class ReceiverThread extends Thread
  {
    public ReceiverThread(String name)
    {
      super(name);
    }

    public void run()
    {
      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_RCV))
      {
        SmTrace.log(EventID.TR_TCPIPTR_RCV, "TCP/IP transport; receiver thread started.");
      }
      // Buffer that may contain one or more packets.
      byte[] recvbufTmp;
      // The offset that shows where valid data start.
      int iStart = 0;
      // The offset that points to the next "writable" position.
      int iEnd = 0;
      // The number of bytes that the next call to read() is expected to read.
      int iRead = 0;
      // The packet version
      int iPktVer;
      // The packet size
      int iPktLen;
      // Nunber of bytes read.
      int iBytesRead = 0;
      // The size of the buffer.
      int iBufSize;
      // The size of the header.
      int iHdrLen = trconf.getHeaderLength();
      // The number of buffered bytes not yet processed.
      int iDataLen = 0;
      // Internal loop flag
      boolean bContinue;
      // Error flag
      boolean fError;
      // Error that caused the receiver thread to exit.
      SmTransportException ste;
      InputStream is = null;

      recvbufTmp = recvbuf;

      if (recvbufTmp == null) 
      {
        recvbuf = recvbufTmp = new byte[m_recvbufInitSize];
      }

      iBufSize = recvbufTmp.length;
      // Start by reading a packet header.
      iRead = iHdrLen;

      fError = false;
      ste = null;
      // Get the current thread
      Thread thisThread = Thread.currentThread();

      try
      {
        is = socket.getInputStream();

        do
        {
          // Check if the receiver thread has been closed
          if (receiverThread != thisThread)
          {
            break;
          }

          /************************************
           *
           * Fill in the buffer with data
           *
           ************************************/
          iBytesRead = 0;

          while (iRead > 0 && iBytesRead != -1 && fError == false)
          {
            if (iEnd + iRead > iBufSize)
            {
              // copy the data at the beginning of the buffer
              System.arraycopy(recvbufTmp, iStart, recvbufTmp, 0, iEnd - iStart);
              iEnd -= iStart;
              iStart = 0;
            }

            iBytesRead = is.read(recvbufTmp, iEnd, iBufSize - iEnd);

            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_RCV))
            {
              SmTrace.log(EventID.TR_TCPIPTR_RCV, "TCP/IP transport; received data: len=" + iBytesRead);
            }

            if (iBytesRead > 0)
            {
              iDataLen += iBytesRead;
              // bytes remaining to complete the header or packet
              iRead -= iBytesRead;
              // next writable position
              iEnd += iBytesRead;
            }
          }

          if (iBytesRead == -1)
          {
            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_RCV))
            {
              SmTrace.log(EventID.TR_TCPIPTR_RCV, "TCP/IP transport; EOF received");
            }
            // The socket was closed from the other side.
            fError = true;
            ste = new SmTransportException(SmTransportException.ERROR_TRANSPORTCLOSED, "The connection was reset by peer.");
            break;
          }

          /************************************
           *
           * Extract the datagrams
           *
           ************************************/
          bContinue = true;
           
          while (iDataLen >= iHdrLen && bContinue == true)
          {
            bContinue = false;
            // Get packet version:
            iPktVer = (recvbufTmp[iStart + 0] & 0xFF) << 8 ;
            iPktVer |= (recvbufTmp[iStart + 1] & 0xFF);
            // read the packet size
            iPktLen = (recvbufTmp[iStart + 2] << 24 & 0xFF000000);
            iPktLen |= (recvbufTmp[iStart + 3] << 16 & 0xFF0000);
            iPktLen |= (recvbufTmp[iStart + 4] << 8 & 0xFF00);
            iPktLen |= (recvbufTmp[iStart + 5] & 0xFF);

            if (iPktVer != trconf.getVersion())
            {
              // The protocol version doesn't match.
              String strError = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_PROTOCOL) +
                                ". Incompatible protocol version.";

              if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
              {
                SmTrace.log(EventID.TR_TCPIPTR_ERR, strError);
              }

              fError = true;
              ste = new SmTransportException(SmTransportException.ERROR_PROTOCOL, strError);
              break;
            }

            if (iPktLen < iHdrLen)
            {
              // The packet size cannot be smaller than its own header.
              String strError = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_PROTOCOL) +
                                ". Invalid packet size. Closing transport.";

              if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
              {
                SmTrace.log(EventID.TR_TCPIPTR_ERR, strError);
              }

              fError = true;
              ste = new SmTransportException(SmTransportException.ERROR_PROTOCOL, strError);
              break;
            }

            if (iPktLen > iBufSize)
            {
              iBufSize = iPktLen;

              // check first if we reached the maxSize
              if (iBufSize > m_recvbufMaxSize) {
                // report an error and exit
                String strError = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_PROTOCOL) +
                                ". Packet size is bigger than maximum allowed. Closing transport.";

                if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
                {
                  SmTrace.log(EventID.TR_TCPIPTR_ERR, strError);
                }

                fError = true;
                ste = new SmTransportException(SmTransportException.ERROR_PROTOCOL, strError);
                break;
              }

              try {

                // The datagram is bigger than the buffer. Reallocate the buffer.
                byte [] temp = new byte[iBufSize];
                // Copy the data before reassigning the actual buffer.
                System.arraycopy(recvbufTmp, iStart, temp, 0, iDataLen);
                iEnd = iDataLen;
                iStart = 0;
                recvbufTmp = temp;
                recvbuf = temp;
 
              } catch (Exception | OutOfMemoryError e) {
                // report an error and exit
                String strError = SmTransportException.getDefaultErrorMessage(SmTransportException.ERROR_PROTOCOL) +
                                ". Packet size too big and alloc failed. Closing transport.";

                if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
                {
                  SmTrace.log(EventID.TR_TCPIPTR_ERR, strError);
                }

                fError = true;
                ste = new SmTransportException(SmTransportException.ERROR_PROTOCOL, strError);
                break;

              }
            }

            if (iDataLen < iPktLen)
            {
              // The data inside the buffer is not enough to fit an entire PDU.
              if (SmTrace.isEnabled(EventID.TR_TCPIPTR_RCV))
              {
                SmTrace.log(EventID.TR_TCPIPTR_RCV, "TCP/IP transport; incomplete packet detected.");
              }

              if (iStart + iPktLen < iBufSize)
              {
                iEnd = iStart + iDataLen;
              }
              else
              {
                // copy the data at the beginning of the buffer and move the offsets
                System.arraycopy(recvbufTmp, iStart, recvbufTmp, 0, iDataLen);
                iEnd = iDataLen;
                iStart = 0;
              }

              iRead = iPktLen - iDataLen;
              bContinue = false;
              // Leave this loop and try to read more data.
              continue;
            }
            
            // Notify the packet receiver for the new packet
            if (SmTrace.isEnabled(EventID.TR_TCPIPTR_RCV))
            {
              // Trace data
              SmTrace.log(EventID.TR_TCPIPTR_RCV, "Packet: ver=" + (iPktVer >> 8) + "." + (iPktVer & 0xFF) + " len=" + iPktLen);
            }

            try
            {
              receiver.packetReceived(recvbufTmp, iStart + iHdrLen, iPktLen - iHdrLen, SmTCPIPTransport.this);
            }
            catch (Exception e)
            {
              if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
              {
                SmTrace.log(EventID.TR_TCPIPTR_ERR, "Error while notifying the receiver: " + e);
              }
            }

            iDataLen -= iPktLen;
            iStart += iPktLen;
            // Only what the next header lacks is awaited; part of it may be buffered already.
            iRead = iHdrLen - iDataLen;

            if (iDataLen == 0)
            {
              // The buffer is empty. Reset the offsets to the beginning.
              iStart = iEnd = 0;
            }

            bContinue = true;
          }

        } while(receiverThread == thisThread && iBytesRead != -1 && fError == false);
      }
      catch (Exception e)
      {
        if (SmTrace.isEnabled(EventID.TR_TCPIPTR_ERR))
        {
          SmTrace.log(EventID.TR_TCPIPTR_ERR, "TCP/IP transport; error while reading data: " + e);
        }
        
        fError = true;
        ste = new SmTransportException(SmTransportException.ERROR_UNKNOWN, e.getMessage());
      }
      finally
      {
        try
        {
          if (is != null)
          {
            is.close();
          }
        }
        catch (Exception e)
        {
          // ignore
        }

        // Shutdown the transport
        if (fError == true)
        {
          closeAndNotify(ste);
        }
        else
        {
          close();
        }
      }

      if (SmTrace.isEnabled(EventID.TR_TCPIPTR_RCV))
      {
        SmTrace.log(EventID.TR_TCPIPTR_RCV, "TCP/IP transport; receiver thread finished.");
      }
    }
  }
}
