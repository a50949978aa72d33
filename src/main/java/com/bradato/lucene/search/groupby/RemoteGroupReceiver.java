/*
 * Receives group data and footers sent from other sessions, one stream per port. Each port's bytes
 * are written to its own temp file, created on first data for that port. It records the largest
 * term length reported in that port's footers, and a close releases every file it created.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.session.GroupReceiver;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.Closeables;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.lucene.store.IndexOutput;

/*
 * Block distributed groups and shard results to disk
 * in order to conserve memory
 */
public final class RemoteGroupReceiver implements GroupReceiver, Closeable {
    
    private final TempDirectory store;
    protected final TempFile[] buffers;
    protected final int[] maxTermLength;
    protected int fileCount;
    private Closeable resources;
    
    public RemoteGroupReceiver(TempDirectory store, int portCount) {
        fileCount = 0;
        resources = null;
        this.store = store;
        buffers = new TempFile[portCount]; 
        maxTermLength = new int[portCount];
    }
    
    public void receiveGroupFooter(int port, int footerMaxTermLength) throws IOException {
        // Keeps the largest value across footers for a port; footers of 12 and 30 leave 30.
        maxTermLength[port] = Math.max(maxTermLength[port], footerMaxTermLength);
    }
    
    public void receiveGroupData(int port, int len, ByteBuffer buf) throws IOException {
        // lazy open an appendable temp file for each port
        if (buffers[port] == null) {            
            // The file is registered in the resources chain, so close releases it, and it is
            // counted in fileCount.
            buffers[port] = new TempFile(store);
            resources = Closeables.valueOf(resources, buffers[port]);
            fileCount++;
        }
        IndexOutput output = buffers[port].create();
        // Copies len bytes from buf's current position, advancing that position.
        for (int i = 0; i < len; i++) {
            output.writeByte(buf.get());
        }
    }
    
    public void close() {
        Closeables.close(resources);
        resources = null;
    }    
}
