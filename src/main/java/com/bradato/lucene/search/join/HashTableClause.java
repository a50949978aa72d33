/*
 * Builds a hash join between root rows and clause rows. Each document's join term is hashed to a
 * port, and its row and fields are written either to the local HashTableWriter or through the
 * session to the remote port. The constructor wires a field pipeline: table 0 receivers take root
 * fields, the clause table receivers take child fields, and the on-clause argument reports to a
 * FieldFilter. merge copies each root/child pair into those receivers, flushes the sink and reads
 * the filter, so the receivers and the filter are shared state that must be filled before each
 * flush.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldFilter;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.NullFieldProducer;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryLimits;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.table.HashTableHandler;
import com.bradato.lucene.table.HashTableWriter;
import com.bradato.lucene.table.TempTable;
import com.bradato.lucene.util.BinaryUtils;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.lucene.util.HashUtils;
import com.bradato.lucene.util.NullDocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;

final class HashTableClause extends MapReduceClause implements HashTableHandler {

    private final HashTableWriter writer;
    private final DocumentBuilder fields;
    private final FieldArgument onClause;
    private final FieldProducer rootProducer;
    private final FieldProducer childProducer;
    private final FieldReceiver rootReceiver;
    private final FieldReceiver childReceiver;
    private final FieldFilter fieldFilter = new FieldFilter();

    /**
     * Flushing this sink evaluates the on-clause over whatever fields the root and child receivers
     * currently hold, leaving the verdict in fieldFilter.
     */
    private final Flushable fieldSink;

    public HashTableClause(BradatoSearcher searcher, ClauseQuery clause, int clauseId, int flags) throws IOException {
        super(searcher, clause, clauseId, flags);

        // plumb in the field pipeline for on-clause computation
        fields = searcher.getDocumentBuilder(CacheMode.FIELD);
        // The alias is registered before newArgument parses the constraint on the next line, so it
        // is already in place during parsing.
        fields.addTableAlias(".clause", clause.name);
        onClause = fields.newArgument(clause.constraint);
        // Table 0 is the root table and tableId is this clause's table; the receivers below are
        // the inputs of the same two tables, which merge fills.
        rootProducer = NullFieldProducer.valueOf(fields.getFieldProducer(0));
        childProducer = NullFieldProducer.valueOf(fields.getFieldProducer(tableId));
        rootReceiver = fields.getFieldReceiver(0);
        childReceiver = fields.getFieldReceiver(tableId);
        // The on-clause reports its result to fieldFilter, which merge reads through accept after
        // each flush.
        onClause.setParent(fieldFilter, 0);

        fieldSink = Flushables.resolve(onClause.getSink());

        // create the hash-table writer
        writer = new HashTableWriter(searcher.getResources(), searcher.getTempDirectory(),
                portCount, QueryLimits.getJoinBufferSize(searcher));
        searcher.register(writer);
    }

    @Override
    public boolean isSyncPostFlush() {
        return true;
    }

    @Override
    public void flush(BradatoSearcher searcher) throws IOException {
        // Passes this handler to the writer's merge; the per-term callback it receives is merge
        // below.
        writer.merge(this);
    }
    
    @Override
    public QueryExplain explain() {
        QueryExplain explain = clause.explain();
        explain.addTimeNanos("search-time", searchNanos);
        explain.add("keys", writer.explain());
        explain.add("root-docs", docs.explain());
        if (children != null)
            explain.add("child-docs", children.explain());
        explain.add("query", weight.explain());
        return explain;
    }
    
    @Override
    public FieldReceiver startParentRow(BytesRef term, int port, int doc, float score) throws IOException {
        return writer.startRow(port, term, true, doc, score);
    }

    @Override
    public FieldReceiver startChildRow(BytesRef term, int port, int doc, float score) throws IOException {
        return writer.startRow(port, term, false, doc, score);
    }

    @Override
    public void endRow(int port) throws IOException {
        writer.flushRow(port);
    }

    @Override
    public TermConsumer getTermConsumer(LeafReaderContext segment, boolean parent) throws IOException {
        if (parent)
            return new RowDispatcher(segment, rootProducer, 0, true);
        else
            return new RowDispatcher(segment, childProducer, tableId, false);
    }

    /**
     * Evaluates the on-clause over each root row and each child row
     * sharing the given term.
     */
    @Override
    public void merge(BytesRef term, TempTable rootTable, TempTable childTable) throws IOException {
        // Returns at once when the term has no root rows.
        if (rootTable.reset()) {
            do {
                // The child table is rewound for every root row; if it has no rows, no root can
                // match, so the whole term is skipped.
                if (!childTable.reset()) {
                    return;
                }
                int rootPort = rootTable.port();
                int rootDoc = rootTable.doc();
                float rootScore = rootTable.score();
                // childScore sums the scores of matching children only; for example, two matches
                // scoring 0.5 and 1.0 give 1.5 for this root.
                float childScore = 0.0f;
                boolean rootMatch = false;
                int childCount = 0;                      // count number of matching rows
                do {
                    // add next rows from each table
                    rootTable.addFields(rootReceiver);
                    childTable.addFields(childReceiver);

                    // apply the on-clause and check if all the on-clause constraints are met
                    fieldSink.flush();
                    if (fieldFilter.accept()) {
                        // A remote root's match is opened once, on its first accepted child, so
                        // roots without matches send nothing.
                        if (childCount == 0 && rootPort != localPort) {
                            session.startMatch(receiverId, rootPort, rootDoc);
                        }
                        childScore += childTable.score();
                        ++childCount;

                        // Children are forwarded only when child documents are being collected; a
                        // local root collects them directly, while a remote root's children go
                        // through the session.
                        if (children != null) {
                            if (rootPort == localPort) {
                                collectChild(rootDoc, childTable.port(), childTable.doc());
                            } else {
                                session.sendMatchChild(rootPort, childTable.port(), childTable.doc());
                            }
                        }
                    }
                } while (childTable.next());
                // A root is emitted only if at least one child passed the on-clause; a remote
                // match is closed with endMatch carrying the root score and the summed child
                // score.
                if (childCount != 0) {
                    if (rootPort == localPort) {
                        collectParent(rootDoc, rootScore, childScore);
                    } else {
                        session.endMatch(rootPort, rootScore, childScore);
                    }
                }
            } while (rootTable.next());
        }
    }

    /**
     * Parent and child rows are sent to their destination ports as they
     * are collected.
     */
    private final class RowDispatcher extends TermConsumer {

        /**
         * Added to segment-relative doc ids so rows carry index-wide ids, while the consumers
         * still take the segment-relative id.
         */
        private final int docBase;
        private final boolean parent;
        /**
         * One consumer per port, each feeding the produced fields into that port's receiver.
         */
        private final DocConsumer[] consumers;
        /**
         * An 8-byte buffer reused to encode int and long terms; each call overwrites it.
         */
        private final BytesRef numericTerm = new BytesRef(8); 

        /**
         * Create a new RowDispatcher for the specified segment.
         *
         * @param segment  The LeafReaderContext with in IndexReader for the segment.
         * @param producer The producer of fields (either a root- or child- producer).
         * @param tableId  The table id (either the root table or the clause table).
         * @param parent   True to create a parent row.
         * @throws IOException Thrown on field pipeline error.
         */
        public RowDispatcher(LeafReaderContext segment, FieldProducer producer, int tableId, boolean parent) throws IOException {
            docBase = segment.docBase;
            this.parent = parent;
            this.consumers = new DocConsumer[portCount];
            for (int i = 0; i < portCount; ++i) {
                if (i == localPort) {
                    // local port, send directly to writer
                    consumers[i] = NullDocConsumer.resolve(producer.resolve(segment, writer.getReceiver(i), tableId));
                } else {
                    // remote port, send to session
                    consumers[i] = NullDocConsumer.resolve(producer.resolve(segment, session.getFieldReceiver(i), tableId));
                }
            }
        }

        @Override
        public void addIntTerm(int term, int docId, float score) throws IOException {
            addTerm(BinaryUtils.encodeInt(numericTerm, term), docId, score);
        }

        @Override
        public void addLongTerm(long term, int docId, float score) throws IOException {
            addTerm(BinaryUtils.encodeLong(numericTerm, term), docId, score);
        }

        @Override
        public void addTerm(BytesRef term, int docId, float score) throws IOException {
            // Hashing the term picks the destination port, so equal terms from every segment land
            // on the same port and meet in its hash table.
            final int dport = HashUtils.hash(term, portCount);
            if (dport == localPort) {
                // local port, write directly to local HashTableWriter
                writer.startRow(dport, term, parent, docBase + docId, score);
                consumers[dport].addDoc(docId);
                writer.flushRow(dport);
            } else {
                // remote port, use a message to send to remote host
                session.startRow(dport, receiverId, term, parent, docBase + docId, score);
                consumers[dport].addDoc(docId);
                session.endRow(dport, receiverId);
            }
        }

    }

}
