/*
 * Keeps up to getLoadFactor() writer engines running in this process, each holding the write lock
 * of a different partition of the index. A child cache of the lock nodes, whose names are
 * partition ids, fills the locks array. The array records which partitions any holder has locked,
 * and acquire() sets an entry as soon as it wins a lock. rebalance() adds writers on free
 * partitions until the load factor is met or none is left, then trims any extra. A lock node that
 * disappears triggers another rebalance, so waiting processes take over released partitions. The
 * locked flag and its two wait methods let callers block until this process is or is not short of
 * locks.
 */
package com.bradato.platform.engine.process;

import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.IndexProcessError;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.zookeeper.KeeperException;

public class IndexWriterService extends IndexService {
	/**
	 * True when rebalance() last ended with fewer writers than the load factor, meaning it is
	 * still waiting for locks.
	 */
	private boolean locked = false;
	/**
	 * Only indexes 0 to size-1 are filled; the length equals the partition count.
	 */
	private final Writer[] engines;
	/**
	 * Indexed by partition id; true while a lock node for that partition exists, whoever holds it.
	 */
	private final boolean[] locks;
	
	private int size = 0;
	private final LockListener lockListener = new LockListener();
	private PathChildrenCache lockCache;
	
	public IndexWriterService(IndexFeature index) {
		this(index, 0);
	}
	
	public IndexWriterService(IndexFeature index, int yourkitPort) {
		super(index, yourkitPort);
		this.engines = new Writer[index.getPartitionSet().getSize()];
		this.locks = new boolean[engines.length];
	}
	
	public synchronized int getPartitionId() {
		// Reports only the first writer's partition, or -1 when no writer is running.
		return (engines[0] != null) ? engines[0].partitionId : -1;
	}
	
	public synchronized BradatoEngine getEngine() {
		return (engines[0] != null) ? engines[0].engine : null;
	}
	
	public synchronized BradatoEngine getEngine(int partId) {
		for(int i = 0; i < size; i++) {
			if(engines[i].partitionId == partId) {
				return engines[i].engine;
			}
		}
		return null;
	}
	
	public String getLockUri() throws Exception {
		int partId = getPartitionId();
		if(partId != -1) {
			// Reads the lock node of this process's first partition and returns the engine URI
			// stored in it. A missing node gives null.
			CuratorFramework client = EngineDef.writerLockCurator(index.getName());
			try {
				byte[] data = client.getData().forPath("/" + partId);
				EngineDef other = EngineDef.valueOf(data);
				return (other != null) ? other.getEngineUri().toString() : null;
			} catch(KeeperException.NoNodeException nn) {
				return null;
			}
			
		} else {
			return null;
		}
	}
	
	protected synchronized void start() throws BradatoException {
		try {
			// Clears marks left from an earlier run before the initial cache load sets them again.
			Arrays.fill(locks, false);
			lockCache = EngineDef.lockListener(index.getName());
			lockCache.getListenable().addListener(lockListener);
			// BUILD_INITIAL_CACHE loads the existing children before returning, so the loop below
			// sees every lock already held.
			lockCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
			
			for(ChildData data : lockCache.getCurrentData()) {
				int partitionId = partitionId(data.getPath());
				if(partitionId != -1) {
					lockAdded(partitionId);
				}
			}
		} catch(Exception e) {
			throw new BradatoException(IndexEngineError.LOCK_ERROR, e, "Failed to initialize lock listener");
		}
	}
	
	protected synchronized void rebalance() throws BradatoException {		
		// Each pass creates one writer and tries to lock a free partition. The shutdown check
		// keeps a late listener-triggered rebalance from starting engines during teardown.
		while(size < getLoadFactor() && !shutdown) {
			// add new engines
			Writer writer = new Writer();
			try {
				BradatoEngine engine = index.getEngines().createWriter(null, Integer.MIN_VALUE);
				writer.engine = engine;
				EngineDef engineInfo = engine.getEngineDef();
				server.configure(engineInfo);
				log.info("Acquiring write lock for index...");
				try {
					writer.lock = this.acquire(engineInfo);
				} catch(Throwable e) {
					throw new BradatoException(IndexEngineError.LOCK_ERROR, e, "Failed to acquire write lock for index");
				}
				if(writer.lock != null) {
					writer.engine = engine;
					writer.partitionId = engine.getIndexPartition();
					log.info("Acquired write lock for partition %d", writer.partitionId);
					this.startEngine(engine);
					engines[size] = writer;
					size++;
					// Clearing the local hands ownership to the engines array, so the finally does
					// not close a writer that is now running.
					writer = null;
					
				} else {
					// No partition was free. The finally releases this unstarted writer, and the
					// loop stops until a lock-removal event calls rebalance() again.
					break;
				}
			} finally {
				if(writer != null) {
					writer.close();
				}
			}
		}
		
		// For example, with a load factor of 3 and only 2 partitions won, waiting is 1: one line
		// is logged and locked becomes true.
		int waiting = getLoadFactor() - size;
		if(waiting == 1) {
			log.info("Waiting for write lock to be available...");
		} else if(waiting > 1) {
			log.info("Waiting for %d write locks to be available...", waiting);
		}
		locked = waiting > 0;
		// Wakes waitForLocked()/waitForUnlocked() callers to recheck the flag.
		notifyAll();
		// Trims writers when the load factor has dropped; this does nothing when size is already
		// at or below it.
		stop(getLoadFactor());
	}
	
