package com.bradato.lucene.store.hadoop;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexFileStatus;
import com.bradato.admin.api.IndexSnapshotStatus;
import com.bradato.lucene.index.IndexRole;
import com.bradato.lucene.store.IndexStorage;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.Backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.util.ShutdownHookManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.block.BlockCache;
import org.springframework.beans.factory.InitializingBean;

public class HadoopIndexStorage extends IndexStorage implements InitializingBean
{
	/**
	 * Slab and buffer sizes are ints, so each must stay below 2 GB; total memory is a long and may
	 * be larger.
	 */
	public static final int DEFAULT_SLAB_SIZE = 134217728; // 128M
	public static final int DEFAULT_BLOCK_SIZE = 32768;
	public static final int DEFAULT_BUFFER_SIZE = 4194304; // 4M
	
	private boolean syncBlock = false;
	private long flushBlockSize = 1048576L;
	private long mergeBlockSize = 0L;
	
	/**
	 * Volatile so addStatus can read it without holding the lock that getCache uses to create it.
	 */
	private volatile BlockCache cache = null;
	
	private boolean directMemory = false;
	private int blockSize = DEFAULT_BLOCK_SIZE;
	private long totalMemory = DEFAULT_SLAB_SIZE;
	private int slabSize = DEFAULT_SLAB_SIZE;
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	
	private FileSystem fileSystem = null;
	private Path path;
	
	@Override
	public void afterPropertiesSet() throws BradatoException 
	{
		this.fileSystem = HadoopUtils.instance.getFileSystem();
		this.path = HadoopUtils.instance.getIndexPath();
	}
	
