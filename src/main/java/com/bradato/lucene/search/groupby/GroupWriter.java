package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.session.Session;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.ByteTermHash;
import com.bradato.lucene.util.Closeables;
import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/**
 * Groups query rows by a byte key in a hash built on int blocks, keeping
 * the score and row count of each group.
 * 
 * Group rows are accumulated up to the memory limit then flushed to disk in group order,
 * split into local and remote segments. When the group iterator is called the partial
 * results are merged and collapsed into a single iterator over the final results.
 * 
 * The writer should be closed to free any resources
 */

final class GroupWriter implements Closeable {

    private static final BradatoLogger log = BradatoLogger.getLogger(GroupWriter.class);
    // initial size of group arrays for index by group id
    private static final int INIT_TERM_CAPACITY = 100; 
    // block size for storing doc ids during accumulation
    protected static final int BLOCK_SHIFT = 16;
    /**
     * 65536 ints per block; an offset packs the block id in its high bits and the position in its
     * low 16 bits.
     */
    protected static final int BLOCK_SIZE = 1 << BLOCK_SHIFT;
    protected static final int BLOCK_MASK = BLOCK_SIZE - 1;
    
    protected final ByteTermHash hash;
    
    private final MemoryTracker malloc;
    private final TempDirectory store;   
    private final long bufferSize;
    private final long maxFileSize;
    // bytes needed to store a row in the blocks
    private final long rowMemSize;
    // size of in memory buffer
    private long memUsage = 0;
    // count of the number of files written
    private long fileCount = 0;
    private TempFile localTmpFile;
    private TempFile remoteTmpFile;
    // max ints needed to store each row (1 int, plus block size)
    private final int rowSize;                 
    // behavior of the hash map such as port decoding and sorting
    protected final RowCodec codec;
    
    /*
     * Hash map data structure built on buffers
     */
    protected float[] scores;
    /**
     * Holds the packed offset of each group's tail row; the tail slot stores the head, forming a
     * circular list.
     */
    protected int[] rowList; // tail of linked list;
    protected int[] rowCounts;
    protected final RowDocs currentRow; // node for adding rows, buffer in memory
    protected int[][] blocks;
    protected int[] block;    
    protected int blockOffset;
    protected int blockId;
    protected long totalRows; // total count of rows accumulated
    // 12 bytes per term: a float score, an int list tail offset and an int row count
    private final int termMemUsage = 12;
        
    // The segments argument in memory plus all on disk temporary merged segments
    private final List<Segment> segments = new ArrayList<Segment>();
    // stores the remote group results if any for session
    private final List<Segment> remoteSegments = new ArrayList<Segment>();        
    private Closeable resources;  
    // current group context serialized into shared disk segments
    private GroupContext groupContext;
    // collect remote group from sessions to write to shard
    private final RemoteGroupReceiver remoteGroups;

    // when rows per group is greater than this cutoff process the row into
    // the provided group context immediately and only store the keys,
    // this mitigates explosive disk usage for groups that are highly duplicated,
    // default is max so public facing API just needs to call setGroupContext to enable
    private int rowCutoff = Integer.MAX_VALUE;
    
    public GroupWriter(RowCodec codec, TempDirectory store, final long bufferSize, final long maxFileSize) {
        this(codec, DummyResources.get(), store, null, bufferSize, maxFileSize);
    }
    
    public GroupWriter(RowCodec codec, Resources resources, TempDirectory store, RemoteGroupReceiver remoteGroups, 
                        final long bufferSize, final long maxFileSize) {        
        this.resources = null;                            
        malloc = new MemoryTracker(resources);
        hash = new ByteTermHash(malloc);
        this.store = store;
        this.bufferSize = bufferSize;
        this.maxFileSize = maxFileSize;
        this.codec = codec;
        totalRows = 0;
        groupContext = null;
        this.remoteGroups = remoteGroups;
        rowSize = codec.blockSize() + 1;
        // Four bytes per int; for example a codec block size of 3 gives 4 ints, 16 bytes per row.
        rowMemSize = rowSize * 4l;
        blocks = new int[10][];        
        blockId = -1;
        // Starting at BLOCK_SIZE with id -1 forces the first addKey to allocate block 0.
        blockOffset = BLOCK_SIZE;        
        // initialize term state for group buffer map
        scores = malloc.newFloatArray(INIT_TERM_CAPACITY);
        rowList = malloc.newIntArray(INIT_TERM_CAPACITY);
        rowCounts = malloc.newIntArray(INIT_TERM_CAPACITY);
        memUsage = INIT_TERM_CAPACITY * termMemUsage;
        currentRow = new RowDocs(codec.size());
        // The hash is the first resource; temp files are chained onto it so close frees them all.
        this.resources = hash;
    }

