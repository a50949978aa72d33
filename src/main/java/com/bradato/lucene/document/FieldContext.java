/*
 * Evaluates a row's field expressions and an optional filter through a DocumentBuilder, and also
 * acts as the collector for the filter's output. The constructor turns each expression into a
 * FieldArgument and merges their sinks into one Flushable. The filter argument's parent is set to
 * this object, and its add overrides set filterResult whenever a value is truthy. flush is called
 * once per row: it flushes every sink, counts the row, reports whether the filter passed and
 * rearms filterResult for the next row. Without a filter, every row passes.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.row.RowConsumer;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

/**
 * Evaluates a set of field expressions per row, optionally applying a filter expression
 */
public final class FieldContext extends FieldCollector {
    /**
     * Shared empty array used when there are no sort fields, giving a fieldCount of 0.
     */
    private final static FieldExpression[] DEFAULT_FIELDS = new FieldExpression[0];

    private final DocumentBuilder builder;

    private final FieldExpression[] fields;
    private final FieldArgument[] args;
    /**
     * Number of output expressions; args may hold one extra slot after them for the filter.
     */
    private final int fieldCount;

    private final Flushable sink;

    private final FieldExpression filter;
    private final boolean filterDefault;
    /**
     * Per-row flag that the add overrides OR into; it returns to filterDefault after each passing
     * row.
     */
    private boolean filterResult;

    /**
     * Counters reported by explain: rows flushed in total and rows that passed the filter.
     */
    private long lookups = 0;
    private long matches = 0;


    public FieldContext(QuerySearcher searcher, CacheMode cacheMode, Sort[] sortFields, FieldExpression filter) throws IOException {
        // The sort fields' expressions become the evaluated fields, in RemoteMode.SORT.
        this(RemoteMode.SORT, searcher, cacheMode, getFieldExpressions(sortFields), filter);
    }


    public FieldContext(RemoteMode mode, QuerySearcher searcher, CacheMode cacheMode, FieldExpression[] fields, FieldExpression filter) throws IOException {
        // The builder inspects every expression, including the filter, before newArgument is
        // called for any of them.
        this.builder = new DocumentBuilder(mode, searcher, cacheMode);
        this.builder.inspect(fields);
        this.builder.inspect(filter);

        Flushable rs = null;

        this.filter = filter;
        this.fieldCount = fields != null ? fields.length : 0;

        // Setup filter expression column
        if(filter != null) {
            // The filter takes the slot after the last field, at index fieldCount, so field
            // indices are unaffected; with two fields the filter sits at args[2].
            this.args = new FieldArgument[this.fieldCount + 1];
            this.args[this.fieldCount] = this.builder.newArgument(filter);
            this.args[this.fieldCount].setParent(this, 0);
            this.filterDefault = false;
            this.filterResult = false;
            // Sinks are accumulated starting from null: the filter's first, then each field's in
            // index order.
            rs = Flushables.valueOf(rs, this.args[this.fieldCount].getSink());
        } else {
            this.args = new FieldArgument[this.fieldCount];
            this.filterDefault = true;
            this.filterResult = true;
        }

        // Setup field arguments
        for(int i = 0; i < this.fieldCount; ++i) {
            this.args[i] = this.builder.newArgument(fields[i]);
            rs = Flushables.valueOf(rs, this.args[i].getSink());
        }

        // Store field expressions
        this.fields = fields;
        this.sink = Flushables.resolve(rs);
    }

    public void addScore(float score) throws IOException {
        this.builder.addScore(score);
    }

    public void addGroupKey(BytesRef groupKey) throws IOException {
        this.builder.addGroupKey(groupKey);
    }

    public RowConsumer getRows(RowContext state) throws IOException {
        return this.builder.getRows(state);
    }


    /**
     * Counts only the output fields and excludes the filter slot.
     */
    public int size() {
        return this.fieldCount;
    }
    /**
     * Indices 0 to fieldCount-1 return fields; index fieldCount returns the filter argument when
     * one exists.
     */
    public FieldArgument get(int index) {
        return args[index];
    }


    public FieldType getType(int index) {
        return this.args[index].getType();
    }


    public SortMode getSortOrder(Sort sort) {
        return this.builder.getSortOrder(sort);
    }


    /**
     * Flush all of the field arguments
     *
     * @return true if the current row passed the filter
     */
    public boolean flush() throws IOException {
        // Sinks are flushed first so that any values the filter argument delivers to this
        // collector during the flush are seen before filterResult is read.
        this.sink.flush();
        this.lookups ++;

        // Without a filter, filterResult stays true, so every row matches. With a filter, it is
        // cleared to false only after a passing row, because a failing row has already left it
        // false.
        if(this.filterResult) {
            this.matches ++;
            this.filterResult = this.filterDefault;
            return true;
        } else {
            return false;
        }
    }

    public QueryExplain explain() {
        // Explain output exists only when a filter was given; it shows the filter text together
        // with the passing and total row counts.
        if(this.filter != null) {
            QueryExplain explain = new QueryExplain();
            explain.add("filter", this.filter.toString());
            explain.add("filter-rows", this.matches);
            explain.add("total-rows", this.lookups);
            return explain;
        } else {
            return null;
        }
    }
    @Override
    public void addBoolean(int column, boolean value) {
        // Values are OR-ed together, so a single truthy value makes the row pass; for example, a
        // filter yielding 0 and then 3 passes.
        this.filterResult = this.filterResult || value;
    }

    @Override
    public void addInteger(int column, int value) {
        this.filterResult = this.filterResult || (value != 0);
    }

    @Override
    public void addLong(int column, long value) {
        this.filterResult = this.filterResult || (value != 0);
    }

    @Override
    public void addFloat(int column, float value) {
        this.filterResult = this.filterResult || (value != 0);
    }

    @Override
    public void addDouble(int column, double value) {
        this.filterResult = this.filterResult || (value != 0);
    }

    @Override
    public void addString(int column, CharSequence value) {
        // An empty string or empty byte value counts as false, and a non-empty one as true.
        this.filterResult = this.filterResult || (value.length() > 0);
    }

    @Override
    public void addBinary(int column, BytesRef value) {
        this.filterResult = this.filterResult || (value.length > 0);
    }

    @Override
    public void addDate(int column, long value) {
        this.filterResult = this.filterResult || (value != 0);
    }

    @Override
    public void addMoney(int column, long value) {
        this.filterResult = this.filterResult || (value != 0);
    }

    @Override
    public void addDecimal(int column, BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as false just like 0.
        this.filterResult = this.filterResult || (value.compareTo(BigDecimal.ZERO) != 0);
    }

    @Override
    public void addPoint(int column, double x, double y) {
        // Any point or shape value counts as true.
        this.filterResult = true;
    }

    @Override
    public void addShape(int column, Shape value) {
        this.filterResult = true;
    }


    /**
     * Takes each sort's field expression in order; a null or empty sort array gives no fields.
     */
    private static FieldExpression[] getFieldExpressions(Sort[] sortFields) {
        if(sortFields == null || sortFields.length == 0) {
            return DEFAULT_FIELDS;
        } else {
            FieldExpression[] fields = new FieldExpression[sortFields.length];
            for(int i = 0; i < sortFields.length; ++i) {
                fields[i] = sortFields[i].getField();
            }
            return fields;
        }
    }

}