	/* (non-Javadoc)
	 * @see com.bradato.lucene.store.IndexStorage#addShutdownHook(java.lang.Runnable)
	 */
	@Override
	public void addShutdownHook(Runnable hook) 
	{
		try
		{
			// Registered at priority 11 with Hadoop's shutdown hook manager, which runs hooks by
			// priority, highest first.
			ShutdownHookManager.get().addShutdownHook(hook, 11);
		}
		catch(IllegalStateException e)
		{
			// This occurs when a shutdown is already in progress
			log.debug("Adding shutdown hook while shutdown in progress");
		}
		catch(Throwable e)
		{
			log.warn
			(
				IndexEngineError.SHUTDOWN_HOOK_ERROR,
				e, 
				"Failed to register shutdown hook: %s", 
				e.getMessage()
			);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bradato.lucene.store.IndexStorage#removeShutdownHook(java.lang.Runnable)
	 */
	@Override
	public void removeShutdownHook(Runnable hook) 
	{
		try
		{
			ShutdownHookManager.get().removeShutdownHook(hook);
		}
		catch(IllegalStateException e)
		{
			// This occurs when a shutdown is already in progress
			log.debug("Removing shutdown hook while shutdown in progress");
		}
		catch(Throwable e)
		{
			log.warn
			(
				IndexEngineError.SHUTDOWN_HOOK_ERROR,
				e, 
				"Failed to unregister shutdown hook: %s", 
				e.getMessage()
			);
		}
	}
	
	/**
	 * Allows snapshots to occur on a particular hdfs directory.
	 * 
	 * @param path The directory path
	 */
	private void allowSnapshot(final Path path)
	{
		// If we fail the snapshot may still work if the directory for
		// the snapshot is already enabled so instead of failing log
		// a warning and possibly have the snapshot fail later
		try
		{
			HadoopUtils.instance.allowSnapshot(fileSystem, path);
		}
		catch(BradatoException e)
		{
			log.warn
			(
				e.getErrorCode(),
				e,
				"Failed to allow snapshots for index directory [%s], snapshot creation may result in subsequent failure",
				path
			);
		}
	}
	
	@Override
	public void createSnapshot(BradatoEngine engine, Backup message) throws BradatoException 
	{
		final EngineDef config = engine.getEngineDef();
		// Only partition 0 takes the snapshot, since the snapshot root is the index directory
		// shared by all partitions.
		if(config.getPartition() == 0)
		{
			final String snapshotName = message.getSnapshotName();
			final Path root = getIndexFeatureDirectory(config);
			log.info("Creating HDFS Snapshot [%s] for [%s]", snapshotName, root);
			allowSnapshot(root);
			HadoopUtils.instance.createSnapshot(fileSystem, root, snapshotName);
		}
	}
	
	@Override
	public void deleteSnapshot(String indexName, String snapshotName) throws BradatoException 
	{
		final Path root = getIndexFeatureDirectory(indexName);
		HadoopUtils.instance.deleteSnapshot(fileSystem, root, snapshotName);	
	}
	
	/* (non-Javadoc)
	 * @see com.bradato.lucene.store.IndexStorage#getSnapshots(java.lang.String)
	 */
	@Override
	public IndexSnapshotStatus[] getSnapshots(String indexName) throws BradatoException 
	{
		Path root = getIndexFeatureDirectory(indexName);
		try {
			// Snapshots are listed under the hidden ".snapshot" path; any IO error, including no
			// snapshots being enabled, returns an empty array.
			FileStatus[] s = fileSystem.listStatus(new Path(root, ".snapshot"));
			IndexSnapshotStatus[] snapshots = new IndexSnapshotStatus[s.length];
			for(int i = 0; i < s.length; i++) 
			{
				snapshots[i] = new IndexSnapshotStatus();
				snapshots[i].setName(s[i].getPath().getName());
				snapshots[i].setUri(HadoopUtils.getUri(s[i].getPath()));
				snapshots[i].setTimestamp(s[i].getModificationTime());
			}
			Arrays.sort(snapshots);
			return snapshots;
		}
		catch(IOException e)
		{
			return IndexSnapshotStatus.EMPTY_ARRAY;
		}
	}
	
	@Override
	public HadoopTransactionStorage openTransactionStorage(EngineDef replica, String... path) 
	{
		Path root = getReplicaDirectory(replica);
		for(String name : path)
		{
			// Null path segments are skipped rather than added.
			if(name != null)
			{
				root = new Path(root, name);
			}
		}
		return new HadoopTransactionStorage(fileSystem, root);	
	}
	
	private void listFiles(List<IndexFileStatus> out, FileSystem fs, Path root)
	{
    	final FileStatus[] status;
    	try 
    	{
     		status = fs.listStatus(root);
    		if(status == null || status.length == 0)
    		{
    			return;
    		}
    		for(FileStatus s : status)
    		{
    			out.add(listFile(s));
    			// Directories are added to the list themselves and then walked recursively, so the
    			// output holds the whole tree.
    			if(s.isDirectory())
    			{
    				listFiles(out, fs, s.getPath());
    			}
    		}
    	}
    	catch(IOException e) 
    	{
    		// A directory that cannot be listed is logged and skipped; the entries gathered so far
    		// are kept.
    		log.debug("Error listing directory: %s", root);
    	}
	}
	
	@Override
	public IndexFileStatus[] listFiles(String indexName) 
	{
		ArrayList<IndexFileStatus> out = new ArrayList<>();
		listFiles(out, fileSystem, getIndexFeatureDirectory(indexName));
		return out.toArray(IndexFileStatus.EMPTY_ARRAY);
	}
	
	private static IndexFileStatus.Permission getPermission(FsAction action)
	{
		switch(action)
		{
		case EXECUTE:
			return IndexFileStatus.Permission.X;
		case WRITE:
			return IndexFileStatus.Permission.W;
		case WRITE_EXECUTE:
			return IndexFileStatus.Permission.WX;
		case READ:
			return IndexFileStatus.Permission.R;
		case READ_EXECUTE:
			return IndexFileStatus.Permission.RX;
		case READ_WRITE:
			return IndexFileStatus.Permission.RW;
		case ALL:
			return IndexFileStatus.Permission.RWX;
		default:
			// NONE and any other action map to null, so callers must accept a null permission.
			return null;
		}
	}
	
	private static IndexFileStatus listFile(FileStatus status)
	{
    	IndexFileStatus s = new IndexFileStatus();
    	s.setPath(HadoopUtils.getUri(status.getPath()));
    	s.setUser(status.getOwner());
    	s.setGroup(status.getGroup());
    	// Values are clamped so the status never shows a negative size or block size, nor a
    	// replication below 1.
    	s.setSize(Math.max(0, status.getLen()));
    	s.setReplication(Math.max(1, status.getReplication()));
    	s.setBlockSize(Math.max(0, status.getBlockSize()));
    	s.setDirectory(status.isDirectory());
    	s.setUserAccess(getPermission(status.getPermission().getUserAction()));
    	s.setGroupAccess(getPermission(status.getPermission().getGroupAction()));
    	s.setOtherAccess(getPermission(status.getPermission().getOtherAction()));
    	return s;
	}
	
	/* (non-Javadoc)
	 * @see com.bradato.lucene.store.IndexStorage#addStatus(com.bradato.admin.api.IndexEngineStatus)
	 */
	@Override
	public void addStatus(IndexEngineStatus status) 
	{
		if(directMemory)
		{
			status.setDiskCacheType("hdfs");
		}
		else
		{
			status.setDiskCacheType("hdfs(heap)");
		}
		final BlockCache c = this.cache;
		if(c != null)
		{
			c.addStatus(status);
		}
	}
	
	/**
	 * Creates the shared cache lazily on first use. A total memory of 0 or below turns caching off
	 * and returns null.
	 */
	synchronized BlockCache getCache()
	{
		if(cache != null)
		{
			return cache;
		}
		if(totalMemory > 0)
		{
			log.info("Initializing Block Cache");
			cache = new BlockCache
			(
				directMemory,
				totalMemory, 
				getActualSlabSize(),
				blockSize,
				getActualBufferSize()
			);
			return cache;
		}
		return null;
	}
	
	/**
	 * Gets the slab size, capped at the total memory.
	 * 
	 * @return The actual slab size
	 */
	private int getActualSlabSize()
	{	
		// Example: with 64M total and the default 128M slab, the slab shrinks to 64M.
		return totalMemory < slabSize ? (int)totalMemory : slabSize;
	}
	
	/**
	 * Gets the buffer size, at least one block.
	 * 
	 * @return The actual buffer size
	 */
	private int getActualBufferSize()
	{
		// standard read buffer size
		return bufferSize < blockSize ? blockSize : bufferSize;
	}
	
	public boolean isDirectMemory() 
	{
		return this.directMemory;
	}

	public void setDirectMemory(boolean value) 
	{
		this.directMemory = value;
	}
	
	public int getBlockSize() 
	{
		return this.blockSize;
	}
	
	public void setBlockSize(int value) 
	{
		// The block size must always be a power of 2 so throw if it isn't
		if(value < 1 || (value & value - 1) != 0)
		{
			throw new IllegalArgumentException
			(
				"Block size must be a power of 2, was " + value
			);
		}
		this.blockSize = value;
	}	
	
	public long getTotalMemory() 
	{
		return this.totalMemory;
	}
	
	public void setTotalMemory(long value) 
	{
		this.totalMemory = value;
	}

	public int getSlabSize() 
	{
		return this.slabSize;
	}
	
	public void setSlabSize(int value) 
	{
		this.slabSize = value;
	}
	
	public int getBufferSize() 
	{
		return this.bufferSize;
	}
	
	public void setBufferSize(int value) 
	{
		this.bufferSize = value;
	}
	
	/**
	 * Gets whether block writes are sync'd
	 * 
	 * @return true to sync blocks writes
	 */
	public boolean isSyncBlock()
	{
		return this.syncBlock;
	}
	
	/**
	 * Sets whether block writes are sync'd
	 * 
	 * @param value true to sync writes
	 */
	public void setSyncBlock(boolean value)
	{
		this.syncBlock = value;
	}
	
	/**
	 * Gets the block size to use on flush operations.
	 * <p>
	 * Small blocks sizes are beneficial to flush operations which
	 * typically will an immediate read back after the write.
	 * <p>
	 * On the other hand merge operations benefit from larger block
	 * sizes.
	 * </p>
	 * @return The block size
	 */
	public long getFlushBlockSize()
	{
		return this.flushBlockSize;
	}
	
	/**
	 * Sets the block size to use on flush operations.
	 * <p>
	 * Small blocks sizes are beneficial to flush operations which
	 * typically will an immediate read back after the write.
	 * </p>
	 * @param value The block size
	 */
	public void setFlushBlockSize(long value)
	{
		this.flushBlockSize = value;
	}
	
	/**
	 * Gets the block size to use on merge operations.
	 * <p>
	 * Small blocks sizes are beneficial to flush operations which
	 * typically will an immediate read back after the write.
	 * <p>
	 * On the other hand merge operations benefit from larger block
	 * sizes.
	 * </p>
	 * @return The block size
	 */
	public long getMergeBlockSize()
	{
		return this.mergeBlockSize;
	}
	
	/**
	 * Sets the block size to use on merge operations.
	 * <p>
	 * Small blocks sizes are beneficial to flush operations which
	 * typically will an immediate read back after the write.
	 * <p>
	 * On the other hand merge operations benefit from larger block
	 * sizes.
	 * </p>
	 * @param value The block size
	 */
	public void setMergeBlockSize(long value)
	{
		this.mergeBlockSize = value;
	}
	
	/**
	 * Gets the HDFS directory path for an index.
	 * 
	 * @param index The index name
	 * @return The path
	 */
	public Path getIndexFeatureDirectory(String index)
	{
		return HadoopUtils.instance.getIndexPath(this.path, index);
	}
	
	/**
	 * Gets the HDFS directory path for the index of an engine.
	 * 
	 * @param replica The engine definition
	 * @return The path
	 */
	public Path getIndexFeatureDirectory(EngineDef replica)
	{
		return getIndexFeatureDirectory(replica.getIndexName());
	}
	
	/**
	 * Gets the HDFS directory path for the partition of an engine.
	 * 
	 * @param replica The engine definition
	 * @return The path
	 */
	public Path getReplicaDirectory(EngineDef replica)
	{
		return new Path(getIndexFeatureDirectory(replica), replica.getPartitionName());
	}
	
	/**
	 * Gets the HDFS directory path for an engine, zone and role combination.
	 * 
	 * @param replica The engine definition
	 * @return The path
	 */
	protected Path getIndexDirectory(EngineDef replica, String zone, IndexRole role)
	{
		Path p = getReplicaDirectory(replica);
		p = new Path(p, zone);
		p = new Path(p, role.getPath());
		return p;
	}
		
	/* (non-Javadoc)
	 * @see com.bradato.lucene.store.IndexStorage#openIndexDirectory(com.bradato.platform.engine.EngineDef, java.lang.String, com.bradato.lucene.index.IndexRole)
	 */
	@Override
	public Directory openIndexDirectory(EngineDef replica, String zone, IndexRole role) throws BradatoIOException 
	{
		// This will ensure that there is a single cache that may
		// be shared by all of the open HDFS directories
		BlockCache c = getCache();
		
		// The directory path
		final Path p = getIndexDirectory(replica, zone, role);
		
		// Open the directory
	    log.info("Initializing Directory: %s", p);
		try
		{
			// The directory is created before opening so a new zone or role starts with an empty
			// path.
			HadoopUtils.instance.mkdirs(fileSystem, p);
			return new HadoopDirectory(this, fileSystem, p, c);
		}
		catch(Exception e)
		{
			throw new BradatoIOException(IndexEngineError.OPEN_FAILED, e, "Failed to open directory at %s: %s", p, e.getMessage());
		}
	}

}
