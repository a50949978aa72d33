/*
 * Keeps one pool of engine transports per scheme, host and port, plus a pool of NIO selectors, as
 * a Spring bean. afterPropertiesSet has to run first: it builds the TLS context given to pools
 * created later and starts a daemon thread. Every 60 seconds that thread closes pooled transports
 * idle for more than 60 seconds. connect finds or creates the pool for a URI, which either reuses
 * an open queued transport or builds a new plain or TLS one holding the pool's queue. destroy
 * closes all pools and selectors and stops the thread.
 */
package com.bradato.platform.engine;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.util.Closeables;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Manages the transport used to send messages to the indexing
 * server.
 */
public class EngineClient implements InitializingBean, Closeable, DisposableBean {
    private static final BradatoLogger log = BradatoLogger.getLogger(EngineClient.class);
    
    /** Connections unused for longer than this time are considered stale in milliseconds. */
    public static final long IDLE_CONNECTION_TIMEOUT = 60000L;
    
    /**
     * Concurrent map so getPool can read without locking; creation goes through the synchronized
     * initializePool.
     */
    private final Map<Port, ConnectionPool> pools = new ConcurrentHashMap<>();
    /**
     * No capacity is set, so offer in release fails only at Integer.MAX_VALUE entries.
     */
    private final LinkedBlockingQueue<Selector> selectors = new LinkedBlockingQueue<>();
    
    private SSLContext sslContext;
    private Thread idleConnectionThread = null;

    /**
     * Initialize the client.
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public synchronized void afterPropertiesSet() throws BradatoException{
        // initialize the SSL context
        try {
            // Null arguments make init use the platform's default key managers, trust managers and
            // random source.
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
        } catch (Exception e) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, 
                    "SSL Client Initialization Failed");
        }
        
        startIdleConnectionThread();
    }
    
    /**
     * Close the client.
     * 
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    @Override
    public void close() {
        destroy();
    }
  
    @Override
    public synchronized void destroy() {
        try {
            for (ConnectionPool pool : pools.values()) {
                log.info("Closing Connection Pool: %s", pool);
                pool.close();
            }
            pools.clear();
            
            for (Selector s = selectors.poll(); s != null; s = selectors.poll()) {
                close(s);
            }
            
            sslContext = null;
        } finally {
            stopIdleConnectionThread();
        }
    }
    
    /**
     * Get a selector from the pool if available or create a
     * new one.
     */
    public Selector getSelector() throws IOException {
        // poll does not block; an empty queue means a fresh selector is opened.
        Selector selector = selectors.poll();
        return (selector != null) ? selector: Selector.open();
    }
    
    /**
     * Cancel all registered selection keys and return the selector
     * to the pool.
     */
    public void release(Selector selector) throws IOException {
        if (selector != null) {
            try {
                for (SelectionKey key : selector.keys()) {
                    key.cancel();
                }
                selector.selectNow();
            } catch (IOException e) {
                selector.close();
                throw e;
            }
            if (!selectors.offer(selector)) {
                selector.close();
            }
        }
    }
    
    /**
     * Rechecks under the lock so two threads missing the same key in getPool do not each create a
     * pool.
     */
    private synchronized ConnectionPool initializePool(Port key) {
        ConnectionPool pool = pools.get(key);
        if (pool == null) {
            pool = new ConnectionPool(sslContext, key);
            pools.put(key, pool);
        }
        return pool;
    }
    
    protected void close(Selector selector) {
        try {
            selector.close();
        } catch (IOException e) {
            log.debug(e, "Failed to close selector: %s", LuceneUtils.getMessage(e));
        }
    }
    
    public EngineTransport connect(URI uri) throws IOException {
        return getPool(uri).connect();
    }
    
    private ConnectionPool getPool(URI uri) {
        Port key = new Port(uri);
        ConnectionPool pool = pools.get(key);
        return (pool != null) ? pool: initializePool(key);
    }
    
    /**
     * Builds a Basic header from "user:password" in UTF-8 and Base64, e.g. "a" and "b" give "Basic
     * YTpi"; either value null gives null.
     */
    public static String getAuthorization(String username, String password) {
        if (username != null && password != null) {
            String userpass = username + ":" + password;
            return "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes(StandardCharsets.UTF_8));
        } else {
            return null;
        }
    }
    
    /**
     * Return the total number of pooled connections.
     * 
     * @return number of pooled connections
     */
    public int getPooledConnectionCount() {
    	// Counts only idle transports waiting in the queues, not those currently handed out.
    	int count = 0;
    	for(ConnectionPool pool: this.pools.values()) {
    		count += pool.pool.size();
    	}
    	return count;
    }
    
