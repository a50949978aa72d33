package com.bradato.lucene.store.hadoop;

import com.bradato.sdk.error.IndexEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.SingleInstanceLockFactory;
import org.apache.lucene.store.block.BlockCache;
import org.apache.lucene.store.block.BlockDirectoryCache;
import org.apache.lucene.util.Accountable;

/**
 * Implementation of the Lucene Directory interface provided by
 * the Hadoop file system.
 */
public class HadoopDirectory extends Directory implements Accountable
{
	/**
	 * A thread factory for naming threads use to close file handles in
	 * an asynchronous fashion.
	 */
	private static final class DirectoryThreadFactory implements ThreadFactory
	{
		/**
		 * Every thread created by the shared executor joins this one group, whichever directory
		 * instance submitted the work.
		 */
		private final ThreadGroup group = new ThreadGroup("HadoopDirectory");
		
		@Override
		public Thread newThread(Runnable r) 
		{
			// The counter is static, so names stay unique across all directories in the JVM.
			return new Thread(group, r, "HadoopDirectory-" + totalThreads.incrementAndGet());
		}
	}
	
	/**
	 * Keeps track of total threads so names are unique between
	 * HDFS instances.
	 */
	private static final AtomicLong totalThreads = new AtomicLong();
	
	/**
	 * A single executor to be shared by all directory instances.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool
	(
		new DirectoryThreadFactory()
	);
	
	/**
	 * The size of a buffer used to read or write data.
	 */
	public static final int BUFFER_SIZE = 8192;
	
	/**
	 * The logger
	 */
	private final BradatoLogger log = BradatoLogger.getLogger(getClass());

	/**
	 * The access configuration.
	 */
	private final HadoopIndexStorage storage;
	
	/**
	 * The file system
	 */
	private final FileSystem fs;
	
	/**
	 * The path
	 */
	private final Path path;
	
	/**
	 * The block cache
	 */
	private final BlockDirectoryCache cache;
	
	/**
	 * The lock factory
	 */
	private final LockFactory lockFactory = new SingleInstanceLockFactory();
	
	/**
	 * The files that need to be sync-ed
	 */
	private final Map<String, Future<Close>> sync = new ConcurrentHashMap<>();
	
	/**
	 * Creates a new HDFS directory
	 * 
	 * @param fs The hdfs filesystem
	 * @param path The root path
	 * @param cache The cache, may be null
	 * @throws IOException 
	 */
	public HadoopDirectory(HadoopIndexStorage storage, FileSystem fs, Path path, BlockCache cache) throws IOException
	{
		this.storage = storage;
		this.fs = fs;
		this.path = path;
		this.cache = cache != null ? new BlockDirectoryCache(cache) : null;
	}
	
	/**
	 * The path
	 * 
	 * @return The path
	 */
	public Path getPath()
	{
		return this.path;
	}
	
	/**
	 * The file system
	 * 
	 * @return The file system
	 */
	public FileSystem getFileSystem()
	{
		return this.fs;
	}
	
