/*
 * Exposes a configuration-model global set through the SDK GlobalSet interface by passing each
 * call straight to the wrapped set, with no state or checks of its own; results and exceptions
 * come back unchanged, and close releases the wrapped set.
 */
package com.bradato.app.config.feature.serversdk.global;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.global.GlobalSet;

import java.io.IOException;
import java.util.Iterator;

/**
 * The Class GlobalSetWrapper.
 */
public class GlobalSetWrapper implements GlobalSet {
	private final com.bradato.admin.api.model.config.GlobalSet set;
	
	/**
	 * Instantiates a new global set wrapper.
	 *
	 * @param set the set
	 */
	public  GlobalSetWrapper(com.bradato.admin.api.model.config.GlobalSet set) {
		this.set = set;
	}

	@Override
	public void close() throws IOException {
		set.close();
	}

	@Override
	public Iterator<String> iterator() {
		return set.iterator();
	}

	@Override
	public boolean add(String val) throws BradatoException {
		return set.add(val);
	}

	@Override
	public boolean remove(String val) throws BradatoException {
		return set.remove(val);
	}

	@Override
	public boolean contains(String val) throws BradatoException {
		return set.contains(val);
	}
	
}