	public synchronized void stop() {
		try {
			// The lock listener is detached before stop(0) releases this process's own locks.
			if(lockCache != null) {
				lockCache.close();
				lockCache = null;
			}
		} catch(IOException e) {
			log.error(IndexProcessError.SHUTDOWN_ERROR, e, "Failed to stop lock listener");
			
		} finally {
			stop(0);
		}
	}
	
	private synchronized void stop(int loadFactor) {
		// Removes from the end, newest first. For example, with size 3 and a load factor of 1,
		// engines[2] and then engines[1] are closed.
		while(size > loadFactor) {
			//remove old engines
			engines[size-1].close();
			engines[size-1] = null;
			size--;
		}
	}

	private class Writer implements Closeable {
		private BradatoEngine engine;
		private Closeable lock;
		private int partitionId = -1;
		
		public void close() {
			try {
				if(engine != null) {
					// A failure here marks the process failed, but the finally still releases the
					// lock so the partition is not left held.
					stopEngine(engine);
					engine = null;
				}
			} catch(Throwable e) {
				log.error(IndexProcessError.SHUTDOWN_ERROR, e, "Failed to stop engine for partition %d", partitionId);
				fail();
				
			} finally {
				releaseLock();
			}
		}
		
		private void releaseLock() {
			if(lock != null) {
				try {
					log.info("Releasing write lock for partition %d", partitionId);
					lock.close();
					lock = null;
				} catch(Throwable e) {
					log.error(IndexProcessError.SHUTDOWN_ERROR, e, "Failed to release write lock for partition %d", partitionId);
				}
			}
		}
	}
	
	public synchronized void waitForLocked() throws InterruptedException {
		// Waits without a timeout and relies on notifyAll() from rebalance() or shutdown(). It
		// also returns once a failure sets a non-zero exit code.
		while(!locked && getExitCode() == 0) {
			this.wait();
		}
	}
	
	public synchronized void waitForUnlocked() throws InterruptedException {
		while(locked && getExitCode() == 0) {
			this.wait();
		}
	}
	
	private int partitionId(String path) {
		int pos = path.lastIndexOf('/');
		if(pos != -1) {
			// Parses the last path segment. For example, "/3" with 4 partitions gives 3, while
			// "/7" falls through to the warning and -1. A non-numeric segment throws
			// NumberFormatException.
			int partId = Integer.parseInt(path.substring(pos+1));
			if(partId > -1 && partId < engines.length) {
				return partId;
			}
		}
		log.warn(IndexEngineError.LOCK_ERROR, "Failed to parse partitionId from path [%s]", path);
		return -1;
	}

	public synchronized Closeable acquire(EngineDef engine) {
		// Tries partitions in ascending order, skipping any marked locked. A
		// LockObtainFailedException moves on to the next partition, and null is returned if none
		// can be locked.
		for(int partitionId = 0; partitionId < locks.length; partitionId++) {
			if(!locks[partitionId]) {
				// The partition and a name built from the process uuid and partition id are set on
				// the definition before writerLock() is called.
				engine.setPartition(partitionId);
				engine.setName(engine.getMode().engineName(uuid, partitionId));
				try {
					Closeable lock = engine.writerLock();
					if(lock != null) {
						// Marked locally at once, so the next pass of rebalance() skips this
						// partition even before the cache reports the new node.
						lockAdded(partitionId);
						return lock;
					}
				} catch(LockObtainFailedException e) {
					log.warn(IndexEngineError.LOCK_ERROR, e, "Failed to acquire lock for partition %d", partitionId);
				}
			}
		}
		return null;
	}
	
	protected synchronized void lockAdded(int partitionId) {
		locks[partitionId] = true;
	}
	
	protected synchronized void lockRemoved(int partitionId) {
		locks[partitionId] = false;
		// A freed partition may let this process reach its load factor, so a rebalance is
		// attempted. tryRebalance() turns any failure into fail() because listener callbacks
		// cannot throw.
		this.tryRebalance();
	}
	
	private class LockListener implements PathChildrenCacheListener {
		public synchronized void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
			// connection state events carry no child data
			if(event.getData() == null) {
				return;
			}
			int partitionId = partitionId(event.getData().getPath());
			if(partitionId != -1) {
				switch(event.getType()) {
				case CHILD_ADDED:
					lockAdded(partitionId);
					break;
					
				case CHILD_REMOVED:
					lockRemoved(partitionId);
					break;
					
				// An updated node still means the partition is held, so it is treated the same as
				// an added one.
				case CHILD_UPDATED:
					lockAdded(partitionId);
					break;
				}
			}
		}
	}
}
