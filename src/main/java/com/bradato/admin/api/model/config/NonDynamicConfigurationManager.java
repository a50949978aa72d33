/*
 * Implements the configuration manager for a single node: the configuration is held in memory,
 * load is rejected and save does nothing. Locks are in-process ReentrantLocks cached by path, and
 * the configuration lock is one of them. Global maps, variables and elections each share one
 * object per name, and election values are persisted as files under the data directory's globals
 * folder, while memberships live only in memory. Listeners are kept in singly linked LinkNode
 * chains guarded by the owning object's monitor.
 */
package com.bradato.admin.api.model.config;

import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.Bradato;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.CoordinatedCommandQueue;
import com.bradato.app.config.LocalCommandQueue;
import com.bradato.global.GlobalStateClient;
import com.bradato.platform.util.BreakableLock;
import com.bradato.platform.util.BreakableLockListener;
import com.bradato.platform.util.BreakableReadWriteLock;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.global.GlobalMap;
import com.bradato.sdk.server.global.GlobalMapListener;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.support.GenericApplicationContext;

public class NonDynamicConfigurationManager implements ConfigurationManager {
	public static final String CONFIGURATION_LOCK_PATH = "***__CONFIGURATION_LOCK";
	/**
	 * Obtained from createLock in the constructor, so a later createLock with
	 * CONFIGURATION_LOCK_PATH returns this same lock.
	 */
	private volatile Lock configurationLock = null;

	protected Configuration cfg;
	protected Configuration baseConfiguration;
	private final HashMap<String, BreakableLock> lockMap = new HashMap<>();
	private final Map<String, Election> elections = new HashMap<>();
	private final Map<String, Variable> variables = new HashMap<>();
	private final Map<String, Membership> memberships = new HashMap<>();
    private final Map<String, SingleNodeGlobalMap> globalMaps = new HashMap<>();
	/**
	 * Folder under the data directory that holds global map, variable and election files.
	 */
	private final File globals;

	public NonDynamicConfigurationManager(Configuration cfg) {
		this.cfg = cfg;
		// A null configuration, as LocalFileSystemConfigurationManager passes, leaves both fields
		// null.
		this.baseConfiguration = cfg == null ? null : cfg.clone();
		this.globals = new File(Bradato.getInstance().getDataDirectory(), "globals");
		configurationLock = createLock(CONFIGURATION_LOCK_PATH, null); // a local lock, not a distributed one
    }

	public void load(URI... locations) throws BradatoException {
		// The configuration here is fixed at construction; LocalFileSystemConfigurationManager
		// overrides this to support loading.
		throw new IllegalStateException("Dynamic change requested on a non dynamic configuration manager");
	}

	@Override
	public void save(Collection<ConfigurationChangeSet<?>> diffs) throws BradatoException {
		// do nothing
	}

    @Override
    public Configuration getConfiguration() {
        return cfg;
    }

    @Override
    public Configuration getBaseConfiguration() {
        return baseConfiguration;
    }
	
	@Override
	public synchronized void shutdown() {
		if (rootCtx != null) {
			rootCtx.close();
			rootCtx = null;
		}
	}
	
    @Override
    public CoordinatedCommandQueue getCommandQueue() {
        // Each call builds a new LocalCommandQueue, so queues are not shared between callers.
        return new LocalCommandQueue();
    }

	/**
	 * Checking and inserting under the map's monitor gives concurrent callers the same instance
	 * for a name.
	 */
	private SingleNodeGlobalMap initMap(Map<String, SingleNodeGlobalMap> maps, File root, String name) {
	    synchronized (maps) {
	        SingleNodeGlobalMap existing = maps.get(name);
	        if (existing == null) {
	            existing = new SingleNodeGlobalMap(root, name);
	            maps.put(name, existing);
	        }
	        return existing;
	    }
	}
	
    @Override
    public GlobalMap createGlobalMap(String name) throws BradatoException {
        return initMap(globalMaps, globals, name);
    }
    
    @Override
    public Closeable addGlobalMapListener(String name, GlobalMapListener listener) throws BradatoException {
        SingleNodeGlobalMap map = initMap(globalMaps, globals, name);
        // The listener is attached to the same per-name instance that createGlobalMap returns.
        return map.listen(listener);
    }
	
	@Override
	public long getLastUpdate() throws BradatoException {
		return 0;
	}

