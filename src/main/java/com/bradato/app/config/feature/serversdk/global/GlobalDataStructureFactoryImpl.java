/*
 * Adapts the configuration manager's global structures to the server SDK interfaces. Sets are
 * wrapped so that their listener callbacks are forwarded directly, on whatever thread the manager
 * uses. Variables and memberships are wrapped in objects that deliver callbacks on a worker thread
 * of their own. Maps and locks come back as the manager returns them. The manager is injected
 * optionally through setConfigurationManager, which must run before any create call.
 */
package com.bradato.app.config.feature.serversdk.global;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.global.BreakableLockListener;
import com.bradato.sdk.server.global.GlobalDataStructureFactory;
import com.bradato.sdk.server.global.GlobalLock;
import com.bradato.sdk.server.global.GlobalMap;
import com.bradato.sdk.server.global.GlobalMapListener;
import com.bradato.sdk.server.global.GlobalMembership;
import com.bradato.sdk.server.global.GlobalSet;
import com.bradato.sdk.server.global.GlobalVariable;
import com.bradato.sdk.server.global.MembershipListener;

import java.io.Closeable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Class GlobalDataStructureFactoryImpl.
 */
public class GlobalDataStructureFactoryImpl implements GlobalDataStructureFactory {

	/**
	 * Stays null when no manager bean is available, since injection is optional.
	 */
	private ConfigurationManager mgr;
	
	@Override
	public GlobalSet createGlobalSet(String name, final MembershipListener listener) throws BradatoException {
		return new GlobalSetWrapper(com.bradato.admin.api.model.config.GlobalSet.create(
					mgr,
					name,
					new com.bradato.admin.api.model.config.MembershipListener() {
						
						@Override
						public void removed(String name) {
							listener.removed(name);
							
						}
						
						@Override
						public void added(String name) {
							listener.added(name);	
						}
					}));
	}

	@Override
	public GlobalVariable createGlobalVariable(String name) throws BradatoException {
		return new NonBlockingGlobalVariable(name, mgr.createGlobalVariable(name));
	}

	@Override
	public GlobalMembership createGlobalMembership(String name) throws BradatoException {
		// The name is not passed to the manager; the wrapper keeps it as the group for its add,
		// remove, list and listen calls.
		return new NonBlockingGlobalMembership(name, mgr.createGlobalMembership());
	}

	@Override
	public GlobalLock createGlobalLock(String name, final BreakableLockListener lockListener) throws BradatoException {
		// The cast requires the returned lock object to implement the SDK GlobalLock interface.
		return (GlobalLock) mgr.createLock(name, new com.bradato.platform.util.BreakableLockListener() {
			@Override
			public void lockBroken() {
				lockListener.lockBroken();
			}			
		});
	}

	@Override
	public GlobalMap createGlobalMap(String name) throws BradatoException {
		return mgr.createGlobalMap(name);
	}

	@Override
	public Closeable addGlobalMapListener(String name, GlobalMapListener listener) throws BradatoException {
		
		// With no manager this returns null instead of a Closeable, so callers must check for null
		// before closing it.
		if (mgr != null) {
			return mgr.addGlobalMapListener(name, listener);
		} else {
			return null;
		}
	}
	
	@Autowired(required=false)
	public void setConfigurationManager(ConfigurationManager mgr) {
		this.mgr = mgr;
	}

}
