/*
 * Runs one index process: its run() owns a single thread from startup to close, and subclasses
 * supply the engine-specific start(), rebalance() and stop(). run() starts two node-cache watches
 * on the index's loadFactor and numRows values, the engine server and the client, then calls
 * start() and rebalance() and wakes any waitForStartup() callers. It then runs a health check
 * every two minutes until shutdown is set. Watch callbacks, engine shutdown notices and failures
 * all go through synchronized methods on this object, so they take turns with run(), which
 * releases the monitor only while it waits. close() tears everything down under a watchdog that
 * halts the JVM if teardown stalls.
 */
package com.bradato.platform.engine.process;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.config.feature.serversdk.DefaultProcessingFeedbackDocumentTagger;
import com.bradato.bus.Resources;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineServer;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.IndexProcessError;
import com.bradato.service.ShutdownManager;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.File;
import java.util.UUID;

import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;

public abstract class IndexService implements Runnable, Closeable, BradatoEngine.ShutdownListener {
	protected final BradatoLogger log = BradatoLogger.getLogger(this.getClass());
	protected final String uuid;
	protected final int yourkitPort;
	protected final IndexFeature index;
	private final Runnable shutdownHook = new ShutdownHook();
	protected final EngineServer server = new EngineServer();
	private final EngineClient client = new EngineClient();
	private volatile int exitCode = 0;
	/**
	 * Starts from the partition set's value and is replaced by the watched value once run() starts
	 * its cache; kept volatile so getLoadFactor() can read it without the monitor.
	 */
	private volatile int loadFactor;
	private volatile int numRows;
	/**
	 * Guarded by this object's monitor. waitForStartup() returns once this is true, exitCode is
	 * non-zero, or the process has shut down.
	 */
	private boolean started = false;
	protected boolean shutdown = false;
	
	public IndexService(IndexFeature index, int yourkitPort) {
		this.uuid = UUID.randomUUID().toString();
		this.index = index;
		this.yourkitPort = yourkitPort;
		this.loadFactor = index.getPartitionSet().getLoadFactor();
		this.numRows = index.getEngines().getSearchRows();
	}
	
	public EngineClient getClient() {
		return client;
	}
	
	public int getExitCode() {
		return exitCode;
	}
	
	public int getLoadFactor() {
		return loadFactor;
	}
	
	public int getNumRows() {
		return numRows;
	}
	
	private synchronized void updateLoadFactor(NodeCache cache) {
		// Falls back to the current value when the node has no usable data, so a missing node
		// leaves the value unchanged and triggers no rebalance.
		int newLoadFactor = EngineDef.getValue(cache.getCurrentData(), loadFactor);
		if(newLoadFactor != loadFactor) {
			log.info("Index load factor changed from %d to %d", loadFactor, newLoadFactor);
			loadFactor = newLoadFactor;
			tryRebalance();
		}
	}
	
	private synchronized void updateNumRows(NodeCache cache) {
		int newNumRows = EngineDef.getValue(cache.getCurrentData(), numRows);
		if(newNumRows != numRows) {
			log.info("Index num rows changed from %d to %d", numRows, newNumRows);
			numRows = newNumRows;
			tryRebalance();
		}
	}

	public void setSecurityInfo(ModelSecurityInfo value) {
		server.setSecurityInfo(value);
	}
	
	private class LoadFactorListener implements NodeCacheListener {
		private final NodeCache cache;
		
		public LoadFactorListener(NodeCache cache) {
			this.cache = cache;
		}

		public void nodeChanged() {
			updateLoadFactor(cache);
		}
	}
	
	private class NumRowsListener implements NodeCacheListener {
		private final NodeCache cache;
		
		public NumRowsListener(NodeCache cache) {
			this.cache = cache;
		}

		public void nodeChanged() {
			updateNumRows(cache);
		}
	}
	