	@Override
	public synchronized BreakableLock createLock(String path, BreakableLockListener listener) {
		BreakableLock l = lockMap.get(path);
		if (l == null) {
			l = new LocalBreakableLock();
			lockMap.put(path, l);
		}
		return l;
	}

	public BreakableReadWriteLock createReadWriteLock(String name, BreakableLockListener listener) throws BradatoException {
		// Creates a new instance on every call, unlike createLock.
		return new BreakableReadWriteLockImpl(name, "local", this, listener);
	}

	@Override
	public GlobalVariable createGlobalVariable(String name) throws BradatoException {
		// All global variables share the variables map and the globals folder; the last argument
		// is false here and true for ephemeral variables.
		return new SingleNodeGlobalVariable(globals, variables, name, false);
	}

	public GlobalVariable createEphemeralGlobalVariable(String name) throws BradatoException {
		return new SingleNodeGlobalVariable(globals, variables, name, true);
	}

	@Override
	public GlobalMembership createGlobalMembership() throws BradatoException {
		return new SingleNodeGlobalMembership(memberships);
	}

	@Override
	public MasterEngineElection createMasterElection(String electionName) throws BradatoException {
		// Keeps one Election per name, backed by the file election-<name> under globals. Every
		// call wraps that same Election in a new SingleNodeMasterEngineElection, so all callers
		// using a name share its state.
		synchronized(elections) {
			Election existing = elections.get(electionName);
			if (existing == null) {
				existing = new Election(new File(globals, "election-" + electionName));
				elections.put(electionName, existing);
			}
			return new SingleNodeMasterEngineElection(existing);
		}
	}
	
	/**
	 * Created lazily once and cleared by shutdown, so a later getRootContext builds a new context;
	 * both methods synchronize on this manager.
	 */
	private GenericApplicationContext rootCtx = null;

	@Override
	public synchronized GenericApplicationContext getRootContext(Map<String, Object> beans) {
		
		if (rootCtx == null) {
			rootCtx = ConfigurationManagerUtils.createRootContext(this, beans);
		}
		
		return rootCtx;
	}


	@Override
	public String toString() {
		return "single-node";
	}

	/**
	 * Returns null for a null path or when the file cannot be read, for example because it does
	 * not exist yet.
	 */
	private final static String readVariable(File path) {
		if (path != null) {
			try {
				return FileUtils.readFileAsText(path);
			} catch (IOException e) {
				// ignore
			}
		}
		return null;
	}

