/*
 * A leaf trigger that ties a field name to a Span and answers match and collect by handing the
 * MemoryIndexReader straight to that span. Equality needs both the field name and the span to be
 * equal, while hashCode uses only the span, so equal triggers still share a hash. The externalized
 * form is the field name as modified UTF-8 followed by the span as an object, and readExternal
 * reads them back in that same order.
 */
package com.bradato.lucene.search.trigger;

import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.lucene.search.spans.OffsetCollector;
import com.bradato.lucene.search.spans.Span;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class SpanTrigger extends LeafTrigger {

	private String fieldName;
	private Span span;

	/**
	 * Used for deserialization; both fields stay null until readExternal fills them.
	 */
	public SpanTrigger() {
	}
	
	public SpanTrigger(String fieldName, Span phrase) {
		this.fieldName = fieldName;
		this.span = phrase;
	}
	
	@Override
	public String getFieldName() {
		return fieldName;
	}
	
	@Override
	public boolean match(MemoryIndexReader reader) throws IOException {
		return span.match(reader);
	}

	@Override
	public void collect(MemoryIndexReader reader, OffsetCollector collector) throws IOException {
		span.collect(reader, collector);
	}

	@Override
	public int hashCode() {
		return span.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof SpanTrigger) {
			SpanTrigger o = (SpanTrigger)other;
			return fieldName.equals(o.fieldName) && span.equals(o.span);
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(fieldName).append(':').append(span);
		return buffer.toString();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.fieldName = in.readUTF();
		this.span = (Span)in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fieldName);
		out.writeObject(span);
	}
}
