/*
 * Writes a Lucene file to an HDFS stream through a buffer and a CRC32 checksum stream, tracking
 * the file pointer itself. Closing flushes the buffer, hflushes the stream and hands it to the
 * directory, which closes it in the background.
 */
package com.bradato.lucene.store.hadoop;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.lucene.store.IndexOutput;

public final class HadoopIndexOutput extends IndexOutput
{
	public static final int BUFFER_SIZE = 16384;
	private final String name;
	private final HadoopDirectory dir;
	private final FSDataOutputStream hdfs;
	private final CRC32 crc = new CRC32();
	private final OutputStream out;
	private long pos = 0;
	private boolean needFlushOnClose = true;
	
	/**
	 * Create a new HDFS index output
	 * 
	 * @param hdfs The HDFS output
	 */
	public HadoopIndexOutput(HadoopDirectory dir, String name, FSDataOutputStream hdfs) throws IOException  
	{
		super(name);
		this.name = name;
		this.dir = dir;
		this.hdfs = hdfs;
		// The buffer sits above the checksum stream, so the CRC only covers bytes that have left
		// the buffer.
		this.out = new BufferedOutputStream(new CheckedOutputStream(hdfs, crc), BUFFER_SIZE);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.IndexOutput#getFilePointer()
	 */
	@Override
	public long getFilePointer() 
	{
		return pos;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.IndexOutput#getChecksum()
	 */
	public long getChecksum() throws IOException {
		// Flushing first makes the CRC include every byte written so far.
		out.flush();
		return crc.getValue();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.DataOutput#writeByte(byte)
	 */
	@Override
	public void writeByte(byte b) throws IOException 
	{
		out.write(b);
		pos++;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.DataOutput#writeBytes(byte[], int, int)
	 */
	@Override
	public void writeBytes(byte[] b, int offset, int length) throws IOException 
	{
		out.write(b, offset, length);
		pos += length;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.lucene.store.IndexOutput#close()
	 */
	@Override
	public void close() throws IOException 
	{
		try 
		{
			if(needFlushOnClose ) 
			{
				// Clearing the flag before flushing keeps a repeated close from flushing again.
				needFlushOnClose  = false;
				out.flush();
			}	
			hdfs.hflush();
		} 
		finally
		{
			// Runs even if a flush fails, so the stream is always handed to the directory to
			// close.
			dir.close(name, hdfs);
		}
	}
}
