/*
 * Fans fields out to several receivers. For each field name it chains the collectors of every
 * destination once and caches that chain, so later fields with the same name reuse it.
 */
package com.bradato.lucene.session;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldCollectorChain;
import com.bradato.lucene.document.FieldReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends every field to all connected receivers by chaining
 * their collectors for each field name.
 */
final class BroadcastFieldWriter implements FieldReceiver {

    private final FieldReceiver[] dest;
    private final Map<String, FieldCollector> collectors = new HashMap<>();

    public BroadcastFieldWriter(final SessionFieldWriter[] writers) {
    	dest = new FieldReceiver[writers.length];
    	for (int i=0; i<writers.length; i++) {
    		dest[i] = writers[i];
    	}
    }
    
    public void connect(final FieldReceiver receiver, int port) {
    	// Replacing a destination does not rebuild chains already cached, so connect must happen
    	// before those field names are requested.
    	dest[port] = receiver;
    }
	
	@Override
    public FieldCollector getCollector (final String name) {
		FieldCollector c = collectors.get(name);
		if (c==null) {
			for (FieldReceiver r : dest) {
				c = FieldCollectorChain.valueOf(c, r.getCollector(name));
			}
			collectors.put(name, c);
		}
		return c;
    }

}