    /**
	 * Close pooled connections that have been idle too long.
	 * @param timeout - timeout after which to close the connection.
	 */
	public void closeIdleConnections(long timeout) {
		// Cutoff is now minus timeout: at now = 1,000,000 ms and timeout 60000, transports last
		// active before 940,000 are closed. remove succeeds only if the transport is still queued,
		// so one taken by connect meanwhile is left alone.
		long idleTime = System.currentTimeMillis() - timeout;
		for (ConnectionPool pool : pools.values()) {
			for (EngineTransport transport : pool.pool) {
				if (transport.lastActiveTime < idleTime) {
					if (pool.pool.remove(transport)) {
						try {
							transport.close();
						} catch (Throwable e) {
							log.debug(e, "Failed to close pooled transport: %s", LuceneUtils.getMessage(e));
						}
					}
				}
			}
		}
	}
    
    private synchronized void startIdleConnectionThread() {
    	if(this.idleConnectionThread == null) {
    		this.idleConnectionThread = new IdleConnectionThread();
    		this.idleConnectionThread.setDaemon(true);
    		this.idleConnectionThread.start();
    	}
    }
    
    /**
     * Interrupts and waits up to a second per round until the thread dies; if the caller is
     * interrupted it restores the flag and returns with the field still set.
     */
    private synchronized void stopIdleConnectionThread() {
    	if(this.idleConnectionThread != null) {
	    	while(this.idleConnectionThread.isAlive()) {
	    		try {
		    		this.idleConnectionThread.interrupt();
		    		this.idleConnectionThread.join(1000);
	    		} catch(InterruptedException e) {
	    			Thread.currentThread().interrupt();
	    			return;
	    		}
	    	}
	    	this.idleConnectionThread = null;
    	}
    }
    
    private class IdleConnectionThread extends Thread {
    	
    	public IdleConnectionThread() {
    		super("EngineClient.IdleConnectionThread");
    	}
    	
    	@Override
		public void run() {
    		try {
    			// loop forever; an interrupt ends the thread
				while (true) {
					// Sleeps first, so the first sweep happens a full interval after start.
					sleep(IDLE_CONNECTION_TIMEOUT);
					closeIdleConnections(IDLE_CONNECTION_TIMEOUT);
				}
			} catch (InterruptedException e) {
				log.info("Idle connection thread interrupted");
				// Restores the interrupt flag cleared by the caught exception before the thread
				// ends.
				interrupt();
				return;
			}
    	}
    }
    
    private static class ConnectionPool {
        private final Port port;

        /**
         * Idle transports available for reuse; new transports are given this queue when built.
         */
        private final LinkedBlockingQueue<EngineTransport> pool = new LinkedBlockingQueue<EngineTransport>();
        /**
         * Only incremented, once per newly built transport, and reported by toString as the
         * connection count.
         */
        private final AtomicLong outgoing = new AtomicLong(0);
        private final SSLContext sslContext;
        private final String auth;

        public ConnectionPool(SSLContext sslContext, Port port) {
            this.sslContext = sslContext;
            this.port = port;
            // Credentials are read once, when the pool is created, and reused for every TLS
            // transport it builds.
            this.auth = EngineClient.getAuthorization(HttpClientTransport.getUsername(), HttpClientTransport.getPassword());
        }

        public EngineTransport connect() throws IOException {
            EngineTransport transport = pool.poll();
            // Closed transports found in the queue are discarded until an open one or none is
            // left; a reused one has its released flag reset.
            while (transport != null) {
                if (transport.isOpen()) {
                    transport.released = false;
                    return transport;
                } else {
                    transport.close();
                    transport = pool.poll();
                }
            }            
            outgoing.incrementAndGet();
            
            if (port.ssl) {
                return new SecureEngineTransport(sslContext, pool, port.host, port.port, auth);
            } else {
                return new EngineTransport(pool, port.host, port.port);
            }
        }

        public void close() {
            EngineTransport t = pool.poll();
            while (t != null) {
                Closeables.close(t);
                t = pool.poll();
            }
        }

        @Override
        public String toString() {
            return String.format("%s, connections=%d", port, outgoing.get());
        }
    }

    private static final class Port implements Serializable {
        public final boolean ssl;
        public final String host;
        public final int port;

        public Port(final URI uri) {
            this.ssl = "https".equals(uri.getScheme());
            this.host = uri.getHost();
            this.port = uri.getPort();
        }

        @Override
        public int hashCode() {
            // The hash leaves out ssl, which only makes http and https on the same host and port
            // share a bucket; equals still keeps them distinct.
            return this.host.hashCode() ^ this.port;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Port) {
                Port o = (Port)other;
                return (this.ssl == o.ssl) 
                        && this.host.equals(o.host) 
                        && (this.port == o.port);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            String scheme = ssl ? "https": "http";
            return String.format("%s://%s:%d", scheme, host, port);
        }
    }
}