	/**
	 * Adds an output stream to be closed asynchronously
	 * 
	 * @param name The name
	 * @param out The stream
	 */
	protected void close(String name, FSDataOutputStream out)
	{
		// A second close for the same name replaces the pending future in the map, so only the
		// newest close is ever waited on.
		sync.put(name, executor.submit(new Close(name, out)));
	}
		
	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.Directory#close()
	 */
	@Override
	public void close() throws IOException 
	{
		// Iterating the key set of a ConcurrentHashMap tolerates the removals made inside
		// waitForClose.
		for(String name : sync.keySet())
		{
			waitForClose(name);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * Renames a file
	 */
	@Override
	public void renameFile(String source, String dest) throws IOException 
	{
		// The pending close on the source must finish before the rename, or the stream could still
		// be writing under the old name.
		waitForClose(source);
		// A false result from rename is reported as an IOException.
		if(!fs.rename(new Path(path, source), new Path(path, dest)))
		{
			throw new IOException("Failed to rename " + source + " to " + dest + " in " + path);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.Directory#createOutput(java.lang.String, org.apache.lucene.store.IOContext)
	 */
	@Override
	public IndexOutput createOutput(String name, IOContext context) throws IOException 
	{
		final Path outputPath = new Path(path, name);
		final FsServerDefaults defaults = fs.getServerDefaults(outputPath);
		// OVERWRITE means an existing file with the same name is truncated rather than causing a
		// failure.
		final EnumSet<CreateFlag> flags = EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE);
		if(storage.isSyncBlock())
		{
			flags.add(CreateFlag.SYNC_BLOCK);
		}
		// Server default block size unless a positive flush or merge size overrides it; zero or a
		// negative value means no override.
		long blockSize = defaults.getBlockSize();
		if(context.context == IOContext.Context.FLUSH && storage.getFlushBlockSize() > 0)
		{
			blockSize = storage.getFlushBlockSize();
		}
		else if(context.context == IOContext.Context.MERGE && storage.getMergeBlockSize() > 0)
		{
			blockSize = storage.getMergeBlockSize();
		}
		// Default permissions are masked with the configured umask, matching what a plain create
		// would apply.
		FsPermission perms = FsPermission.getDefault().applyUMask(FsPermission.getUMask(fs.getConf()));
		FSDataOutputStream out = fs.create
		(
			outputPath, 
			perms, 
			flags, 
			defaults.getFileBufferSize(), 
			defaults.getReplication(), 
			blockSize, 
			null 
		);
		// The output takes over the stream, and its close hands the stream back to this directory
		// for the asynchronous close.
		return new HadoopIndexOutput(this, name, out);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.Directory#openInput(java.lang.String, org.apache.lucene.store.IOContext)
	 */
	@Override
	public IndexInput openInput(String name, IOContext context) throws IOException 
	{
		return new HadoopIndexInput(cache, fs, new Path(path, name), context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.Directory#deleteFile(java.lang.String)
	 */
	@Override
	public void deleteFile(String name) throws IOException 
	{
		// Waiting first stops a background close from finishing on a file after it has been
		// deleted.
		waitForClose(name);
		fs.delete(new Path(path, name), false);
		if(cache != null)
		{
			// Cached blocks for the name are dropped so a later file of the same name cannot read
			// stale data.
			cache.deleteFile(name);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.util.Accountable#ramBytesUsed()
	 */
	@Override
	public long ramBytesUsed() 
	{
		try
		{
			ContentSummary status = fs.getContentSummary(path);
			// Reports space used on the file system, which includes replication, not memory; any
			// failure yields 0.
			return status != null ? status.getSpaceConsumed() : 0;
		}
		catch(Throwable e)
		{
			return 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.util.Accountable#getChildResources()
	 */
	public Collection<Accountable> getChildResources() 
	{
		return null;
	}

	/**
	 * Gets the file status for a path by name.
	 * 
	 * @param name The relative name
	 * @return The status
	 * @throws IOException 
	 */
	private FileStatus getFileStatus(String name) throws IOException
	{
		return fs.getFileStatus(new Path(path, name));
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.Directory#fileLength(java.lang.String)
	 */
	@Override
	public long fileLength(String name) throws IOException 
	{
		return getFileStatus(name).getLen();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.Directory#listAll()
	 */
	@Override
	public String[] listAll() throws IOException 
	{
		FileStatus[] status = fs.listStatus(path);
		if(status == null)
		{
			// A null listing is treated as an empty directory.
			return new String[0];
		}
		List<String> names = new ArrayList<>(status.length);
		for(FileStatus s : status)
		{
			// Subdirectories are skipped, since Lucene expects flat file names only.
			if(!s.isDirectory())
			{
				names.add(s.getPath().getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.Directory#sync(java.util.Collection)
	 */
	@Override
	public void sync(Collection<String> names) throws IOException 
	{
		// We don't support flushing data to disk, but we can drop the
		// asynchronous close operations that have already completed
		if(sync.size() != 0)
		{
			long startTime = System.currentTimeMillis();
			int count = 0, waiting = 0;
			// Only finished closes are dropped here; pending ones stay so a later rename, delete
			// or close still waits for them.
			for(final Iterator<Future<Close>> iter = sync.values().iterator(); iter.hasNext();)
			{
				final Future<Close> future = iter.next();
				if(future.isDone())
				{
					count++;
					iter.remove();
					try
					{
						future.get();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
					catch (ExecutionException e)
					{
						throw new IOException("Failed to close hdfs file in " + path, e.getCause());
					}
				}
				else 
				{
					waiting++;
				}
			}
			long totalTime = System.currentTimeMillis() - startTime;
			log.debug
			(
				"Synced %d files in %dms for %s (%d pending)", 
				count, totalTime, path, waiting
			);	
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.Directory#makeLock(java.lang.String)
	 */
	@Override
	public Lock makeLock(String name) 
	{
		// The lock is held only in memory within this JVM, so it does not guard against a second
		// process on the same path.
		return lockFactory.makeLock(this, name);
	}
	
	/**
	 * Waits for the pending asynchronous close of a file, if any, and removes it from the map.
	 * Returns true only when a close was found and completed. A failed close is logged and
	 * thrown as an IOException.
	 */
	private boolean waitForClose(String name) throws IOException
	{
		Future<Close> future = sync.remove(name);
		if(future != null)
		{
			try 
			{
				final Close fd = future.get();
				log.debug
				(
					"Closed %s/%s in %dms", 
					path, 
					name,
					fd.totalTime
				);	
				return true;
			} 
			catch (InterruptedException e) 
			{
				// The interrupt flag is restored before converting to an IOException so callers
				// further up can still see it.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			} 
			catch (ExecutionException e) 
			{
				log.error
				(
					IndexEngineError.STORAGE_ERROR,
					e,
					"Failed to close hdfs file %s/%s",
					path,
					name
				);
				throw new IOException("Failed to close hdfs file " + path + "/" + name, e.getCause());
			}
		}
		return false;
	}
	
	/**
	 * An encapsulation of the logic for closing an hdfs file handle
	 * asynchronously.
	 */
	private static final class Close implements Callable<Close>
	{
		private final String name;
		private final FSDataOutputStream out;
		/**
		 * Written on the executor thread and read by the caller after Future.get; -1 means the
		 * close has not finished.
		 */
		private volatile long totalTime = -1;
		
		/**
		 * Creates a new close operation
		 * 
		 * @param out
		 */
		public Close(String name, FSDataOutputStream out)
		{
			this.name = name;
			this.out = out;
		}
		
		/* (non-Javadoc)
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public Close call() throws IOException 
		{
			// This close can be slow so do it in the background
			final long startTime = System.currentTimeMillis();
			try
			{
				out.close();
			}
			finally
			{
				// Set in finally so the time is recorded even when the close throws.
				totalTime = System.currentTimeMillis() - startTime;
			}
			return this;
		}
	}
}
