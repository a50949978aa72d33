/*
 * Reads an EngineTransport as a byte InputStream, refilling the transport whenever it holds no
 * bytes.
 */
package com.bradato.platform.engine.query;

import com.bradato.platform.engine.EngineTransport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class ChannelInputStream extends InputStream 
{
	private final EngineTransport con;
	
	public ChannelInputStream(EngineTransport con)
	{
		this.con = con;
	}
	
	@Override
	public int read() throws IOException 
	{
		while(!con.hasRemaining())
			try
			{
				con.refill();
			}
			catch(EOFException e)
			{
				// An EOFException from refill ends the stream, returned as -1 per the InputStream
				// contract.
				return -1;
			}
		
		return con.readUnsignedByte();
	}
}
