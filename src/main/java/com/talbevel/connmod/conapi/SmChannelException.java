/*
 * An exception for connection-API failures that carries an error code and can also carry a
 * provider-level code and message. Every message gets a fixed label prefix. getDefaultErrorMessage
 * turns an error code into canned text by using the code as an array index.
 */
package com.talbevel.connmod.conapi;

public class SmChannelException extends Exception
{
    public final static int ERROR_PROVIDERNOTFOUND      = 0;
    public final static int ERROR_INVALIDPROVIDER       = 1;
    public final static int ERROR_INVALIDCONF           = 2;
    public final static int ERROR_SERVICEUNAVAIL        = 3;
    public final static int ERROR_CHANNELCLOSED         = 4;
    public final static int ERROR_TRANSACTIONTIMEOUT    = 5;
    public final static int ERROR_INITFAILED	        = 6;
    public final static int ERROR_SENDERROR		= 7;

    /**
     * Indexed by the ERROR_ constants, so the entry order must match their values 0 to 7.
     */
    private static final String[] defaultErrMsg = {
        "No provider found for the specified service.",
        "The specified provider is invalid.",
        "Invalid provider configuration.",
        "The specified service is unavailable.",
        "The channel is closed.",
        "Transaction has timedout.",
        "Initialization failed.",
	"Send error.",
    };

    /**
     * A value of -1 means unset. prErrCode and prErrMsg keep -1 and null when the two-argument
     * constructor is used.
     */
    private int errCode = -1;
    private int prErrCode = -1;
    private String prErrMsg = null;

    public SmChannelException(int code, String msg)
    {
	super("\n\tSmConnectionAPI: " + msg);
	errCode = code;
    }

    public SmChannelException(int code, String msg, int prcode, String prmsg)
    {
	super("\n\tSmConnectionAPI: " + msg);
	errCode = code;
	prErrCode = prcode;
	prErrMsg  = prmsg;
    }

    public static String getDefaultErrorMessage(int code)
    {
	// Codes at or past the table length return null; for example, 8 gives null.
	if (code < defaultErrMsg.length)
	    return defaultErrMsg[code];
	else
	    return null;
    }

    public int getErrorCode()
    {
	return errCode;
    }

    public String getErrorMessage()
    {
	return getMessage();
    }

    public int getPrErrorCode()
    {
	return prErrCode;
    }

    public String getPrErrorMsg()
    {
	return prErrMsg;
    }
}
