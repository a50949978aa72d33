/*
 * Passes every call to a base group context and attaches the HAVING expression as a child
 * collector. After each row the row sink is flushed, and at group end the group sink is flushed.
 * The expression's values then reach the add callbacks, which OR their truth into filterResult.
 * flushGroup accepts a group only when the base accepts it and the flag is set, and clears the
 * flag either way. Partial states moved through save and add carry the flag, and close reports the
 * counts to the query explain.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/** filters the groups using a HAVING criteria */
public final class FilterGroupContext extends FieldCollector implements GroupContext {

    /**
     * Flag byte written after the filter state; only TRUE_BYTE reads back as true.
     */
    private static final byte TRUE_BYTE = 1;
    private static final byte FALSE_BYTE = 0;
    private final QuerySearcher searcher;
    private final GroupContext base;
    private final FieldArgument filterArg;
    /**
     * Collects truth across all values of the current group; flushGroup clears it on both paths.
     */
    private boolean filterResult = false;
    private final Flushable rowSink;
    private final Flushable groupSink;
    private final FieldExpression filter;
    /**
     * Counts of accepted and flushed groups, reported and zeroed in close.
     */
    private long filterGroups = 0;
    private long totalGroups = 0;
    
    public static GroupContext valueOf(QuerySearcher searcher, GroupContext base, FieldExpression filter) throws IOException {
        // Without a filter the base is returned unwrapped. Otherwise the argument is built by the
        // base's builder, so it sees the same fields.
        return filter != null ? new FilterGroupContext(searcher, base, filter, base.builder().newArgument(filter)) : base;
    }
    
    private FilterGroupContext(QuerySearcher searcher, GroupContext base, FieldExpression filter, FieldArgument arg) throws IOException {
        this.searcher = searcher;
        this.base = base;
        this.filter = filter;
        this.filterArg = arg;
        // Makes this object the receiver of the argument's values at index 0, which routes them
        // into the add callbacks.
        filterArg.setParent(this, 0);
        // The scalar sink is flushed once per row and the aggregate sink once per group.
        this.rowSink = Flushables.resolve(arg.scalarSink());
        this.groupSink = Flushables.resolve(arg.aggregateSink());
    }
    
    @Override
    public GroupContext compile() throws IOException {
        base.compile();
        return this;
    }
    
    @Override
    public DocumentBuilder builder() {
        return base.builder();
    }
    
    @Override
    public void saveResult(DataOutput output) throws IOException {
        base.saveResult(output);
    }

    @Override
    public void loadResult(DataInput input) throws IOException {
        base.loadResult(input);
    }
    
    @Override
    public void save(DataOutput output) throws IOException {
        // Order is base state, filter state, then the flag byte, and add must read them back in
        // that order.
        base.save(output);
        filterArg.saveState(output);
        if(filterResult) {
            output.writeByte(TRUE_BYTE);
        } else {
            output.writeByte(FALSE_BYTE);
        }
    }
    
    @Override
    public void add(DataInput input) throws IOException {
        base.add(input);
        filterArg.addState(input);
        // A merged state can only set the flag, never clear it, so a group passes if any merged
        // part was true.
        if(input.readByte() == TRUE_BYTE) {
            filterResult = true;
        }
    }

    @Override
    public void startGroup(float score, BytesRef key) throws IOException {
        base.startGroup(score, key);
    }

    @Override
    public void addRow(RowDocs row) throws IOException {
        base.addRow(row);
        // Flushed after the base has taken the row, so scalar parts of the filter see that row.
        rowSink.flush();
    }

    @Override
    public boolean flushGroup() throws IOException {
        totalGroups++;
        // Flushed before the flag is read, since it pushes the aggregate values that set it.
        groupSink.flush();
        if(!base.flushGroup() || !filterResult) {
            filterResult = false;
            return false;
        } else {
            filterGroups++;
            filterResult = false;
            return true;
        }
    }

    @Override
    public SearchDocument getDocument() throws IOException {
        // Clears the filter's aggregate state before the base builds the document.
        filterArg.reset();
        return base.getDocument();
    }

    @Override
    public void reset() {
        filterArg.reset();
        base.reset();
    }

    @Override
    public void close() {
        base.close();
        // Reports only if a group was flushed. The counters are zeroed, so a later close does not
        // report the same groups again.
        if(totalGroups != 0) {
            QueryExplain explain = new QueryExplain();
            explain.add("filter", filter.toString());
            explain.add("filter-groups", filterGroups);
            explain.add("total-groups", totalGroups);
            searcher.addExplain("having", explain);
            filterGroups = 0;
            totalGroups = 0;
        }
    }

    @Override
    public void addBinary(int i, BytesRef value) {
        // A value is true when bytes or strings are non-empty, numbers, dates and money are
        // non-zero, or a decimal is not zero. Points and shapes always count as true.
        filterResult = filterResult || value.length > 0;
    }
    
    @Override
    public void addBoolean(int i, boolean value) {
        filterResult |= value;
    }

    @Override
    public void addInteger(int i, int value) {
        filterResult |= value != 0;
    }

    @Override
    public void addLong(int i, long value) {
        filterResult |= value != 0;
    }

    @Override
    public void addFloat(int i, float value) {
        // -0.0f compares equal to 0 and counts as false, while NaN compares unequal and counts as
        // true.
        filterResult |= value != 0;
    }

    @Override
    public void addDouble(int i, double value) {
        filterResult |= value != 0;
    }

    @Override
    public void addString(int i, CharSequence value) {
        filterResult = filterResult || value.length() > 0;
    }

    @Override
    public void addString(int i, BytesRef value) {
        filterResult = filterResult || value.length > 0;
    }

    @Override
    public void addDate(int i, long value) {
        filterResult |= value != 0;
    }

    @Override
    public void addMoney(int i, long value) {
        filterResult |= value != 0;
    }
    
    @Override
    public void addDecimal(int i, BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as false just like 0.
        filterResult = filterResult || value.compareTo(BigDecimal.ZERO) != 0;
    }

    @Override
    public void addPoint(int i, double x, double y) {
        filterResult = true;
    }
    
    @Override
    public void addShape(int i, Shape value) {
        filterResult = true;
    }
}
