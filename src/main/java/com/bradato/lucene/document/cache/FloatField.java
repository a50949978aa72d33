/*
 * Holds one float value of a cached document field. It is filled directly, from binary data with
 * NumberUtils.decodeFloat, or from numeric bits with NumberUtils.bitsToFloat. It is emitted
 * through the collector's addFloat and sorted by the NumberUtils.encodeFloat7bit string.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public final class FloatField extends CacheField
{
	private float value;
	
	public FloatField(String name)
	{
		super(name);
	}
	
	public FloatField(String name, float value)
	{
		super(name);
		this.value = value;
	}
	
	@Override
	public String sortValue()
	{
		return NumberUtils.encodeFloat7bit(this.value);
	}
	
	public void setValue(float value)
	{
		this.value = value;
	}
	
	@Override
	public void setBinary(BytesRef data)
	{
		this.value = NumberUtils.decodeFloat(data);
	}
	
	@Override
	public void setNumeric(long bits)
	{
		// The int cast keeps only the low 32 bits of the long before they are turned into a float;
		// any higher bits are dropped.
		this.value = NumberUtils.bitsToFloat((int)bits); 
	}
	
	public float floatValue()
	{
		return this.value;
	}
	
	@Override
	public Number numericValue()
	{ 
		return Float.valueOf(this.value);
	}
	
	@Override
	public void collect(FieldCollector sink, int sinkId) throws IOException
	{
		sink.addFloat(sinkId, this.value);
	}	
	
}
