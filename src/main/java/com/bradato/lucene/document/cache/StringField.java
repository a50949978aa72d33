/*
 * Holds a text field's value as UTF-8 bytes in a BytesRef. It can be built from a CharSequence, a
 * byte array or a BytesRef. stringValue and sortValue decode the bytes to a String, and collect
 * hands the raw bytes to addString. Numeric bits are not supported for text.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * A cached value for a StringField.
 */
public final class StringField extends CacheField
{
	private BytesRef text;
	
	public StringField(String name)
	{
		super(name);
	}
	
	public StringField(String name, CharSequence text)
	{
		this(name, new BytesRef(text));
	}
	
	public StringField(String name, byte[] text)
	{
		this(name, new BytesRef(text));
	}
	
	public StringField(String name, BytesRef text)
	{
		super(name);
		// The given BytesRef is kept itself rather than copied, so later changes to its bytes show
		// up in this field.
		this.text = text;
	}
	
	@Override
	public void setBinary(BytesRef value)
	{
		this.text = value;
	}
	
	@Override
	public void setNumeric(long bits)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String stringValue()
	{
		// A missing value gives null here, while sortValue gives an empty string for the same
		// case.
		return (this.text != null) ? this.text.utf8ToString() : null;
	}
	
	@Override
	public String sortValue()
	{
		// With no text the sort string is "", so a missing value sorts as an empty string.
		return (this.text != null) ? this.text.utf8ToString() : "";
	}
	
	@Override
	public void collect(FieldCollector sink, int sinkId) throws IOException
	{
		sink.addString(sinkId, this.text);
	}	
	
	@Override
	public String toString()
	{
		return "StringField(" + name() + ":" + stringValue() + ")";
	}
	
}
