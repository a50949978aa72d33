/*
 * Holds one double value of a cached document field. The value can be set directly, decoded from
 * stored binary data with NumberUtils.decodeDouble, or rebuilt from raw numeric bits with
 * NumberUtils.bitsToDouble. It is sent to a FieldCollector through addDouble, and its sort string
 * comes from NumberUtils.encodeDouble7bit.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * A cached value for a DoubleField.
 */
public final class DoubleField extends CacheField
{
	private double value;
	
	/**
	 * The value stays 0.0 until setValue, setBinary or setNumeric fills it.
	 */
	public DoubleField(String name)
	{
		super(name);
	}
	
	public DoubleField(String name, double value)
	{
		super(name);
		this.value = value;
	}
	
	@Override
	public String sortValue()
	{
		return NumberUtils.encodeDouble7bit(value);
	}
	
	public void setValue(double value)
	{
		this.value = value;
	}
	
	@Override
	public void setBinary(BytesRef data)
	{
		this.value = NumberUtils.decodeDouble(data);
	}
	
	@Override
	public void setNumeric(long bits)
	{
		this.value = NumberUtils.bitsToDouble(bits); 
	}
	
	public double doubleValue()
	{
		return this.value;
	}
	
	@Override
	public Number numericValue()
	{ 
		return Double.valueOf(this.value);
	}
	
	@Override
	public void collect(FieldCollector sink, int sinkId) throws IOException
	{
		sink.addDouble(sinkId, this.value);
	}	
	
}
