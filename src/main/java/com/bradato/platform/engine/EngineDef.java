/*
 * Describes one index engine (mode, index, partition, name, host, port, SSL) and maps it onto
 * URIs, a text and byte form, and ZooKeeper nodes reached through Curator. toString and valueOf
 * convert between the object and comma-separated key=value text, and toBytes stores that text as
 * UTF-8 node data, so the bytes published in registry and lock nodes can be compared or parsed
 * back. Every ZooKeeper accessor builds a client whose namespace is the platform index namespace
 * plus "/<index>" and an optional sub-path, so node paths such as "/<partition>" are relative to
 * it. Most instance accessors return null in STANDALONE mode, and the caches they return must be
 * started, for instance with start, before they deliver data.
 */
package com.bradato.platform.engine;

import com.bradato.bus.PsbProperties;
import com.bradato.platform.engine.util.PersistentNode;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;
import com.bradato.util.parser.StringParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.WatchPathable;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

public final class EngineDef
{
    public static final EngineDef[] EMPTY_ARRAY = new EngineDef[0];

    /**
     * Sub-paths under an index namespace; the writer lock holds one child per partition, created
     * by writerLock and removed by PersistentLock.close or unlock.
     */
    private static final String WRITER_LOCK_PATH = "/locks/writer";
    private static final String SEARCHER_LOCK_PATH = "/locks/searcher";

    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000); a writer lock younger than this
     * cannot be broken by unlock.
     */
    public static final long DEFAULT_UNLOCK_TIMEOUT = 5 * 60 * 1000;

    public static final String UNLOCK_TIMEOUT_PROPERTY = "index.writer.unlockTimeout";

    /**
     * Looked up from PsbProperties on each call, with DEFAULT_UNLOCK_TIMEOUT as the default value.
     */
    public static long getUnlockTimeout()
    {
        return PsbProperties.getProperty(UNLOCK_TIMEOUT_PROPERTY, DEFAULT_UNLOCK_TIMEOUT);
    }

    /**
     * Names of per-index attribute nodes; getAttribute and listener use the constant's name as the
     * child path, so numRows becomes "/numRows".
     */
    public static enum Attribute
    {
        commit,
        loadFactor,
        numRows,
    }

    /**
     * The defaults describe a standalone engine with no index, name or host; port stays 0 until
     * set, and toString leaves it out while it is 0.
     */
    private EngineMode mode = EngineMode.STANDALONE;
    private String index = null;
    private int partition = 0;
    private String name = null;
    private String host = null;
    private int port = 0;
    private boolean ssl = false;

    public EngineDef()
    {
    }

    public boolean isSSL()
    {
        return this.ssl;
    }

    public void setSSL(final boolean value)
    {
        this.ssl = value;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(final String value)
    {
        this.name = value;
    }

    public String getIndexName()
    {
        return this.index;
    }

    public void setIndexName(final String value)
    {
        this.index = value;
    }

    public int getPartition()
    {
        return this.partition;
    }

    public void setPartition(final int value)
    {
        this.partition = value;
    }

    public EngineMode getMode()
    {
        return this.mode;
    }

    public void setMode(final EngineMode value)
    {
        this.mode = value;
    }

    public String getHost()
    {
        return this.host;
    }

    public void setHost(final String value)
    {
        this.host = value;
    }

    public int getPort()
    {
        return this.port;
    }

    public void setPort(final int value)
    {
        this.port = value;
    }

    /**
     * Example: index "docs" and partition 2 give "docs-part2"; a null index gives "null-part2".
     */
    public String getPartitionName()
    {
        return index + "-part" + this.partition;
    }

    public String getQualifiedName()
    {
        return this.index + "." + this.name;
    }

    /**
     * Uses the mode's name field, so index "docs" and partition 2 give "docs.<mode name>-part2".
     */
    public String getLoggerName()
    {
        return this.index + "." + this.mode.name + "-part" + this.partition;
    }

    public String setLoggerComponentName()
    {
        return setLoggerComponentName(getLoggerName());
    }

    /**
     * Returns the component name that was set before, so a caller can pass it back here to restore
     * the logging context when its work ends.
     */
    public String setLoggerComponentName(final String componentName)
    {
        final String previousComponent = BradatoLogger.getComponentNameHandle().get();
        BradatoLogger.getComponentNameHandle().set(componentName);
        return previousComponent;
    }

    /**
     * Index "docs" and name "node1" give "/docs/node1", which is also the path part of
     * getEngineUri.
     */
    public String getEnginePath()
    {
        return "/" + this.index + "/" + this.name;
    }

        private String getScheme()
    {
        return this.ssl ? "https" : "http";
    }

    private URI getUri(final String path)
    {
        try
        {
            return new URI(getScheme(), null, this.host, this.port, path, null, null);
        }
        catch(final URISyntaxException e)
        {
            throw new RuntimeException(e);
        }
    }

    public URI getEngineUri()
    {
        return getUri(getEnginePath());
    }

    public URI getContentEngineUri()
    {
        return getUri("/" + this.index);
    }

    /**
     * UTF-8 bytes of toString; this exact byte form is what lock and registry nodes store and what
     * unlock compares against.
     */
    public byte[] toBytes()
    {
        return encode(toString());
    }

    /**
     * Compares mode, partition, port, index, name and host; ssl is not compared, so two defs that
     * differ only in ssl are equal while their toBytes differ.
     */
    @Override
    public boolean equals(final Object other)
    {
        if(other instanceof EngineDef)
        {
            final EngineDef o = (EngineDef)other;
            return (this.mode == o.mode
                    && this.partition == o.partition
                    && this.port == o.port
                    && Objects.equals(this.index, o.index)
                    && Objects.equals(this.name, o.name)
                    && Objects.equals(this.host, o.host));
        }
        return false;
    }

    /**
     * Always writes mode and partition, and writes ssl, index, name, host and port only when set
     * (true, non-null, non-zero), with strings passed through StringUtils.quote; valueOf reads the
     * same keys back.
     */
    @Override
    public String toString()
    {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("mode=").append(this.mode);
        if(this.ssl)
            buffer.append(",ssl=true");
        if(this.index != null)
        {
            buffer.append(",index=");
            StringUtils.quote(buffer, this.index);
        }
        buffer.append(",partition=").append(this.partition);
        if(this.name != null)
        {
            buffer.append(",name=");
            StringUtils.quote(buffer, this.name);
        }
        if(this.host != null)
        {
            buffer.append(",host=");
            StringUtils.quote(buffer, this.host);
        }
        if(this.port != 0)
        {
            buffer.append(",port=").append(this.port);
        }
        return buffer.toString();
    }

    /**
     * A null ChildData, as for a missing cache entry, gives null.
     */
    public static EngineDef valueOf(final ChildData value)
    {
        return (value != null) ? valueOf(value.getData()) : null;
    }

    /**
     * Null or zero-length node data yields null rather than a default def.
     */
    public static EngineDef valueOf(final byte[] data)
    {
        if(data != null && data.length != 0)
        {
            return valueOf(decode(data));
        }
        else
        {
            return null;
        }
    }

    /**
     * Reads comma-separated key=value pairs into a new def that starts from the defaults; keys
     * left out keep their defaults, and a repeated key keeps its last value. The mode text is
     * upper-cased before EngineMode.valueOf, and an unknown key throws IllegalArgumentException.
     */
    public static EngineDef valueOf(final String value)
    {
        final EngineDef config = new EngineDef();
        final StringParser parser = StringParser.valueOf(value);
        String k;
        do
        {
            k = parser.readString();
            parser.require(StringParser.TokenType.EQ);
            if(k.equals("mode"))
            {
                config.setMode(EngineMode.valueOf(parser.readString().toUpperCase()));
            }
            else if(k.equals("ssl"))
            {
                config.setSSL(parser.readBoolean());
            }
            else if(k.equals("index"))
            {
                config.setIndexName(parser.readString());
            }
            else if(k.equals("partition"))
            {
                config.setPartition(parser.readInteger());
            }
            else if(k.equals("name"))
            {
                config.setName(parser.readString());
            }
            else if(k.equals("host"))
            {
                config.setHost(parser.readString());
            }
            else if(k.equals("port"))
            {
                config.setPort(parser.readInteger());
            }
            else
            {
                throw new IllegalArgumentException("illegal key '" + k + "' in engine def");
            }
        }
        while(parser.expect(com.bradato.util.parser.StringParser.TokenType.COMMA));
        return config;
    }

    /**
     * These instance listeners return null in STANDALONE mode, so callers must check before
     * starting them.
     */
    public PathChildrenCache indexerListener()
    {
        return (this.mode != EngineMode.STANDALONE) ? indexerListener(this.index) : null;
    }

    public PathChildrenCache searcherListener()
    {
        return (this.mode != EngineMode.STANDALONE) ? searcherListener(this.index) : null;
    }

    public PathChildrenCache engineListener()
    {
        return (this.mode != EngineMode.STANDALONE) ? engineListener(this.index) : null;
    }

    /**
     * Registers this def under /engines, /indexers or /searchers of its index as a child named
     * after the engine, with toBytes as its data.
     */
    public PersistentNode engineNode()
    {
        return (this.mode != EngineMode.STANDALONE) ? globalMapNode("/engines") : null;
    }

    public PersistentNode indexerNode()
    {
        return (this.mode != EngineMode.STANDALONE) ? globalMapNode("/indexers") : null;
    }

    public PersistentNode searcherNode()
    {
        return (this.mode != EngineMode.STANDALONE) ? globalMapNode("/searchers") : null;
    }

    /**
     * Version node for this partition: child "/<partition>" of the index's "/version" namespace,
     * so partition 3 of index "docs" is ".../docs/version/3".
     */
    public DataNode partitionVersion()
    {
        return (this.mode != EngineMode.STANDALONE) ? new DataNode(curator(this.index, "/version"), "/" + this.partition) : null;
    }

    /**
     * Returned only for non-standalone modes whose searcher flag is set; the lease node sits at
     * "/leases/<partition>/<name>".
     */
    public DataNode commitLease()
    {
        return (this.mode != EngineMode.STANDALONE && this.mode.searcher) ? new DataNode(curator(this.index, "/leases/" + this.partition), "/" + this.name) : null;
    }

    /**
     * Deletes the lease named by the argument, not this def's name, and only while its version
     * still matches stat; a lease that changed or is already gone is left alone without error.
     * Other checked exceptions are rethrown wrapped in RuntimeException.
     */
    public void deleteCommitLease(final String name, final Stat stat)
    {
        final CuratorFramework client = curator(this.index, "/leases/" + this.partition);
        try
        {
            client.delete().withVersion(stat.getVersion()).forPath("/" + name);
        }
        catch(final KeeperException.BadVersionException e)
        {
        }
        catch(final KeeperException.NoNodeException e)
        {
        }
        catch(final RuntimeException e)
        {
            throw e;
        }
        catch(final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Watches every lease of this partition, with their data cached.
     */
    public PathChildrenCache commitLeaseListener()
    {
        return (this.mode != EngineMode.STANDALONE) ? globalMap(this.index, "/leases/" + this.partition) : null;
    }

    /**
     * NodeCache over the same node that partitionVersion reads and writes.
     */
    public NodeCache partitionVersionListener()
    {
        return (this.mode != EngineMode.STANDALONE) ? new NodeCache(curator(this.index, "/version"), "/" + this.partition) : null;
    }

    /**
     * The static accessors work on any index and do not check the mode.
     */
    public static DataNode getAttribute(final String index, final Attribute name)
    {
        return new DataNode(curator(index), "/" + name);
    }

    public static NodeCache listener(final String index, final Attribute name)
    {
        return new NodeCache(curator(index), "/" + name);
    }

    public static PathChildrenCache indexerListener(final String index)
    {
        return globalMap(index, "/indexers");
    }

    public static PathChildrenCache searcherListener(final String index)
    {
        return globalMap(index, "/searchers");
    }

    /**
     * Watches the writer lock children of every partition of the index, while the instance
     * lockListener watches this partition only.
     */
    public static PathChildrenCache lockListener(final String index)
    {
        return globalMap(index, WRITER_LOCK_PATH);
    }

    /**
     * Unlike the other instance accessors, builds its cache even in STANDALONE mode.
     */
    public NodeCache lockListener()
    {
        return new NodeCache(writerLockCurator(this.index), "/" + this.partition);
    }

    public static CuratorFramework writerLockCurator(final String index)
    {
        return curator(index, WRITER_LOCK_PATH);
    }

    public static PathChildrenCache engineListener(final String index)
    {
        return globalMap(index, "/engines");
    }

    /**
     * Node data is cached by default; only searcherLockListener passes false.
     */
    private static PathChildrenCache globalMap(final String index, final String path)
    {
        return globalMap(index, path, true);
    }

    private static PathChildrenCache globalMap(final String index, final String path, final boolean cacheData)
    {
        return new PathChildrenCache(curator(index), path, cacheData);
    }

    private PersistentNode globalMapNode(final String path)
    {
        return new PersistentNode(curator(this.index, path), "/" + this.name, toBytes());
    }

    /**
     * Breaks this engine's own writer lock for its partition: the node data must equal toBytes,
     * and the node must be older than getUnlockTimeout. The delete carries the version that was
     * read, so a lock replaced between the read and the delete raises BadVersionException,
     * reported as IllegalStateException; an absent lock counts as already unlocked.
     */
    public void unlock()
    {
        BradatoLogger.getLogger(getClass()).info("Unlocking index: %s", this.toString());
        final CuratorFramework client = writerLockCurator(this.index);
        final String path = "/" + this.partition;
        try
        {
            final byte[] expected = toBytes();
            final Stat stat = new Stat();
            final byte[] actual = client.getData().storingStatIn(stat).forPath(path);
            if(!Arrays.equals(expected, actual))
            {
                throw new IllegalStateException("expected lock was [" + decode(expected)
                                                + "], actual lock was [" + decode(actual) + "]");
            }
            // Age is now minus the node's creation time, clamped at 0 when the local clock is
            // behind; with the default timeout a lock created 200000 ms ago is refused and one
            // 300001 ms old is removed.
            final long age = Math.max(0, System.currentTimeMillis() - stat.getCtime());
            if(age > getUnlockTimeout())
            {
                client.delete().withVersion(stat.getVersion()).forPath(path);
                BradatoLogger.getLogger(getClass()).info("Index unlocked: %s", this.toString());
            }
            else
            {
                throw new IllegalStateException("index engine is starting: age=" + age + "ms");
            }
        }
        catch(final KeeperException.NoNodeException e)
        {
        }
        catch(final KeeperException.BadVersionException e)
        {
            throw new IllegalStateException("lock version check failed");
        }
        catch(final RuntimeException e)
        {
            throw e;
        }
        catch(final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates "/<partition>" under the writer lock namespace with this def's bytes and returns a
     * Closeable whose close deletes it; returns null when the node already exists. Other failures
     * become LockObtainFailedException naming the namespace and path.
     */
    public Closeable writerLock() throws LockObtainFailedException
    {
        final CuratorFramework client = writerLockCurator(this.index);
        final String path = "/" + this.partition;
        final byte[] data = toBytes();
        try
        {
            client.create().forPath(path, data);
            return new PersistentLock(client, path);
        }
        catch(final KeeperException.NodeExistsException e)
        {
            return null;
        }
        catch(final Exception e)
        {
            throw new LockObtainFailedException("Failed to obtain index lock: " + client.getNamespace() + path, e);
        }
    }

    private static CuratorFramework curator(final String index)
    {
        return curatorForPath("/" + index);
    }

    private static CuratorFramework curator(final String index, final String path)
    {
        return curatorForPath("/" + index + path);
    }

    /**
     * Starts from the platform index client and appends the path to its namespace, so namespace
     * "ns" with "/docs/locks/writer" gives "ns/docs/locks/writer".
     */
    private static CuratorFramework curatorForPath(String path)
    {
        final CuratorFramework client = Platform.instance.getIndexCurator();
        return client.usingNamespace(client.getNamespace() + path);
    }

    /**
     * Handle on one node holding a UTF-8 string value, obtained through partitionVersion,
     * commitLease or getAttribute.
     */
    public static final class DataNode
    {
        private final CuratorFramework client;
        private final String path;

        private DataNode(final CuratorFramework client, final String path)
        {
            this.client = client;
            this.path = path;
        }

        /**
         * Removing a node that is already gone is not an error.
         */
        public void delete()
        {
            try
            {
                this.client.delete().forPath(this.path);
            }
            catch(final KeeperException.NoNodeException e)
            {
            }
            catch(final RuntimeException e)
            {
                throw e;
            }
            catch(final Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns null when the node does not exist; other failures propagate to the caller.
         */
        public String getValue() throws Exception
        {
            try
            {
                return decode(this.client.getData().forPath(this.path));
            }
            catch(final KeeperException.NoNodeException e)
            {
                return null;
            }
        }

        /**
         * Falls back to defaultValue for a missing node, text that is not an integer, or any other
         * Exception, rather than throwing.
         */
        public int intValue(final int defaultValue)
        {
            try
            {
                final String value = getValue();
                return (value != null) ? Integer.parseInt(value) : defaultValue;
            }
            catch(final Exception e)
            {
                return defaultValue;
            }
        }

        /**
         * Updates the node if it exists and creates it otherwise; if another client creates it
         * between the check and the create, NodeExistsException is caught and the value is written
         * with setData. Writes carry no version, so the last writer wins.
         */
        public void setValue(final String value) throws Exception
        {
            final byte[] bytes = encode(value);
            try
            {
                if(this.client.checkExists().forPath(this.path) != null)
                {
                    this.client.setData().forPath(this.path, bytes);
                }
                else
                {
                    this.client.create().forPath(this.path, bytes);
                }
            }
            catch(final KeeperException.NodeExistsException e)
            {
                this.client.setData().forPath(this.path, bytes);
            }
        }

        public void setValue(final int value) throws Exception
        {
            setValue(Integer.toString(value));
        }
    }

    /**
     * Unlike DataNode.intValue, text that is not an integer throws NumberFormatException here;
     * only null ChildData or null data map to defaultValue.
     */
    public static int getValue(final ChildData data, final int defaultValue)
    {
        return (data != null) ? decode(data.getData(), defaultValue) : defaultValue;
    }

    private static int decode(final byte[] data, final int defaultValue)
    {
        final String value = decode(data);
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }

    /**
     * Turns raw node bytes into text; null stays null.
     */
    public static String decode(final byte[] data)
    {
        return (data != null) ? new String(data, StandardCharsets.UTF_8) : null;
    }

    private static byte[] encode(final String data)
    {
        return data.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returned by writerLock; close deletes the lock node, treats a node that is already gone as
     * closed, and wraps other checked failures in IOException.
     */
    private static final class PersistentLock implements Closeable
    {
        private final CuratorFramework client;
        private final String path;

        private PersistentLock(final CuratorFramework client, final String path)
        {
            this.client = client;
            this.path = path;
        }

        @Override
        public void close() throws IOException
        {
            try
            {
                this.client.delete().forPath(this.path);
            }
            catch(final KeeperException.NoNodeException e)
            {
            }
            catch(final RuntimeException e)
            {
                throw e;
            }
            catch(final Exception e)
            {
                throw new IOException(e);
            }
        }
    }

    public static CuratorFramework searcherLockCurator(final String index)
    {
        return curator(index, SEARCHER_LOCK_PATH);
    }

    /**
     * Tracks only which searcher lock children exist; their data is not cached.
     */
    public static PathChildrenCache searcherLockListener(final String index)
    {
        return globalMap(index, SEARCHER_LOCK_PATH, false);
    }

    /**
     * Starts a cache and rethrows checked exceptions as RuntimeException, so callers need no
     * throws clause.
     */
    public static void start(final PathChildrenCache cache)
    {
        try
        {
            cache.start();
        }
        catch(final RuntimeException e)
        {
            throw e;
        }
        catch(final Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
