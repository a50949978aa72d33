/*
 * Reads an HDFS file for Lucene with positional reads: when a block cache is given, each read is
 * split at block boundaries and served from the cache, and a missing block is read whole from the
 * file and stored back in the cache. Seeking does nothing because every read passes its own
 * position to the stream. Clones share the open stream but get their own cache key and block
 * cursor, and only the original closes the stream.
 */
package com.bradato.lucene.store.hadoop;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.block.BlockCache;
import org.apache.lucene.store.block.BlockCacheKey;
import org.apache.lucene.store.block.BlockCacheLocation;
import org.apache.lucene.store.block.BlockDirectoryCache;

public final class HadoopIndexInput extends BufferedIndexInput
{
	private final Path path;
	private final FSDataInputStream input;
	private boolean clone = false;
	private final long fileLength;
	private final BlockCache cache;
	/**
	 * The key's block id marks the block last looked up, and location, bank and bankId remember
	 * where that block sits, so reads within one block skip repeated fetch and getBank calls.
	 */
	private BlockCacheKey cacheKey;
	private BlockCacheLocation location = null;
	private ByteBuffer bank = null;
	private int bankId = -1;
	
	/**
	 * Creates a new input.
	 * 
	 * @param path The path
	 */
	public HadoopIndexInput(BlockDirectoryCache dir, FileSystem fs, Path path, IOContext context) throws IOException
	{
		super(path.getName(), context);
		this.path = path;
		this.input = fs.open(path, HadoopDirectory.BUFFER_SIZE);
		FileStatus status = fs.getFileStatus(path);
		this.fileLength = status.getLen();
		if(dir != null)
		{
			this.cache = dir.getCache();
			// The cache key is built from the file name and its modification time.
			this.cacheKey = dir.openFile(path.getName(), status.getModificationTime());
		}
		else
		{
			this.cache = null;
			this.cacheKey = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.store.BufferedIndexInput#readInternal(byte[], int, int)
	 */
	protected void readInternal(byte[] b, int offset, int length) throws IOException 
	{
		long pos = getFilePointer();
		if(cache != null)
		{
			// blockRead returns at most the bytes left in the current block, so a span crossing a
			// boundary loops; with block size 32768 and block offset 32000, a 2000-byte read takes
			// 768 bytes, then 1232 from the next block.
			while(length > 0)
			{
				int amount = blockRead(pos, b, offset, length);
				pos += amount;
				length -= amount;
				offset += amount;
			}
		}
		else
		{
			input.readFully(pos, b, offset, length);
		}
	}
	
	/**
	 * Reads a block
	 * 
	 * @param pos The start position within the block
	 * @param b The buffer
	 * @param offset The offset within the buffer
	 * @param length The amount to read
	 * @return The amount actually read
	 * 
	 * @throws IOException 
	 */
	private int blockRead(long pos, byte[] b, int offset, int length) throws IOException
	{
		final long blockId = cache.getBlockId(pos);
		final int blockOffset = cache.getBlockOffset(pos);
		final int blockSize = cache.getBlockSize();
		// A block id of -1 never matches a real block, so resetting it forces a fresh fetch.
		if(blockId != cacheKey.getBlockId())
		{
			cacheKey.setBlockId(blockId);
			location = cache.fetch(cacheKey);
		}
		
		if(location != null && bankId != location.bankId)
		{
			bankId = location.bankId;
			bank = cache.getBank(location);
		}
		
		int amount = Math.min(length, blockSize - blockOffset);
		// When the cache read does not succeed, the whole block is loaded from the file below.
		if(cache.read(location, bank, blockOffset, b, offset, amount))
		{
			return amount;
		}
	
		// Not in the cache
		long blockPos = cache.getBlockPosition(blockId);
		// The last block can be short: with fileLength 100000 and blockPos 98304, only 1696 bytes
		// are read.
		int blockAmount = (int)Math.min(blockSize, fileLength - blockPos);
		byte[] blockBuffer = cache.getBlockBuffer();
		try
		{
			long startTime = System.currentTimeMillis();
			input.readFully(blockPos, blockBuffer, 0, blockAmount);
			final long readTime = System.currentTimeMillis() - startTime;
			System.arraycopy(blockBuffer, blockOffset, b, offset, amount);
			location = cache.store(cacheKey, blockBuffer, 0, blockSize, readTime);
			if(location == null)
			{
				// A failed store leaves no location, so the key is reset and the next read fetches
				// again.
				cacheKey.setBlockId(-1);
			}
		}
		finally
		{
			// The borrowed buffer goes back to the cache even when the read throws.
			cache.releaseBlockBuffer(blockBuffer);
		}
		return amount;
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.store.BufferedIndexInput#seekInternal(long)
	 */
	protected void seekInternal(long pos) throws IOException 
	{
		// Do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.BufferedIndexInput#close()
	 */
	@Override
	public void close() throws IOException 
	{
		// Clones share the original's stream, so closing a clone must leave it open.
		if(!clone)
		{
			input.close();
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.store.IndexInput#length()
	 */
	@Override
	public long length() 
	{
		return fileLength;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.store.BufferedIndexInput#clone()
	 */
	@Override
	public HadoopIndexInput clone()
	{
		HadoopIndexInput clone = (HadoopIndexInput)super.clone();
		if(cacheKey != null)
		{
			// The key is copied so block-id changes in one input do not move the other's cursor.
			clone.cacheKey = cacheKey.clone();
			clone.cacheKey.setBlockId(-1);
			clone.location = null;
			clone.bank = null;
			clone.bankId = -1;
		}
		clone.clone = true;
		return clone;
	}
}
