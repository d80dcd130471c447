/*
 * A message that expects a response within a timeout, marked with type 1 when built. It keeps a
 * lifecycle state (initiated, waiting, completed), a status (ok, timed out, canceled) and the
 * response. Other classes in the package set these through package-private accessors.
 */
package com.talbevel.connmod.conapi;

public class SmTransaction extends SmMessage
{
    final static int TRANSACTION_STATE_INITIATED	= 0; // transaction created
    final static int TRANSACTION_STATE_WAITING		= 1; // transaction sent, awaiting response
    final static int TRANSACTION_STATE_COMPLETED	= 2; // response received, transaction completed
    final static int TRANSACTION_STATUS_OK		= 0; // response arrived before timeout expired
    final static int TRANSACTION_STATUS_TIMEDOUT	= 1; // response didn't arrive before timeout expired
    final static int TRANSACTION_STATUS_CANCELED	= 2; // transaction canceled

    private int timeout = 0;
    private int state = TRANSACTION_STATE_INITIATED;
    private int status = TRANSACTION_STATUS_OK;
    private SmTransactionResponse resp = null; // transaction response

    public SmTransaction(byte[] data, int timeout)
    {
	super(data);
	this.timeout = timeout;

	setType(1);
    }

    public int getId()
    {
	// Returns the id field inherited from SmMessage.
	return id;
    }

    public int getTimeout()
    {
	return timeout;
    }

    void setState(int state)
    {
	this.state = state;
    }

    int getState()
    {
	return state;
    }

    void setStatus(int status)
    {
	this.status= status;
    }

    int getStatus()
    {
	return status;
    }

    void setResponse(SmTransactionResponse resp)
    {
	this.resp = resp;
    }

    SmTransactionResponse getResponse()
    {
	return resp;
    }
}
