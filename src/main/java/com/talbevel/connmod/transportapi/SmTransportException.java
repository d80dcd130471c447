package com.talbevel.connmod.transportapi;

/** 
 * Exception thrown by transport operations, carrying a transport error code
 * and optionally a transportic layer error code and message.
 */
public class SmTransportException extends Exception
{
  /** Transport is closed */
  public static final int ERROR_TRANSPORTCLOSED         = 0;
    
  /** Transport server is closed */
  public static final int ERROR_SERVERCLOSED            = 1;
    
  /** The configuration is invalid */
  public static final int ERROR_INVALIDCONF             = 2;
    
  /** Transport is not initialized */
  public static final int ERROR_NOTINITIALIZED          = 3;
    
  /** The network is down */    
  public static final int ERROR_NETDOWN                 = 4;
    
  /** The host is unreachable */
  public static final int ERROR_HOSTUNREACH             = 5;

  /** The connection has been refused */
  public static final int ERROR_CONNREFUSED             = 6;
    
  /** The connection has timed out */
  public static final int ERROR_CONNTIMEDOUT            = 7;

  /** The address is already in use */
  public static final int ERROR_ADDRINUSE               = 8;
    
  /** Protocol error */
  public static final int ERROR_PROTOCOL                = 9;
    
  /** Unknown error */
  public static final int ERROR_UNKNOWN                 = 10;
    
  /** Default messages for defined error codes */
  private static final String defaultErrMsg[] = {
      "The transport is closed.", 
      "The transport server is closed.",
      "Invalid configuration.",
      "Not initialized.",
      "The network is down.",
      "The specified host is unreachable.",
      "Connection refused.",
      "Connection timed-out.",
      "The specified address is already in use.",
      "Protocol error.",
      "Unknown error."};

  //
  // Data members
  //
  // status code and message
  private int     errCode   = -1;
  /**
   * Stays -1 when the two-argument constructor is used.
   */
  private int     trErrCode = -1;
  /**
   * Stays null when the two-argument constructor is used.
   */
  private String  trErrMsg = null;
    
  /** 
   * Creates <code>SmTransportException</code> with the specified error code and message 
   * 
   * @param nCode     Error code 
   * @param szMsg     Error message String 
   */
  public SmTransportException(int nCode, String szMsg)
  {
    // Every message gets a newline, tab and "SmTransport: " prefix. For example, ERROR_UNKNOWN
    // gives "\n\tSmTransport: Unknown error. <detail>".
    super("\n\tSmTransport: "+szMsg);
    errCode = nCode;
  }

  
  /** 
   * Creates <code>SmTransportException</code> with the specified error code, message, transportic layer error
   * code and message. 
   * 
   * @param nCode     Error code 
   * @param szMsg     Error message String 
   * @param nTrCode   Transportic layer error code 
   * @param szTrMsg   Transportic layer error message
   */
  public SmTransportException(int nCode, String szMsg, int nTrCode, String szTrMsg)
  {
    super("\n\tSmTransport: "+szMsg);
    errCode = nCode;
    trErrCode = nTrCode;
    trErrMsg = szTrMsg;
  }
    
    
  /** 
   * Return the default error message for the specified error code 
   * 
   * @param     nCode   Transport specific error code 
   * @return    The default error message for the specified error code 
   */
  public static String getDefaultErrorMessage(int nCode)
  {
      // The table is indexed by the ERROR_* value, so its entries must stay in the same order as
      // codes 0 to 10. Codes 11 and above get null.
      if (nCode < defaultErrMsg.length)
          return defaultErrMsg[nCode];
    
      return null;
  }


  /**
   * Returns the transport specific error code. 
   *
   * @return    The error code: <code>ERROR_*</code>
   */
  public int getErrorCode()
  {
    return errCode;
  }


  /** 
   * Returns the error message String of this exception 
   *
   * @return    The error message String of this exception 
   */
  public String getErrorMessage()
  {
    // This includes the prefix added in the constructors, unlike the bare text from
    // getDefaultErrorMessage.
    return getMessage();
  }

  /** 
   * Returns the transportic layer error code 
   *
   * @return    The transportic layer error code 
   */
  public int getTrErrorCode()
  {
    return trErrCode;
  }

  /** 
   * Returns the transportic layer error message 

   * @return    The transportic layer error message 
   */
  public String getTrErrorMsg()
  {
    return trErrMsg;
  }

}

//com.talbevel.connmod.transportapi.SmTransportException
