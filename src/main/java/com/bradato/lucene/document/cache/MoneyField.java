/*
 * Holds a monetary amount as a long. Decoding, numeric bits and the sort string work the same way
 * as for a long field. The value is emitted through the collector's addMoney, though, so the sink
 * receives it as money rather than as a plain long.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * A cached value for a MoneyField.
 */
public final class MoneyField extends CacheField
{
	private long value;
	
	public MoneyField(String name)
	{
		super(name);
	}
	
	public MoneyField(String name, long value)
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
		return this.value;
	}
	
	@Override
	public void collect(FieldCollector sink, int sinkId) throws IOException
	{
		sink.addMoney(sinkId, this.value);
	}	
	
}
