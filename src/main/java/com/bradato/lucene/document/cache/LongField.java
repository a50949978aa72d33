/*
 * Holds one long value of a cached document field. Numeric bits are taken as the value unchanged,
 * and binary data is decoded with NumberUtils.decodeLong. The value is emitted through addLong and
 * sorted by the NumberUtils.encodeLong7bit string.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public final class LongField extends CacheField
{
	private long value;
	
	public LongField(String name)
	{
		super(name);
	}
	
	public LongField(String name, long value)
	{
		super(name);
		this.value = value;
	}
	
	@Override
	public String sortValue()
	{
		return NumberUtils.encodeLong7bit(this.value);
	}
	
	public void setValue(long value)
	{
		this.value = value;
	}
	
	@Override
	public void setBinary(BytesRef data)
	{
		this.value = NumberUtils.decodeLong(data);
	}
	
	@Override
	public void setNumeric(long bits)
	{
		this.value = bits;
	}
	
	public long longValue()
	{
		return this.value;
	}
	
	@Override
	public Number numericValue()
	{
		// The primitive is autoboxed to a Long.
		return this.value;
	}
	
	@Override
	public void collect(FieldCollector sink, int sinkId) throws IOException
	{
		sink.addLong(sinkId, this.value);
	}	
	
}
