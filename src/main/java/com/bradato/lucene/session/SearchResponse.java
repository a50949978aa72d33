package com.bradato.lucene.session;

import com.bradato.lucene.search.SearchDocs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A SearchResponse holds the header data of a search response frame.
 */
public class SearchResponse {
    
    /**
     * Bit flags in the header's first int; write and the constructor must keep the same bit
     * layout.
     */
    private static final int SORT_FLAG = 0x01;
    private static final int COLLAPSE_FLAG = 0x02;
    private static final int COLLAPSE_DESC_FLAG = 0x04;
    private static final int DIMENSIONAL_FLAG = 0x08;
    
    private final long searchTime;
    private final long totalRows;
    private final float maxScore;
    private final int rows;
    private final boolean sort;
    private final boolean collapse;
    private final boolean collapseDesc;
    private final boolean dimensional;
    private final int dimensions;
    
    /**
     * Reads fields in exactly the order write emits them: flags, search time, total rows, max
     * score, row count, then the dimension count only when the dimensional bit is set.
     */
    public SearchResponse(final ByteBuffer buffer) {
        final int flags = buffer.getInt();
        this.sort = (flags & SORT_FLAG) != 0;
        this.collapse = (flags & COLLAPSE_FLAG) != 0;
        this.collapseDesc = (flags & COLLAPSE_DESC_FLAG) != 0;
        this.dimensional = (flags & DIMENSIONAL_FLAG) != 0;
        this.searchTime = buffer.getLong();
        this.totalRows = buffer.getLong();
        this.maxScore = buffer.getFloat();
        this.rows = buffer.getInt();
        if (this.dimensional) {
            this.dimensions = buffer.getInt();
        } else {
            this.dimensions = 0;
        }
    }
    
    /**
     * Return the amount of time that the search request took on the server.
     * 
     * @return search runtime.
     */
    public long getSearchTime() {
        return (this.searchTime);
    }
    
    /**
     * Return the total number of rows which could potentially be returned
     * by this query.
     * 
     * @return total rows matching query.
     */
    public long getTotalRows() {
        return (this.totalRows);
    }
    
    /**
     * Return the maximum score for this block of rows.
     * 
     * @return max score.
     */
    public float getMaxScore() {
        return (this.maxScore);
    }
    
    /**
     * Get the sort ordering flag.
     * 
     * @return true if these rows are sorted result rows.
     */
    public boolean isSorted() {
        return (this.sort);
    }
    
    /**
     * Get the collapse flag.
     * 
     * @return true if these rows are collapsed result rows.
     */
    public boolean isCollapsed() {
        return (this.collapse);
    }
    
    /**
     * Get the collapse result descending flag.
     * 
     * @return true if collapse results are descending.
     */
    public boolean isCollapseDescending() {
        return (this.collapseDesc);
    }
    
    /**
     * Get the dimensional flag.
     * 
     * @return true if these rows are dimensional result rows.
     */
    public boolean isDimensional() {
        return (this.dimensional);
    }
    
    /**
     * Get the number of dimensions, or 0 if the rows are not dimensional.
     * 
     * @return number of dimensions.
     */
    public int getDimensions() {
        return (this.dimensions);
    }
    
    /**
     * Return the number of rows that this SearchResponse has.
     * 
     * @return total rows.
     */
    public int size() {
        return (this.rows);
    }
    
    @Override
    public String toString() {
        // The value printed as rows is the total row count, and the one printed as size is the row
        // count of this block.
        return (String.format(
                "SearchResponse[time=%d,rows=%d,maxScore=%.4f,sort=%s,dimensional=%s,collapse=%s,collapseDesc=%s,size=%d,dimensions=%d]",
                this.searchTime,
                this.totalRows,
                this.maxScore,
                this.sort,
                this.dimensional,
                this.collapse,
                this.collapseDesc,
                this.rows,
                this.dimensions));
    }
    
    /**
     * Writes only the header; the rows follow later. The row count is passed by the caller and may
     * differ from the total row count.
     */
    public static void write(final SessionChannel channel, final SearchDocs docs, final int rows, final long searchTime) throws IOException {
        final SearchDocs.Dimension[] dimensions = docs.getDimensions();
        channel.write(FrameType.SEARCH_RESPONSE);
        int flags = 0;
        flags |= docs.isSorted() ? SORT_FLAG : 0;
        flags |= docs.isCollapseEnabled() ? COLLAPSE_FLAG : 0;
        flags |= docs.isCollapseDescending() ? COLLAPSE_DESC_FLAG : 0;
        // A non-null dimension array, even an empty one, sets the flag and writes a count.
        flags |= dimensions != null ? DIMENSIONAL_FLAG : 0;
        channel.writeInt(flags);
        channel.writeLong(searchTime);
        channel.writeLong(docs.getTotalRows());
        channel.writeFloat(docs.getMaxScore());
        channel.writeInt(rows);
        if (dimensions != null) {
            channel.writeInt(dimensions.length);
        }
    }
}
