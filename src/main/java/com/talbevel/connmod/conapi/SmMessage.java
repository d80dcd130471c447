package com.talbevel.connmod.conapi;

/**
 * A message: a body of bytes, a type and an id. A plain message has type 4. A transaction
 * response is sent with the id of the transaction that it answers.
 */
public class SmMessage
{
    private byte[] data = null;
    private int type = 4;
    int id = 0;

    public SmMessage(byte[] data)
    {
	this.data = data;
    }

    public byte[] getData()
    {
	return data;
    }

    public int getType()
    {
	return type;
    }

    void setType(int type)
    {
	this.type = type;
    }

    public int getId()
    {
	return id;
    }

    public void setId(int id)
    {
	this.id = id;
    }
}
