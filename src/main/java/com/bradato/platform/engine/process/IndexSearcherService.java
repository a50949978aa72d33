/*
 * Keeps this searcher process holding one numbered ZooKeeper lock node, called a slot, and starts
 * read-only engines for the partitions that slot is assigned. Slot ids are laid out row by row, as
 * slot = row * partitionCount + partition, and a load factor limits which partition columns may be
 * occupied. Changes to the lock children, ZooKeeper reconnects and updates to the registry of
 * running searcher engines each queue a Rebalance task on a single-thread executor. rebalance()
 * reads the slots, claims, reclaims or moves this searcher's node, then starts or stops engines to
 * match. The object monitor guards searcherId and engines, and notifyAll after slot or engine
 * changes wakes threads blocked in the waitFor methods.
 */
package com.bradato.platform.engine.process;

import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineMode;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.KeeperException.NodeExistsException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class IndexSearcherService extends IndexService implements ThreadFactory {
	/**
	 * Shared result for parseSlots when there are no children, so an empty listing allocates
	 * nothing.
	 */
	private static final boolean[] EMPTY_SLOTS = new boolean[0];
	/**
	 * Lock node payload; a node belongs to this searcher only if its data equals these bytes,
	 * which is how hasLock and getVersion tell its own nodes from others'.
	 */
	private final byte[] uuidBytes;
	private final CuratorFramework curator;
	private Watcher childrenWatcher;
	private ConnectionListener connectionListener;
	private PathChildrenCache searcherCache;
	private final int partitionCount;
	/**
	 * Slot held by this searcher, or -1 when none; volatile so getters can read it without the
	 * monitor, while writes happen inside synchronized methods.
	 */
	private volatile int searcherId = -1;
	private final SearcherSlots slots;
	/**
	 * Per partition, whether the last SearcherSlots selection assigned it to this searcher.
	 */
	private final boolean[] selected;
	/**
	 * Engine per partition index, null where none is running; getEngineCount counts the non-null
	 * entries.
	 */
	private final BradatoEngine[] engines;
	/**
	 * Registry of engine definitions seen by the searcher cache, keyed by engine name;
	 * loadFactorChanged consults it before handing a partition off.
	 */
	private final SearcherListener searchers = new SearcherListener();
	private ExecutorService executor;
	
	public IndexSearcherService(IndexFeature index) {
		this(index, 0);
	}
	
	public IndexSearcherService(IndexFeature index, int yourkitPort) {
		super(index, yourkitPort);
		partitionCount = index.getNumberOfPartitions();
		curator = EngineDef.searcherLockCurator(index.getName());
		uuidBytes = uuid.getBytes(StandardCharsets.UTF_8);
		slots = new SearcherSlots(partitionCount);
		selected = new boolean[partitionCount];
		engines = new BradatoEngine[partitionCount];
	}

	/**
	 * Returns the internal array itself, so callers see later starts and stops rather than a
	 * snapshot.
	 */
	public BradatoEngine[] getEngines() {
		return engines;
	}

	public int getEngineCount() {
		int count = 0;
		for (BradatoEngine engine : engines) {
			if (engine != null) count++;
		}
		return count;
	}

	/**
	 * Engine for the partition of this searcher's own slot; null when no slot is held or that
	 * partition has no running engine.
	 */
	public BradatoEngine getEngine() {
		int partId = getPartitionId();
		return partId != -1 ? engines[partId] : null;
	}

	public int getSlotId() {
		return searcherId;
	}

	/**
	 * Column of the slot grid; with 4 partitions, slot 9 is partition 9 % 4 = 1.
	 */
	public int getPartitionId() {
		int slotId = getSlotId();
		return slotId != -1 ? slotId % partitionCount : -1;
	}

	/**
	 * Row of the slot grid; with 4 partitions, slot 9 is row 9 / 4 = 2.
	 */
	public int getRowId() {
		int slotId = getSlotId();
		return slotId != -1 ? slotId / partitionCount : -1;
	}

	/**
	 * Blocks until searcherId differs from currentId and returns the new value; depends on the
	 * notifyAll calls made where the slot changes under this monitor.
	 */
	public synchronized int waitForChange(int currentId) throws InterruptedException {
		while (searcherId == currentId) wait();
		return searcherId;
	}

	/**
	 * wait releases the monitor, so rebalancing can start or stop engines while this thread
	 * blocks.
	 */
	public synchronized void waitForEngineCount(int count) throws InterruptedException {
		while (getEngineCount() != count) wait();
	}

	@Override
	protected synchronized void start() throws BradatoException {
		// A single worker thread runs queued Rebalance tasks one at a time in submission order;
		// this object supplies the thread.
		executor = Executors.newSingleThreadExecutor(this);
		connectionListener = new ConnectionListener();
		curator.getConnectionStateListenable().addListener(connectionListener);
		childrenWatcher = new ChildrenWatcher();
		try {
			// Cleared before the cache starts so the registry reflects only events from this run.
			searchers.engines.clear();
			searcherCache = EngineDef.searcherListener(index.getName());
			searcherCache.getListenable().addListener(searchers);
			// In NORMAL mode existing children are loaded in the background and each arrives at
			// the listener as an added child.
			searcherCache.start(PathChildrenCache.StartMode.NORMAL);
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected synchronized BradatoEngine createEngine(int partId) throws BradatoException {
		String engineName = EngineMode.READONLY.engineName(uuid, partId);
		BradatoEngine engine = index.getEngines().createSearcher(engineName, partId);
		server.configure(engine.getEngineDef());
		startEngine(engine);
		return engine;
	}

	private synchronized void stopEngines() {
		for (int i = 0; i < engines.length; i++) {
			engines[i] = stopEngine(engines[i]);
		}
	}

	@Override
	protected synchronized void stop() {
		// The nested finally blocks make each teardown step run even if an earlier one throws:
		// engines stop, then the lock node is released, then the cache closes, then the executor
		// shuts down.
		try {
			try {
				try {
					stopEngines();
				} finally {
					releaseLock();
				}
			} finally {
				if (searcherCache != null) {
					try {
						searcherCache.close();
					} catch(IOException e) {
						throw new RuntimeException(e);
					}
					searcherCache = null;
				}
			}
		} finally {
			if (executor != null) {
				// shutdownNow interrupts a running Rebalance and drops queued ones.
				executor.shutdownNow();
				executor = null;
			}
		}
	}
	
	/**
	 * Detaches the reconnect listener and the children watcher, then deletes the held node and
	 * forgets the slot; the finally blocks make the deletion run even if detaching throws.
	 */
	protected synchronized void releaseLock() {
		try {
			try {
				if (connectionListener != null) {
					curator.getConnectionStateListenable().removeListener(connectionListener);
					connectionListener = null;
				}
			} finally {
				if (childrenWatcher != null) {
					curator.clearWatcherReferences(childrenWatcher);
					childrenWatcher = null;
				}
			}
		} finally {
			// deleteNode ignores -1 and removes the node only if it still holds this searcher's
			// data.
			deleteNode(searcherId);
			searcherId = -1;
		}
	}

	private synchronized boolean createNode(int slotId) {
		String path = getPath(slotId);
		try {
			// Ephemeral, so ZooKeeper removes the node when this client's session ends, freeing
			// the slot for other searchers.
			curator.create().withMode(CreateMode.EPHEMERAL).forPath(path, uuidBytes);
			return true;
		} catch(NodeExistsException e) {
			// The node may already hold our own data; in that case the lock is ours.
			return hasLock(slotId);
		} catch(Exception e) {
			// A failed call may still have created the node, so reading it back decides the
			// outcome.
			if (hasLock(slotId)) {
				return true;
			} else {
				log.warn(IndexEngineError.LOCK_ERROR, e, "Error while creating searcher lock %d", slotId);
				return false;
			}
		}
	}
	
	private String getPath(int slotId) {
		// Lock nodes sit directly under the client's root, one child per slot id.
		return "/" + slotId;
	}

	public boolean hasLock(int slotId) {
		return getVersion(slotId) != -1;
	}

	/**
	 * Returns the node's version when it holds this searcher's data, else -1; a missing node, an
	 * IllegalStateException or any other read error all count as not held, and only the last is
	 * logged.
	 */
	private int getVersion(int slotId) {
		try {
			return getVersion(curator, getPath(slotId), uuidBytes);
		} catch(NoNodeException e) {
			return -1;
		} catch(IllegalStateException e) {
			return -1;
		} catch(Exception e) {
			log.warn(IndexEngineError.LOCK_ERROR, e, "Error while reading searcher lock %d", slotId);
			return -1;
		}
	}

	public synchronized void deleteNode(int slotId) {
		try {
			if (slotId != -1) {
				int version = getVersion(slotId);
				if (version != -1) {
					// Deleting with the version just read makes ZooKeeper refuse the delete if the
					// node was modified after the read.
					curator.delete().withVersion(version).forPath(getPath(slotId));
					log.info("Deleted searcher lock %d", slotId);
				}
			}
		} catch(NoNodeException e) {
			// OK
		} catch(Exception e) {
			log.warn(IndexEngineError.LOCK_ERROR, e, "Error while deleting searcher lock %d", slotId);
		}
	}

	public boolean[] getSlots() {
		try {
			// A ZooKeeper watch fires only once, so each read re-registers the watcher, clearing
			// the previous reference first.
			curator.clearWatcherReferences(childrenWatcher);
			return parseSlots(curator.getChildren().usingWatcher(childrenWatcher).forPath("/"));
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean[] parseSlots(List<String> children) {
		int slotCount = 0;
		boolean[] slots = EMPTY_SLOTS;
		for (String name : children) {
			try {
				int slotId = Integer.parseInt(name);
				if (slotId > -1) {
					slotCount = Math.max(slotCount, slotId + 1);
					if (slotId >= slots.length) {
						// Grows to the end of the row holding slotId so rows stay whole; with
						// partitionCount 4 and slotId 5 the length becomes (5 / 4 + 1) * 4 = 8.
						slots = Arrays.copyOf(slots, (slotId / partitionCount + 1) * partitionCount);
					}
					slots[slotId] = true;
				} else {
					log.warn(IndexEngineError.LOCK_ERROR, "Failed to parse slotId from node [%s]", name);
				}
			} catch(NumberFormatException e) {
				log.warn(IndexEngineError.LOCK_ERROR, "Failed to parse slotId from node [%s]", name);
			}
		}
		// Trims to the highest id + 1; children "0" and "5" with 4 partitions give length 6 with
		// indexes 0 and 5 true.
		return slots.length == slotCount ? slots : Arrays.copyOf(slots, slotCount);
	}

	/**
	 * Reports a slot as taken if it is occupied or its column is disabled by the load factor, so
	 * disabled slots are never picked; with 4 partitions and load factor 2 only columns 0 and 1
	 * are usable, and slot 6 reads as taken. Usable slots past the array end read as free.
	 */
	private boolean get(boolean[] slots, int slotId, int loadFactor) {
		if (slotId % partitionCount < partitionCount / loadFactor) {
			return slotId < slots.length ? slots[slotId] : false;
		} else {
			return true;
		}
	}

	/**
	 * A slot in a disabled column reads as taken, so it still counts as held when the node is
	 * ours.
	 */
	private boolean hasLock(boolean[] slots, int slotId, int loadFactor) {
		if (get(slots, slotId, loadFactor)) {
			return hasLock(slotId);
		} else {
			return false;
		}
	}

	@Override
	protected synchronized void rebalance() throws BradatoException {
		boolean[] slots = getSlots();
		if (searcherId == -1) {
			// Scans upward from slot 0 for the first slot that reads free; usable slots past the
			// array end read free, so the loop ends once a create succeeds.
			for (int slotId = 0; searcherId == -1; slotId++) {
				if (!get(slots, slotId, getLoadFactor())) {
					if (!createNode(slotId)) {
						// A failed create ends this pass without updating engines; the next event
						// retries.
						return;
					} else {
						log.info("Created searcher lock %d", slotId);
						searcherId = slotId;
						notifyAll();
					}
				}
			}
		} else {
			// When the node is gone or holds other data, reacquire claims a new slot; otherwise
			// the held slot may only be moved.
			if (!hasLock(slots, searcherId, getLoadFactor())) {
				reacquire(slots);
			} else {
				rebalance(slots);
			}
		}
		// Runs after any slot change so engines follow the current slot and load factor.
		loadFactorChanged();
	}

	/**
	 * Starts engines for newly selected partitions at once, but stops a deselected one only after
	 * the searcher taking it over in the same row has its engine registered, so the partition
	 * keeps an engine through the handover.
	 */
	protected synchronized void loadFactorChanged() throws BradatoException {
		int slotId = getSlotId();
		if (slotId != -1) {
			int rowId = getRowId();
			// Slots in rows at or beyond getNumRows() keep their lock but get no engine changes.
			if (slotId < partitionCount * getNumRows()) {
				boolean[] newPartitions = slots.getSearchers(slotId, getLoadFactor());
				if (newPartitions != null) {
					for (int partId = 0; partId < selected.length; partId++) {
						selected[partId] = newPartitions[partId];
						if (selected[partId] && engines[partId] == null) {
							engines[partId] = createEngine(partId);
							notifyAll();
						} else if (engines[partId] != null && !selected[partId]) {
							// replaceId is the column, in this searcher's row, whose searcher
							// should now serve partId; that node's data gives the other searcher's
							// uuid, and -1 keeps the engine running.
							int replaceId = slots.getSlotId(partId, getLoadFactor());
							if (replaceId != -1) {
								String replaceNode = getNode(curator, getPath(rowId * partitionCount + replaceId));
								if (replaceNode != null) {
									// Only stop this engine once the replacing searcher's
									// engine for the partition is registered.
									String replaceName = EngineMode.READONLY.engineName(replaceNode, partId);
									if (searchers.engines.containsKey(replaceName)) {
										engines[partId] = stopEngine(engines[partId]);
										notifyAll();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	protected synchronized void reacquire(boolean[] slots) {
		int currentPartId = getPartitionId();
		int currentRowId = getRowId();
		// With 4 partitions and load factor 2 only columns 0 and 1 are allowed, so a searcher last
		// in column 3 restarts at column 0.
		if (currentPartId >= partitionCount / getLoadFactor()) {
			// The load factor no longer allows this partition index, so start from partition 0.
			currentPartId = 0;
		}
		for (int rowId = 0;; rowId++) {
			// Stays on the same partition, when still allowed, and walks up the rows, so the
			// searcher keeps serving the partition it already has engines for.
			int tryId = rowId * partitionCount + currentPartId;
			if (!get(slots, tryId, getLoadFactor())) {
				if (createNode(tryId)) {
					searcherId = tryId;
					notifyAll();
					if (currentRowId == rowId) {
						log.info("Recreated searcher lock %d: row unchanged", searcherId);
					} else {
						log.info("Recreated searcher lock %d: row changed from %d -> %d", searcherId, currentRowId, rowId);
					}
					return;
				} else {
					// Give up while ZooKeeper is disconnected; otherwise try the next row.
					if (!curator.getZookeeperClient().isConnected()) {
						log.info("Failed to recreate searcher lock %d. ZooKeeper not connected.", searcherId);
						return;
					}
				}
			}
		}
	}

	/**
	 * Highest slot in the partition's column that reads taken, or -1; with 2 partitions and slots
	 * 1 and 5 taken, partition 1 gives 5.
	 */
	private int getMaxSlotId(boolean[] slots, int partId, int loadFactor) {
		int slotId = -1;
		for (int i = partId; i < slots.length; i+=partitionCount) {
			if (get(slots, i, loadFactor)) {
				slotId = i;
			}
		}
		return slotId;
	}

	private synchronized void rebalance(boolean[] slots) {
		int currentSlotId = searcherId;
		int currentPartId = getPartitionId();
		int currentRowId = getRowId();
		int loadFactor = getLoadFactor();
		// Make sure this is the searcher with the highest row id in this partition to ensure
		// that there is never a hole in search coverage. Be sure to check all earlier rows.
		if (currentSlotId != getMaxSlotId(slots, currentPartId, loadFactor)) {
			// Another searcher will be renamed elsewhere.
		} else {
			// With 2 partitions and slots 0, 1 and 5 taken, searcher 5 is highest in column 1 and
			// moves to slot 3, the first free earlier row.
			for (int rowId = 0; rowId < currentRowId; rowId++) {
				int tryId = rowId * partitionCount + currentPartId;
				if (!get(slots, tryId, loadFactor)) {
					if (renameNode(currentSlotId, tryId)) {
						log.info("Renamed searcher lock %d -> %d: row changed from %d -> %d", currentSlotId, tryId, currentRowId, rowId);
					}
					return;
				}
			}
		}
		if (currentSlotId % partitionCount >= partitionCount / loadFactor) {
			// This searcher has been deselected due to a load factor change.
			// Look for a free slot to occupy in partition order.
			int slotId = 0;
			while (get(slots, slotId, loadFactor)) slotId++;
			if (renameNode(currentSlotId, slotId)) {
				log.info("Renamed searcher lock %d -> %d: load factor change", currentSlotId, slotId);
			}
		} else if (currentSlotId == slots.length - 1) {
			// If this is the highest slot id, look for a lower number partition with a hole.
			// Search all rows on this partition - most likely the hole will be in the first
			// few rows, but not necessarily.
			for (int rowId = 0; rowId < currentRowId; rowId++) {
				for (int partId = 0; partId < partitionCount; partId++) {
					int tryId = rowId * partitionCount + partId;
					// If there's a hole to replace and no higher row for this
					// partition, remap to the lower slot id.
					if (getMaxSlotId(slots, partId, loadFactor) < tryId) {
						// With 3 partitions and slots 0, 2 and 3 taken, searcher 3 is the last
						// slot; column 1 has nothing taken, so getMaxSlotId gives -1 < 1 and it
						// renames 3 -> 1.
						if (renameNode(currentSlotId, tryId)) {
							log.info("Renamed searcher lock %d -> %d: partition changed from %d -> %d", currentSlotId, tryId, currentPartId, partId);
							// The partition changed, so all engines stop; loadFactorChanged then
							// starts those for the new slot.
							stopEngines();
						}
						// Only the first hole is tried; a failed rename waits for the next event.
						return;
					}
				}
			}
		}
	}

	/**
	 * Moves the held node to another slot and updates searcherId on success, waking waiters.
	 */
	private synchronized boolean renameNode(int currentId, int tryId) {
		try {
			if (renameNode(curator, getPath(currentId), getPath(tryId), uuidBytes)) {
				searcherId = tryId;
				notifyAll();
				return true;
			} else {
				log.info("Failed to rename searcher lock %d -> %d", currentId, tryId);
				return false;
			}
		} catch(Exception e) {
			// The target node may already hold our own data; in that case the rename succeeded.
			if (hasLock(tryId)) {
				searcherId = tryId;
				notifyAll();
				return true;
			} else {
				log.warn(IndexEngineError.LOCK_ERROR, e, "Error while renaming searcher lock %d -> %d", currentId, tryId);
				return false;
			}
		}
	}
	
	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setName(getClass().getSimpleName());
		return t;
	}
	
	private class Rebalance implements Runnable {
		@Override
		public void run() {
			tryRebalance();
		}
	}

	private class ConnectionListener implements ConnectionStateListener {
		public void stateChanged(CuratorFramework client, ConnectionState newState) {
			if (newState == ConnectionState.RECONNECTED) {
				// The ephemeral node may have been removed while disconnected, so a reconnect
				// re-runs rebalancing.
				executor.submit(new Rebalance());
			}
		}
	}

	private class ChildrenWatcher implements Watcher {
		public void process(WatchedEvent event) {
			// Any event on the watched root queues a rebalance, and that pass's getSlots call
			// registers the watcher again.
			executor.submit(new Rebalance());
		}
	}

	private class SearcherListener implements PathChildrenCacheListener {
		private final ConcurrentHashMap<String,EngineDef> engines = new ConcurrentHashMap<String,EngineDef>();
		/**
		 * Every event whose data parses to an EngineDef queues a rebalance whatever its type, so
		 * loadFactorChanged can complete a handover that was waiting for the replacing engine.
		 */
		public synchronized void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
			EngineDef engine = EngineDef.valueOf(event.getData());
			if (engine != null) {
				switch (event.getType()) {
				case CHILD_ADDED:
					engines.put(engine.getName(), engine);
					break;
				case CHILD_UPDATED:
					engines.put(engine.getName(), engine);
					break;
				case CHILD_REMOVED:
					engines.remove(engine.getName());
					break;
				case CONNECTION_LOST:
					break;
				// RECONNECTED covered by ConnectionListener
				case CONNECTION_RECONNECTED:
					break;
				case CONNECTION_SUSPENDED:
					break;
				default:
					break;
				}
				executor.submit(new Rebalance());
			}
		}
	}

	// Utility methods

	public static String getNode(CuratorFramework client, String path) {
		// Returns the node data as UTF-8, or null on any failure, including a missing node.
		try {
			byte[] data = client.getData().forPath(path);
			return data != null ? new String(data, StandardCharsets.UTF_8) : null;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads data and version in one call, so the version belongs to the compared data; differing
	 * data gives -1, while a missing node throws NoNodeException to the caller.
	 */
	public static int getVersion(CuratorFramework client, String path, byte[] expected) throws Exception {
		Stat stat = new Stat();
		byte[] actual = client.getData().storingStatIn(stat).forPath(path);
		if (Arrays.equals(actual, expected)) {
			return stat.getVersion();
		} else {
			return -1;
		}
	}

	public static boolean renameNode(CuratorFramework client, String sourcePath, String destPath, byte[] data) throws Exception {
		try {
			int version = getVersion(client, sourcePath, data);
			if (version == -1) return false;
			// Create and versioned delete commit together or not at all, so the searcher ends up
			// holding exactly one of the two slots; a source modified after the read fails the
			// delete and with it the whole transaction.
			client.inTransaction()
				  .create().withMode(CreateMode.EPHEMERAL).forPath(destPath, data).and()
				  .delete().withVersion(version).forPath(sourcePath).and()
				  .commit();
			return true;
		} catch(NoNodeException e) {
			// The source node may already have been deleted.
			return false;
		} catch(NodeExistsException e) {
			// Some other process beat us to this path.
			return false;
		}
	}
	
	/**
	 * Passing Integer.MAX_VALUE as the maximum leaves the count unbounded above.
	 */
	public static int waitForSearchers(String indexName, int numSearchers, long timeout) throws InterruptedException {
		return waitForSearchers(indexName, numSearchers, Integer.MAX_VALUE, timeout);
	}
	
	public static int waitForSearchersExact(String indexName, int numSearchers, long timeout) throws InterruptedException {
		return waitForSearchers(indexName, numSearchers, numSearchers, timeout);
	}
	
	/**
	 * Returns the lock-node count once it lies in [minSearchers, maxSearchers] or when the timeout
	 * ends, so callers must check the result; a timeout of 0 or less waits without limit.
	 */
	public static int waitForSearchers(String indexName, int minSearchers, int maxSearchers, long timeout) throws InterruptedException {
		try {
			CuratorFramework curator = EngineDef.searcherLockCurator(indexName);
			LockListener listener = new LockListener();
			// Holding the listener's monitor before the cache starts blocks its synchronized
			// childEvent until wait releases it, so no notifyAll falls between the range check and
			// the wait.
			synchronized(listener) {
				PathChildrenCache cache = new PathChildrenCache(curator, "/", false);
				cache.getListenable().addListener(listener);
				cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
				try {
					// Seeds the count from the initial listing; entries are keyed by path, so a
					// later add event for the same node is not counted twice.
					for (ChildData data : cache.getCurrentData()) {
						listener.locks.put(data.getPath(), "");
					}
					long endTime = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
					while (listener.notInRange(minSearchers, maxSearchers)) {
						long now = System.currentTimeMillis();
						if (now >= endTime) {
							return listener.locks.size();
						} else {
							// Waits only for the remaining time; each wakeup re-checks the range
							// and the clock.
							listener.wait(endTime - now);
						}
					}
					return listener.locks.size();
				} finally {
					cache.close();
				}
			}
		} catch(InterruptedException e) {
			throw e;
		} catch(RuntimeException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Tracks lock-node paths from cache events and wakes waitForSearchers after every event.
	 */
	private static class LockListener implements PathChildrenCacheListener {
		private final ConcurrentHashMap<String,String> locks = new ConcurrentHashMap<String,String>();
		public boolean notInRange(int minSearchers, int maxSearchers) {
			int size = locks.size();
			return size < minSearchers || size > maxSearchers;
		}
		public synchronized void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
			String path = event.getData().getPath();
			switch (event.getType()) {
			case CHILD_ADDED:
				locks.put(path, "");
				break;
			case CHILD_UPDATED:
				locks.put(path, "");
				break;
			case CHILD_REMOVED:
				locks.remove(path);
				break;
			case CONNECTION_LOST:
				break;
			case CONNECTION_RECONNECTED:
				break;
			case CONNECTION_SUSPENDED:
				break;
			default:
				break;
			}
			notifyAll();
		}
	}
}