	/**
	 * Falls back to defaultValue when the file is missing or its text is not a long: "42" gives
	 * 42, while "abc" gives defaultValue.
	 */
	private final static long readLongVariable(File path, long defaultValue) {
		String value = readVariable(path);
		try {
			return value != null ? Long.parseLong(value) : defaultValue;
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * A null value clears the variable by deleting its file, and a failed delete only counts as an
	 * error if the file still exists. Any other value creates the parent folder and overwrites the
	 * file. Write failures are logged as warnings and not thrown, so the caller's in-memory value
	 * still changes.
	 */
	private final static void saveVariable(File path, String value) {
		if (path != null) {
			try {
				if (value == null) {
					if (!path.delete()) {
						if (path.exists()) {
							throw new IOException("Failed to clear variable: " + path);
						}
					}
				} else {
					FileUtils.createDirectory(path.getParentFile());
					FileUtils.writeFile(path, value);
				}
			} catch (IOException e) {
				BradatoLogger.getLogger(NonDynamicConfigurationManager.class).warn(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to persist election value");
			}
		}
	}

	/**
	 * Adds a locked flag and a chain of SingleNodeMasterEngineElection entries to the persisted
	 * value.
	 */
	protected static final class Election extends Variable {
		protected boolean locked = false;
		protected LinkNode<SingleNodeMasterEngineElection> pool = null;

		public Election(File path) {
			super(path);
		}
	}

	protected static class Variable {
		private final File path;
		protected String value;
		protected LinkNode<VariableListener> listeners = null;

		public Variable(File path) {
			this.path = path;
			// Reading the file at construction restores a value persisted earlier, or null if
			// there is none.
			this.value = readVariable(path);
		}

		/**
		 * Copies the chain under the lock so setValue can call listeners without holding it, and a
		 * listener that removes itself does not disturb the iteration.
		 */
		private final synchronized List<VariableListener> getListeners() {
			List<VariableListener> result = new ArrayList<>();
			for (LinkNode<VariableListener> l = listeners; l != null; l = l.next) {
				result.add(l.key);
			}
			return result;
		}

		/**
		 * Not synchronized: the field is updated first, then the file, then each listener in a
		 * snapshot, in that order.
		 */
		public void setValue(String newValue) {
			value = newValue;
			saveVariable(path, newValue);
			for (VariableListener l : getListeners()) {
				l.changed(newValue);
			}
		}

		public synchronized void remove(LinkNode<VariableListener> val) {
			// Removes from this variable's listeners every key in the chain that starts at val.
			for (LinkNode<VariableListener> l = val; l != null; l = l.next) {
				listeners = listeners.remove(l.key);
			}
		}
		
		public synchronized void remove(VariableListener listener) {
			if (listeners != null) {
				listeners = listeners.remove(listener);
			}
		}
	}


	protected static class Membership {
		protected LinkNode<String> names = null;
		protected LinkNode<MembershipListener> listeners = null;

		public synchronized void add(String name) {
			// New names are prepended with no duplicate check, so getMembers lists the newest
			// first and a name added twice appears twice.
			names = new LinkNode<>(name, names);
			for (LinkNode<MembershipListener> l = listeners; l != null; l = l.next) {
				l.key.added(name);
			}
		}

		public synchronized void remove(String name) {
			// Listeners are told only if the name was present, and LinkNode.remove drops only its
			// first occurrence.
			if (contains(names, name)) {
				names = names.remove(name);
				for (LinkNode<MembershipListener> l = listeners; l != null; l = l.next) {
					l.key.removed(name);
				}
			}
		}
		
		public synchronized void remove(MembershipListener listener) {
			if (listeners != null) {
				listeners = listeners.remove(listener);
			}
		}
		
		/**
		 * Removes this membership's listeners from other first, then its names, so each removal of
		 * a name that other holds notifies only other's remaining listeners.
		 */
		public synchronized void removeAll(Membership other) {
			for (LinkNode<MembershipListener> i = listeners; i != null; i = i.next) {
				other.remove(i.key);
			}
			
			for (LinkNode<String> i = names; i!= null; i = i.next) {
				other.remove(i.key);				
			}
		}
		
		public synchronized List<String> getMembers() {
			final List<String> list = new ArrayList<>();
			for (LinkNode<String> l = names; l != null; l = l.next) {
				list.add(l.key);
			}
			return list;
		}
	}

	protected final static class LinkNode<T> {
		protected final T key;
		protected LinkNode<T> next;

		public LinkNode(T key, LinkNode<T> next) {
			this.key = key;
			this.next = next;
		}
		
		/**
		 * Returns the new head of the chain after dropping the first node whose key matches by
		 * identity or equals. For a->b->c, remove(b) sets a.next to c and returns a, while
		 * remove(a) returns b.
		 */
		public LinkNode<T> remove(T value) {
			if (key == value ||  key.equals(value)) {
				return next;
			}
			if (next != null) {
				next = next.remove(value);
			}
			return this;
		}
	}
	
	/**
	 * Recursive test by identity or equals; an empty chain gives false.
	 */
	private static <T> boolean contains(LinkNode<T> node, T key) {
		if (node != null) {
			return node.key == key || node.key.equals(key) || contains(node.next, key);
		}
		return false;
	}

	/**
	 * A plain reentrant lock: the holding thread may lock it again and must unlock it as many
	 * times.
	 */
	private final static class LocalBreakableLock extends ReentrantLock implements BreakableLock {
	}

	public void lockConfiguration() {
		configurationLock.lock();
	}

	@Override
	public void lockConfiguration(long timeout, TimeUnit units) {
		try {
			// A timeout and an interrupt both end in the same BradatoRuntimeException.
			if (!configurationLock.tryLock(timeout, units)) {
				throw new BradatoRuntimeException(PlatformError.UNHANDLED_EXCEPTION, "Could not obtain project lock within %s %s.", timeout, units);
			}
		} catch (InterruptedException e) {
			throw new BradatoRuntimeException(PlatformError.UNHANDLED_EXCEPTION, "Could not obtain project lock within %s %s.", timeout, units);
		}
	}

	@Override
	public void unlockConfiguration() {
		configurationLock.unlock();
	}

	@Override
	public GlobalStateClient getGlobalStateClient() {
		return null;
	}

	@Override
	public void setConfigurationBreakableLockListener(BreakableLockListener listener) {
		// does nothing in non-distributed environment
	}

	@Override
	public URI getDynamicConfigurationURI() throws BradatoException {
		return null;
	}
	

	
}
