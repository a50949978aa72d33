/*
 * Holds one int value of a cached document field. It is filled directly, from binary data with
 * NumberUtils.decodeInt, or from numeric bits. It is emitted through addInteger, sorted by the
 * NumberUtils.encodeInt7bit string, and printed by toString for inspection.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public final class IntegerField extends CacheField
{
	private int value;
	
	public IntegerField(String name)
	{
		super(name);
	}
	
	public IntegerField(String name, int value)
	{
		super(name);
		this.value = value;
	}
	
	public void setValue(int value)
	{
		this.value = value;
	}
	
	@Override
	public String sortValue()
	{
		return NumberUtils.encodeInt7bit(this.value);
	}
	
	@Override
	public void setBinary(BytesRef data)
	{
		this.value = NumberUtils.decodeInt(data);
	}
	
	@Override
	public void setNumeric(long bits)
	{
		// The cast keeps the low 32 bits, so 4294967297L (2^32 + 1) becomes 1.
		this.value = (int)bits; 
	}
	
	public int intValue()
	{
		return this.value;
	}
	
	@Override
	public Number numericValue()
	{
		return Integer.valueOf(this.value);
	}
	
	@Override
	public void collect(FieldCollector sink, int sinkId) throws IOException
	{
		sink.addInteger(sinkId, this.value);
	}		
	
	@Override
	public String toString()
	{
		return "IntegerField(" + name() + ":" + this.value + ")";
	}
	
}
