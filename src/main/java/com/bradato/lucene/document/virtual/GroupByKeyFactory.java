/*
 * Supplies the GROUPBYKEY virtual field, which exposes one column of the current group-by key.
 * eval on a single document yields a null value; createArgument checks that the query has a
 * group-by containing the requested column, then registers a builder through registerGroupKey. The
 * builder's addGroupKey decodes the key bytes with the column's FieldType codec, using the whole
 * key when the group-by has one column and slicing out the requested column when it has several.
 */
package com.bradato.lucene.document.virtual;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldContext;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.NullaryArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.BinaryUtils;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public class GroupByKeyFactory extends FieldExpressionFactory<GroupByKey> {

    @Override
    public FieldBuffer eval(DocumentContext context, final GroupByKey input)
        throws IOException {
        return new NullValue();
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder context, final GroupByKey source)
        throws IOException {

        final FieldContext query = context.getGroupBy();
        if (query != null) {
            final int columnId = source.getColumnId();
            // A column equal to or beyond the group-by size is reported as an error, e.g. column 2
            // of a two-column group-by.
            if (columnId < query.size()) {
                if (query.size() == 1) {
                    final FieldArgument builder =
                        new GroupByKeyBuilder(query.getType(columnId));
                    context.registerGroupKey(builder);
                    return builder;
                } else {
                    final FieldArgument builder =
                        new MultiValueGroupByKeyBuilder(query.getType(columnId), columnId, query.size());
                    context.registerGroupKey(builder);
                    return builder;
                }
            }
            throw new BradatoIOException(
                SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION,
                "Query's groupby expression does not contain column %d",
                columnId);
        }
        throw new BradatoIOException(
            SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION,
            "GroupByKey expression requested for query with no groupby specified");
    }

    /**
     * Single-column case: the key bytes are the value itself, and an empty key (length 0) collects
     * nothing.
     */
    private static final class GroupByKeyBuilder extends NullaryArgument {

        private final FieldType type;
        private final CacheField codec;

        public GroupByKeyBuilder(final FieldType type) {
            this.type = type;
            this.codec = type.newField("");
        }

        @Override
        public FieldType getType() {
            return type;
        }

        @Override
        public void addGroupKey(int i, BytesRef value) throws IOException {
            if (value.length != 0) {
                codec.setBinary(value);
                codec.collect(sink, sinkId);
            }
        }
    }

    /**
     * A multi-column key begins with a table of size four-byte end offsets, relative to the key
     * start, followed by the column data; column n runs from the end of column n-1, or from
     * dataOffset for column 0, up to its own end offset.
     */
    private static final class MultiValueGroupByKeyBuilder extends NullaryArgument {
        private final FieldType type;
        private final int columnId;
        private final BytesRef buffer = new BytesRef();
        private final CacheField codec;
        private final int dataOffset;


        public MultiValueGroupByKeyBuilder(final FieldType type, final int columnId, int size) {
            this.type = type;
            this.columnId = columnId;
            this.codec = type.newField("");
            // Data begins right after the offset table, e.g. 12 bytes in for three columns.
            dataOffset = 4 * size;
        }

        @Override
        public FieldType getType() {
            return type;
        }

        @Override
        public void addGroupKey(int i, BytesRef value) throws IOException {
            // For three columns and columnId 1, start is the int in bytes 0-3 and end the int in
            // bytes 4-7; an empty or inverted range collects nothing. The buffer points into the
            // key's own array instead of copying it.
            final int startOffset = (columnId == 0) ? dataOffset :
                BinaryUtils.decodeInt(value.bytes, value.offset + ((columnId-1) * 4));
            final int endOffset = BinaryUtils.decodeInt(value.bytes, value.offset + (columnId * 4));
            if (startOffset < endOffset) {
                buffer.offset = value.offset + startOffset;
                buffer.length = endOffset - startOffset;
                buffer.bytes = value.bytes;
                codec.setBinary(buffer);
                codec.collect(sink, sinkId);
            }
        }
    }

}