    /*
     * specify group state to store for query, this has to be set before
     * accumulating results to write out groups to shared disk
     */
    public void setGroupContext(GroupContext value) throws IOException {
        // A cutoff of 1 folds the state of any group with two or more rows at flush time.
        groupContext = value.compile();
        rowCutoff = 1;
    }

    public long getMemoryUsage() {
        return hash.getMemoryUsage() + memUsage;        
    }

    public long getDiskUsage() {
        long diskSize = 0l;
        for (Segment segment : segments) {
            diskSize += segment.diskSize();
        }
        for (Segment segment : remoteSegments) {
            diskSize += segment.diskSize();
        }
        return diskSize;
    }
    
    public long getMemorySize() {
        return malloc.getMemoryUsage();
    }
    
    /**
     * Create a group iterator used to merge partial results.  The in memory
     * buffer is merged with all segments of the input. Groups must
     * be sorted in order for combine to work.
     * 
     * @param buffer iterator over the in memory groups
     * @param input list of partial results providing an iterator over sorted temp file
     * @return combined groups
     */
    private GroupEnum groups(GroupEnum buffer, List<Segment> input) throws IOException {
        // With no segments, the in-memory enumerator is returned as is, avoiding a merge queue.
        if (input.size() == 0) {
            return buffer;
        }
        GroupEnum[] s = new GroupEnum[input.size() + 1];
        // The buffer is placed last, so on equal keys disk segments come before it.
        s[input.size()] = buffer;
        for (int i = 0; i < input.size(); i++) {
            Segment segment = input.get(i);
            s[i] = new SegmentGroupEnum(i, codec, segment.data.open(), segment.startOffset, segment.endOffset, segment.maxTermLength);
        }       
        return new MultiGroupEnum(malloc, s);        
    }

    /**
     * Return a group enumerator over all segments, call close to release references
     */
    public GroupEnum groups() throws IOException {        
        // The segment id equals the count, keeping the in-memory groups after every disk segment.
        return groups(new LocalGroupEnum(segments.size(), this), segments);        
    }
    
    /*
     * Called after collection is finished,
     * write serialized groups and optionally group state to 
     * shared disk files indexed file
     */
    public boolean commit(Session session) throws IOException {
        // Compact and sort put the hash in key order, which the merge of remote groups needs.
        hash.compact();
        hash.sort();
        if (session != null) {                                                                          
            GroupDataOutput groupOutput = new GroupDataOutput(session);
            // fixed max term footer    
            int[] maxTermLength = new int[session.getPortCount()];
            // Get a group enumerator over all remote groups as is in memory
            GroupEnum enun = groups(new RemoteGroupEnum(remoteSegments.size(), this), remoteSegments);
            while (enun.nextGroup()) {
                BytesRef term = enun.key();
                // Groups are sorted by key, not port, so the output may switch ports often,
                // flushing each time.
                int port = codec.selectPort(term);
                groupOutput.setPort(port);
                // store max term length for footer
                maxTermLength[port] = Math.max(maxTermLength[port], term.length);                            
                groupOutput.writeVInt(term.length);
                groupOutput.writeBytes(term.bytes, term.offset, term.length); 
                groupOutput.writeInt(Float.floatToIntBits(enun.score()));
                int rows = enun.rows();
                // low bit marks that serialized group state follows
                int encodeRows = (rows << 1) | 1;
                groupOutput.writeVInt(encodeRows);                 
                // Assumes setGroupContext was called; every remote group is sent with state,
                // matching the low bit set above.
                enun.addState(groupContext);
                groupContext.save(groupOutput);
            }
            // flush buffer
            groupOutput.flush();
            // send group footer                
            for (int i = 0; i < maxTermLength.length; i++) {
                int maxLength = maxTermLength[i];
                if (maxLength != 0) {                
                    // Ports that got no groups have length 0 and receive no footer.
                    session.sendGroupFooter(i, maxLength);                
                }
            }                     
            // flush to remotes
            session.sync();
            // after blocking sync, add last buffered files
            // to segements, these files have a group footer, and must be
            // delimited with start/end offsets
            if (remoteGroups != null) {                
                // Received files are read from offset 0 to their end, one segment per port.
                for (int i = 0; i < remoteGroups.buffers.length; i++) {
                    if (remoteGroups.buffers[i] != null) {
                        segments.add(new Segment(remoteGroups.buffers[i], 0, remoteGroups.buffers[i].getFilePointer(), 
                                remoteGroups.maxTermLength[i]));                        
                    }
                }
            }
        }
        // if no segements or total rows = 0 nothing aggregated
        return segments.size() > 0 || totalRows > 0;
    }              
    
