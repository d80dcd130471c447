/*
 * An exception for channel-provider failures that carries an error code and can also carry a
 * transport-level code and message. Every message gets a fixed label prefix.
 * getDefaultErrorMessage turns a code into canned text by using it as an array index.
 */
package com.talbevel.connmod.conspi;

public class SmChannelProviderException extends Exception
{
    public final static int ERROR_PROVIDERCLOSED	= 0; // SmChannel provider is closed
    public final static int ERROR_SERVERCLOSED		= 1; // provider server is closed
    public final static int ERROR_INVALIDCONF		= 2; // invalid configuration
    public final static int ERROR_INITFAILED		= 3; // initialization failed
    public final static int ERROR_NOTINITIALIZED	= 4; // provider is not initialized
    public final static int ERROR_SENDERROR		= 5; // error sending a message
    public final static int ERROR_PROTOCOL		= 6; // protocol error

    /**
     * Indexed by the ERROR_ constants, so the entry order must match their values 0 to 6.
     */
    private static final String[] defaultErrMsg = {
        "The provider is closed.",
	"The provider server is closed.",
        "Invalid configuration.",
        "Failed to initialize the provider.",
	"The provider is not initialized.",
	"An error occured during the send operation.",
        "Protocol error.",
    };

    private int errCode = -1;
    /**
     * A value of -1 means unset. trErrCode and trErrMsg keep -1 and null when the two-argument
     * constructor is used.
     */
    private int trErrCode = -1;
    private String trErrMsg = null;

    public SmChannelProviderException(int code, String msg)
    {
	super("\n\tSmConnectionSPI: " + msg);
	errCode = code;
    }

    public SmChannelProviderException(int code, String msg, int trcode, String trmsg)
    {
	super("\n\tSmConnectionSPI: " + msg);
	errCode = code;
	trErrCode = trcode;
	trErrMsg  = trmsg;
    }

    public static String getDefaultErrorMessage(int code)
    {
	// Codes at or past the table length return null; for example, 7 gives null.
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

    public int getTrErrorCode()
    {
	return trErrCode;
    }

    public String getTrErrorMsg()
    {
	return trErrMsg;
    }
}
