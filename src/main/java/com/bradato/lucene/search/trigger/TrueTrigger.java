/*
 * A stateless trigger that matches any bit set and compiles to itself. One shared instance is
 * handed out, externalization writes and reads nothing, and readResolve replaces any deserialized
 * copy with that instance.
 */
package com.bradato.lucene.search.trigger;

import com.bradato.platform.trigger.TriggerDictionaryBuilder;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

import org.apache.lucene.util.FixedBitSet;

public final class TrueTrigger extends QueryTrigger {
	
	private static final TrueTrigger INSTANCE = new TrueTrigger();
	
	@Override
	public QueryTrigger compile(TriggerDictionaryBuilder builder) {
		return this;
	}
	
	@Override
	public boolean match(FixedBitSet bits) {
		return true;
	}

	@Override
	public String toString() {
		return "TRUE()";
	}
	
	public static TrueTrigger getInstance() {
		return INSTANCE;
	}

	@Override
	public void readExternal(ObjectInput in) {
	}

	@Override
	public void writeExternal(ObjectOutput out) {
	}

	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
}