    /**
     * The old lengths are freed with the tracker after copying, keeping its count equal to live
     * arrays.
     */
    private void grow(int newLength) {
        int oldLength = scores.length;
        scores = malloc.copyOf(scores, newLength);
        malloc.freeFloatArray(oldLength);
        rowList = malloc.copyOf(rowList, newLength);
        malloc.freeIntArray(oldLength);
        rowCounts = malloc.copyOf(rowCounts, newLength);
        malloc.freeIntArray(oldLength);
        memUsage += termMemUsage * (newLength - oldLength);
    }
    
    /**
     * Row slot at offset holds the next link; inserting after the tail keeps tail linked back to
     * head.
     */
    private void listAdd(int termId, float score, int offset) {
                
        // Insert new row offset into the linked list of rows for the term
        int count = rowCounts[termId];
        // First row: its link slot points to itself, giving a one element circular list.
        if (count == 0) {            
            scores[termId] = score;
            rowCounts[termId] = 1;
            block[blockOffset] = offset;            
        } else {            
            scores[termId] += score;
            rowCounts[termId] += 1;
            int tail = rowList[termId];
            // Example: tail 65541 is block 1, position 5.
            int tailOffset = tail & BLOCK_MASK;
            int[] tailBlock = blocks[tail >> BLOCK_SHIFT];
            // add new row here, before tail row
            block[blockOffset] = tailBlock[tailOffset];
            // replace tail row with new row
            tailBlock[tailOffset] = offset; 
        }
        // row list points to the block offset of the tail of the list
        rowList[termId] = offset;
    }

    public int addKey(BytesRef key) throws IOException {
        // flush buffer when not enough row space        
        if (blockOffset + rowSize > BLOCK_SIZE) {            
            flushBlock();
        }
        int termId = hash.add(key);
        if (termId >= scores.length) {
            // Three int-sized arrays per term, so oversize uses 12 bytes per element.
            grow(ArrayUtil.oversize(1 + termId, Integer.BYTES * 3));
        }        
        return termId;
    }
    
    public void addRow(BytesRef key, float score, int[] ports, int[] docs) throws IOException {        

        int termId = addKey(key);        
        // The packed offset is taken before the write moves blockOffset past the row.
        listAdd(termId, score, blockOffset + (blockId * BLOCK_SIZE));
        // Row data starts one past the link slot.
        blockOffset = codec.write(block, blockOffset + 1, ports, docs);        
        memUsage += rowMemSize;          
        totalRows++;
    }               
    
    /**
     *  Set the current position to the given offset
     *  and return the offset of the next element in the
     *  block list
     */
    private int seek(int offset) {
        // Returns the link stored at the offset, i.e. the next row in the list.
        blockId = offset >> BLOCK_SHIFT;
        blockOffset = offset & BLOCK_MASK;
        block = blocks[blockId];
        return block[blockOffset];
    }      
     
    protected int listHead(int termId) {
        // Seeking the tail returns the head, the first row to read.
        return seek(rowList[termId]);
    }   
    
    /** 
     * Move to the start of the next block, flushing a segment
     * to disk first when the memory limit is exceeded
     */
    private void flushBlock() throws IOException {

        // get total mem usage, if above limit flush a segment
        if (getMemoryUsage() > bufferSize) {
            // Flushing resets blockId to -1, so the increment below restarts at block 0 and reuses
            // old blocks.
            flush();
        }
        blockOffset = 0;
        blockId++;
        // extend block arry, if needed
        if (blocks.length == blockId) {
            blocks = Arrays.copyOf(blocks, blocks.length + 10);
        }
        // reuse the block or allocate a new one
        block = blocks[blockId];
        if (block == null) {            
            block = malloc.newIntArray(BLOCK_SIZE);
            blocks[blockId] = block;
        }
    }
    
    /**
     * Walks the circular list from head for exactly rowCounts rows, so the loop ends without a
     * sentinel.
     */
    protected void addRows(GroupContext context, int termId) throws IOException {        
        // load each row of the term from the block and add
        int rows = rowCounts[termId];
        int nextOffset = listHead(termId);
        for (int r = 0; r < rows; r++) {
            nextOffset = seek(nextOffset);
            codec.read(block, blockOffset + 1, currentRow.ports, currentRow.docs);
            context.addRow(currentRow);
        }
    }
    
    private TempFile newTempFile(TempFile input) throws IOException {

        // A file past maxFileSize is closed off and a new one started; files are never split
        // mid-segment.
        if (input != null && input.getOutput() != null && input.getFilePointer() > maxFileSize) {                    
            input.flush();
            input = null;
        }
        if (input == null) {            
            input = new TempFile(store);
            // Registering the file here ensures close deletes it along with the hash.
            resources = Closeables.valueOf(resources, input);
            fileCount++;
            return input;
        }
        return input;    
    }
    
