package com.talbevel.connmod.conapi;

/**
 * The answer to a transaction: type 3 for an exception response, else 2. The answering side sets
 * the transaction's id on it and sends it with sendMessage.
 */
public class SmTransactionResponse extends SmMessage
{
    public SmTransactionResponse(boolean isException, byte[] data)
    {
	super(data);
	setType(isException ? 3 : 2);
    }
}
