/*
 * Resolves a join clause by running its query over every segment and streaming the hits through a
 * foreign-key dispatcher, then serves the collected parents as per-segment scorers. The primary
 * and foreign keys are first coerced to one common type so their terms compare. Parent hits go to
 * a disk-backed writer when root or child scores are needed, and to a plain list otherwise. Child
 * hits are kept only when child documents are required.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryLimits;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;

abstract class MapReduceClause extends RemoteClause {

    private final TermDispatcher primaryKey;
    private final TermDispatcher foreignKey;

    protected final RootDocs docs;
    protected final ChildDocsWriter children;

    protected long searchNanos = 0;
    protected final DataType keyType;

    public MapReduceClause(final BradatoSearcher searcher, final ClauseQuery clause, final int clauseId, final int flags) throws IOException {

        super(searcher, clause, clauseId, flags);

        JoinTermsKey pk = getKey(searcher, clause.primaryKey);
        // Without a foreign key, the primary key field serves both sides.
        JoinTermsKey fk = getKey(searcher, clause.foreignKey != null ? clause.foreignKey : clause.primaryKey);

        // The shared key type takes the finer of the two date resolutions, and both keys are
        // coerced to it.
        final DataType pType = new DataType(pk.type(), pk.dateResolution(), pk.scale());
        final DataType fType = new DataType(fk.type(), fk.dateResolution(), pk.scale());

        // use the highest resolution of the two types.
        keyType = pType.coerceMaxDateResolution(fType);

        // coerce both keys to the same type.
        pk = pk.coerce(searcher, keyType);
        fk = fk.coerce(searcher, keyType);

        // primaryKey serves filtering and getPrimaryKey, while foreignKey is the collector fed
        // during resolve.
        primaryKey = pk.dispatcher(searcher, this, true);
        foreignKey = fk.dispatcher(searcher, this, false);

        if (scoreRootQuery || scoreChildQuery) {
            docs = searcher.register(new RootDocsWriter(searcher.getResources(), searcher.getSegmentOffsets(), searcher.getTempDirectory(), QueryLimits.getRootDocsBufferSize(searcher),
                    QueryLimits.getRootDocsSkipInterval(searcher)));
        } else {
            docs = new RootDocsList(searcher);
        }

        if (requireChildDocs) {
            children = searcher.register(new ChildDocsWriter(searcher.getResources(), searcher.getTempDirectory(), QueryLimits.getChildDocsBufferSize(searcher),
                    QueryLimits.getChildDocsSkipInterval(searcher)));
        } else {
            children = null;
        }

    }

    @Override
    public Clause.ClauseMode getClauseMode() {
        return Clause.ClauseMode.SCORER;
    }

    @Override
    public int cost() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isPreFilter() {
        return false;
    }

    @Override
    public boolean isForceFilter() {
        return false;
    }

    @Override
    public boolean isSyncPostResolve() {
        return true;
    }

    @Override
    protected ChildDocs resolveChildDocs() throws IOException {
        return children.documents();
    }

    @Override
    public BradatoQuery filter(final BradatoQuery base) {
        // Only required clauses narrow the base query by the primary key; optional ones leave it
        // untouched.
        return required ? primaryKey.filter(base) : base;
    }

    @Override
    public TermDispatcher getPrimaryKey() throws IOException {
        // When an outer constraint is set, callers get the key wrapped by it instead of the raw
        // dispatcher.
        return outerConstraint != null ? outerConstraint.apply(primaryKey) : primaryKey;
    }

    @Override
    public final void resolve(final BradatoSearcher searcher) throws IOException {

        // acl and weight are resolved before any segment is scored, because the bulk scorers below
        // are built from them.
        acl.resolve(searcher);
        weight.resolve(searcher);

        long startTime = System.nanoTime();

        final CoreReader reader = searcher.getIndexReader();

        for (int segmentId = 0; segmentId < reader.size(); segmentId++) {

            // skip this segment if it doesn't contain the foreign key.
            if (!foreignKey.isSegmentValid(segmentId)) {
                continue;
            }

            final LeafReaderContext segment = reader.getSegment(segmentId);

            // create a bulk scorer of all matching parent documents.
            final BulkScorer scorer = acl.bulkScorer(weight, segment, reader.getLiveDocs(segmentId));
            if (scorer != null) {
                // The dispatcher is bound to the segment before it collects, so it reads key
                // values from that segment; searchNanos records only the latest resolve.
                foreignKey.setSegment(segment);
                scorer.score(foreignKey);
            }
        }

        searchNanos = System.nanoTime() - startTime;
    }

    @Override
    public final RootDocsScorer scorer(final LeafReaderContext context) throws IOException {
        // Scorers are looked up by the segment's ordinal in the top-level reader.
        return docs.scorer(context.ord);
    }

    @Override
    public void collectParent(final int doc, final float score, final float childScore) throws IOException {
        docs.add(doc, score, childScore);
    }

    @Override
    public void collectChild(final int parent, final int port, final int doc) throws IOException {
        children.add(parent, port, doc);
    }

    private static JoinTermsKey getKey(final BradatoSearcher searcher, final FieldExpression field) throws IOException {
        return new JoinTermsField(searcher, field);
    }

}