	/**
	 * The listener is added before the cache starts so that no change made during startup is
	 * missed. start(true) loads the initial data before returning, so the value read afterwards is
	 * current, or the default if there is none.
	 */
	private int start(NodeCache cache, NodeCacheListener listener, int defaultValue) throws Exception {
		cache.getListenable().addListener(listener);
		cache.start(true);
		return EngineDef.getValue(cache.getCurrentData(), defaultValue);
	}
	
	/**
	 * Holds the monitor for the whole run, giving it up only inside wait(). Listener callbacks and
	 * shutdown() can therefore run only between steps or during the sleep between health checks.
	 */
	public synchronized void run() {		
		// Registered first so that a JVM shutdown at any later point still reaches close().
		ShutdownManager.addShutdownHook(shutdownHook);
		
		try {
			NodeCache loadFactorCache = EngineDef.listener(index.getName(), EngineDef.Attribute.loadFactor);
			
			try {
				loadFactor = start(loadFactorCache, new LoadFactorListener(loadFactorCache), loadFactor);
				NodeCache numRowsCache = EngineDef.listener(index.getName(), EngineDef.Attribute.numRows);
				
				try {
					numRows = start(numRowsCache, new NumRowsListener(numRowsCache), numRows);
					server.startServer();
					client.afterPropertiesSet();
					
					// Subclass setup runs only after both watched values are loaded and the server
					// and client are up, because rebalance() reads getLoadFactor().
					start();
					rebalance();
					log.info("Index Process Started Successfully");
					started = true;
					// Wakes waitForStartup() callers without waiting for their one-second poll.
					notifyAll();
					
					while(!shutdown) {
						// A failed check throws out of the loop into the catch, so a missing home
						// or log directory ends the process with exit code 1.
						healthCheck();
						// Waits up to two minutes (120000 ms). shutdown() calls notifyAll(), so
						// the loop exits promptly rather than at the next check.
						wait(2 * 60 * 1000);
					}
					
				} finally {
					numRowsCache.close();
				}
			} finally {
				loadFactorCache.close();
			}
			
		} catch(Throwable e) {
			// Any error, including one from start() or rebalance(), goes through fail(), which
			// decides the exit code and sets shutdown.
			fail(e);
			
		} finally {
			this.close();
		}
	}
	
	protected void healthCheck() {
		File home = new File(Resources.getHome());
		if(!home.isDirectory()) {
			throw new IllegalStateException(String.format("Health Check Failed: Home Directory %s is Missing", home.getAbsolutePath()));
		}
		
		File logDir = Resources.getLogDirectory();
		if(!logDir.isDirectory()) {
			throw new IllegalStateException(String.format("Health Check Failed: Log Directory %s is Missing", logDir.getAbsolutePath()));
		}
		
	}

	/**
	 * Each nested finally makes sure every later step still runs if an earlier one throws. The
	 * order is subclass stop(), server, client, hook removal, then the shutdown flag. A KillThread
	 * watches the whole sequence, and abort() stops the watchdog whichever way the sequence ends.
	 */
	public synchronized void close() {
		KillThread kill = new KillThread();
		kill.start();
		try {
			try {
				try {
					stop();
				} finally {
					server.destroy();
				}
			} finally {
				try {
					client.destroy();
				} finally {
					try {
						ShutdownManager.removeShutdownHook(shutdownHook);
					} finally {
						this.shutdown();
					}
				}
			}
		} finally {
			kill.abort();
		}
	}
	
	protected abstract void start() throws BradatoException;
	
	protected abstract void stop();
	
	private class ShutdownHook implements Runnable {
		/**
		 * Runs on the JVM's shutdown thread and blocks on this object's monitor until run() is
		 * waiting or finished.
		 */
		public void run() {
			log.info("Running index process shutdown hook...");
			IndexService.this.close();
		}
	}
	
	private static final long DEFAULT_KILL_TIMEOUT = 1000L * 15 * 60; // 15 minutes to finish
	
	private final class KillThread extends Thread {
		public void abort() {
			this.interrupt();
			try {
				this.join();
			} catch (InterruptedException e) {
				log.debug("Interrupted while joining kill thread");
			}
		}
		