    /*
     * Flush current data to a sorted file on disk, consists
     * of encoded grouping keys and optional state
     */
    public void flush() throws IOException {
        hash.compact();
        hash.sort();                
        // create local tmp file to write compressed rows    
        localTmpFile = newTempFile(localTmpFile);
        // once file is opened creatint segment add to segments
        // close segment outputs between files
        IndexOutput localOutput = null;
        long localStartOffset = 0l;
        int localMaxLength = 0;
        int localKeys = 0;
        remoteTmpFile = newTempFile(remoteTmpFile);
        IndexOutput remoteOutput = null;
        long remoteStartOffset = 0l;
        int remoteMaxLength = 0;
        int remoteKeys = 0;
        // term input/output
        BytesRef term = new BytesRef();
        // Terms are visited in sorted order, so each segment written is key ordered.
        int keys = hash.size();
        for (int i = 0; i < keys; i++) {
            int termId = hash.get(i);            
            hash.getTerm(term, termId);                      
            if (codec.isLocal(term)) {
                // only add output when key count starts
                if (localKeys == 0) {
                    localOutput = localTmpFile.create();
                    localStartOffset = localOutput.getFilePointer();
                }
                // update max length
                localMaxLength = Math.max(localMaxLength, term.length);
                // append to end of this file
                flushRow(localOutput, term, termId);
                localKeys++;
            } else {
                if (remoteKeys == 0) {
                    remoteOutput = remoteTmpFile.create();
                    remoteStartOffset = remoteOutput.getFilePointer();
                }
                remoteMaxLength = Math.max(remoteMaxLength, term.length);
                flushRow(remoteOutput, term, termId);
                remoteKeys++;
            }
        }                
        if (localKeys != 0) {
            segments.add(new Segment(localTmpFile, localStartOffset, localOutput.getFilePointer(), localMaxLength));
        }
        if (remoteKeys != 0) {
            remoteSegments.add(new Segment(remoteTmpFile, remoteStartOffset, remoteOutput.getFilePointer(), remoteMaxLength));
        }        
        // reset term map
        hash.clear();
        // reset buffer info
        blockOffset = BLOCK_SIZE; 
        blockId = -1; 
        // keep spare block       
        Arrays.fill(scores, 0f);
        Arrays.fill(rowCounts, 0);
        // Arrays keep their grown size, so their memory is still counted.
        memUsage = scores.length * termMemUsage;
    }
    
    private void flushRow(IndexOutput output, BytesRef term, int termId) throws IOException {

        // encode row with term length, encoded score, and
        // and docs block using compression offsets
        output.writeVInt(term.length);
        output.writeBytes(term.bytes, term.offset, term.length);
        // write out score
        output.writeInt(Float.floatToIntBits(scores[termId]));
        int rows = rowCounts[termId];
        // Above the cutoff the rows are folded into group state, storing only keys and state.
        if (rows > rowCutoff) {
            // row count with low bit marking serialized state
            output.writeVInt((rows << 1) | 1);
            // process all rows now
            addRows(groupContext, termId);
            // store serialized state
            groupContext.save(output);
        } else {
            // encoded row count with low bit clear
            output.writeVInt(rows << 1);        
            // The codec is reset per group since its row encoding is relative to the previous row.
            codec.reset();
            int nextOffset = listHead(termId);
            for (int r = 0; r < rows; r++) {
                nextOffset = seek(nextOffset);
                codec.write(output, block, blockOffset + 1);
            }
        }
    }

    @Override
    public void close() {
        // null out references to avoid reuse after close call
        scores = null;
        rowList = null;
        rowCounts = null;
        blocks = null;
        block = null;
        // free the hash and all temp files
        Closeables.close(resources);
        resources = null;
    }    

    public QueryExplain explain() {
        long memUsage = getMemoryUsage();
        long memSize = getMemorySize();
        // Percent of tracked memory in use; a zero memory size yields NaN or infinity.
        double fill = (((double)memUsage) / ((double)memSize)) * 100.0;
        QueryExplain explain = new QueryExplain();
        explain.addCounter("segments", segments.size() + remoteSegments.size());
        if (remoteGroups != null) {
            explain.addCounter("files", fileCount + remoteGroups.fileCount);
        } else {
            explain.addCounter("files", fileCount);
        }
        explain.addPercent("buffer", fill);
        explain.addMemoryUsage("mem-usage", memSize);
        explain.addMemoryUsage("disk-usage", getDiskUsage());                
        return explain;
    }
    
    public String toString() {
        return explain().toString();
    }

    /**
     * Holds temp segment data file and offsets
     */
    private static final class Segment {
        
        private final TempFile data;
        private final long startOffset;
        private final long endOffset;
        private final int maxTermLength;

        public Segment(TempFile data, long startOffset, long endOffset, int maxTermLength) {
            this.data = data;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.maxTermLength = maxTermLength;            
        }

        public long diskSize() {
            // Segments share files, so size is the span between offsets, not file length.
            return endOffset - startOffset;
        }                                
    }
}