		public void run() {
			try {
				long now = System.currentTimeMillis();
				long endTime = now + DEFAULT_KILL_TIMEOUT;
				// Loops because sleep can wake early; it keeps sleeping the remaining time until
				// the full 15 minutes have passed.
				while (now < endTime) {
					Thread.sleep(endTime - now);
					now = System.currentTimeMillis();
				}
				// halt() skips shutdown hooks, so a teardown that hangs for 15 minutes cannot keep
				// the process alive. The status is 1.
				Runtime.getRuntime().halt(1);	
			} catch (InterruptedException e) {
				log.info("Index process shutdown complete");
			}
		}
	}
	
	/**
	 * Used from listener callbacks, which cannot throw. A failure marks the process failed and
	 * shuts it down rather than propagating. A callback that arrives once the process has shut
	 * down (such as the watch fired by releasing its own lock) changes nothing.
	 */
	protected final synchronized void tryRebalance() {
		// Also guards against a rebalance starting after close() has begun releasing engines.
		if(shutdown) {
			return;
		}
		try {
			rebalance();
		} catch(Throwable e) {
			fail(e);
		}
	}
	
	protected abstract void rebalance() throws BradatoException;

	public synchronized void shutdown() {
		shutdown = true;
		notifyAll();
	}
	
	protected synchronized void fail() {
		this.fail(null);
	}
	
	protected synchronized void fail(Throwable cause) {
		// An interrupt anywhere in the cause chain is treated as a normal stop and leaves exitCode
		// at 0.
		if(isInterrupt(cause)) {
			log.info("Index process interrupted");
			shutdown();
			
		} else {
			if(cause instanceof BradatoException) {
				BradatoException e = (BradatoException)cause;
				log.error(e.getErrorCode(), e.getCause(), e.getMessage());
				
			} else if(cause instanceof BradatoRuntimeException) {
				BradatoRuntimeException e = (BradatoRuntimeException)cause;
				log.error(e.getErrorCode(), e.getCause(), e.getMessage());
				
			} else if(cause != null) {
				// A null cause, as from fail(), logs nothing here but still sets exit code 1.
				log.error(IndexProcessError.UNKNOWN_ERROR, cause, "Unexpected Error: %s: %s", cause.getClass(), cause.getMessage());
			}
			
			exitCode = 1;
			shutdown();
		}
	}
	
	private static boolean isInterrupt(Throwable cause) {
		// Walks the cause chain. For example, a RuntimeException wrapping an InterruptedException
		// counts as an interrupt.
		while(cause != null) {
			if(cause instanceof InterruptedException) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}

	/**
	 * Called by an engine that stops on its own. The whole process then shuts down, with exitCode
	 * left unchanged.
	 */
	public void handleShutdown(BradatoEngine value) {
		shutdown();
	}
	
	protected void startEngine(BradatoEngine engine) throws BradatoException {
		// The engine is wired to the shared server, client and this listener before
		// startComponent(). It is registered with the server only after it has started.
		engine.setServer(server);
		engine.setClient(client);
		engine.setFeedbackTagger(new DefaultProcessingFeedbackDocumentTagger());
		engine.setProfilerPort(yourkitPort);
		engine.setShutdownListener(this);
		log.info("Starting Engine %s", engine.getComponentName());
		engine.startComponent();
		server.register(engine);
	}
	
	protected BradatoEngine stopEngine(BradatoEngine engine) {
		if(engine != null) {
			log.info("Stopping Engine %s", engine.getComponentName());
			server.unregister(engine);
			engine.setShutdownListener(null);
			engine.stopComponent();
		}
		// Always returns null, so a caller can stop an engine and clear its reference in one
		// assignment.
		return null;
	}
	
	public synchronized void waitForStartup() throws InterruptedException {
		while(!started && exitCode == 0 && !shutdown) {
			wait(1000);
		}
	}
}
