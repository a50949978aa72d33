package com.bradato.lucene.search.graph;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchemaUtils;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitSetScorer;
import com.bradato.lucene.search.query.ConstantWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.ordinal.DocTerms;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.query.GraphQuery;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

/**
 * Recursive query implementation using multiple iterations of simple queries.
 */
public class RecursiveQuery extends RefineQuery {
    /**
     * The name of the parameter controlling whether or not the search should allow cycles in the graph and
     * therefore include the starting documents, or whether cycles should not be allowed.
     */
    public static final String CYCLIC_PARAM         = "cyclic";

    /**
     * The value for the cyclic parameter if it is not specified.
     */
    public static final boolean DEFAULT_CYCLIC      = true;

    /**
     * The name of the parameter controlling whether or not the search should be limited to just the tree that goes
     * down the link field without going back up or across to find additional nodes. A depth of 0 or less implies
     * that this is not done.
     */
    public static final String TREE_PARAM           = "tree";

    /**
     * The value for the tree parameter if it is not specified.
     */
    public static final boolean DEFAULT_TREE        = false;


    private static enum GraphMode {
        CYCLIC, ACYCLIC, TREE
    };

    private final String linkField;
    private final String idField;
    private final int depth;
    private final GraphMode mode;
    
    /**
     * Creates a new instance of this class.
     * @param source the {@link GraphQuery} that generated this.
     * @param query the nested query to start with to perform the graph search.
     */
    public RecursiveQuery(GraphQuery source, BradatoQuery query) {
        super(query);
        this.linkField = source.getLinkField();
        this.idField = source.getIdField();
        this.depth = source.getDepth();
        // With depth 0 or less, both parameters are ignored and the mode is always CYCLIC. Only
        // CYCLIC's all-time term set guarantees that an unbounded search ends.
        boolean cyclic = depth > 0? source.getParameter(CYCLIC_PARAM, DEFAULT_CYCLIC) : true;
        boolean tree = depth > 0? source.getParameter(TREE_PARAM, DEFAULT_TREE) : false;
        if (tree) {
            mode = GraphMode.TREE;
        } else if (cyclic) {
            mode = GraphMode.CYCLIC;
        } else {
            mode = GraphMode.ACYCLIC;
        }
    }

    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException {
        // Do nothing
    }

    @Override
    public void traverse(Set<QueryFlags> flags, Set<String> tables) {
        super.traverse(flags, tables); // Traverse the inner query looking for expand flags
        // Results follow links between segments, so this query cannot be evaluated one segment at
        // a time.
        flags.add(QueryFlags.MULTI_SEGMENT);
    }

    @Override
    public BradatoQuery rewrite(IndexReader reader) throws IOException {
        BradatoQuery query = getSearchQuery();
        BradatoQuery rewrite = query.rewrite(reader);
        // The query is cloned only when the inner query changed, so an unchanged query returns
        // this same instance.
        if (rewrite != query) {
            RecursiveQuery clone = clone();
            clone.setSearchQuery(rewrite);
            return clone;
        } else {
            return this;
        }
    }
    
    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
        return new RecursiveWeight(BradatoSearcher.valueOf(searcher), super.createWeight(searcher, flags));        
    }
    
    /**
     * TREE uses the base Graph, which keeps no term set, so every term seen at a level is searched
     * again.
     */
    private Graph createGraph(BradatoSearcher searcher, String field) throws IOException {
        switch (mode) {
        case TREE:
            return new Graph(searcher, field);
        case ACYCLIC:
            return new AcyclicGraph(searcher, field);
        case CYCLIC:
        default:
            return new CyclicGraph(searcher, field);        
        }        
    }

    private FixedBitSet[] execute(BradatoSearcher searcher, BradatoWeight weight) throws IOException {
        FieldDef linkInfo = searcher.getFieldInfo(linkField);
        FieldDef idInfo = searcher.getFieldInfo(idField);
        // IDs are looked up in the join field of the ID field, so the two fields must first be
        // checked as joinable.
        IndexSchemaUtils.checkJoinable(linkInfo, idInfo);

        Graph graph = createGraph(searcher, idInfo.getJoinField());
        Resources malloc = searcher.getResources();
        CoreReader reader = searcher.getIndexReader();
        // These arrays are indexed by segment. A null entry means that segment has no documents or
        // no link values.
        FixedBitSet[] result = new FixedBitSet[reader.size()];
        FixedBitSet[] current = new FixedBitSet[reader.size()];
        DocConsumer[] terms = new DocConsumer[reader.size()];

        // Figure out the initial set of matching documents and the fetchers for the link field
        for (int i=0; i < reader.size(); i++) {
            LeafReaderContext segment = reader.getSegment(i);
            // Live docs are passed so deleted documents never enter the starting set.
            Scorer scorer = weight.scorer(segment, segment.reader().getLiveDocs());
            if (scorer != null) {
                current[i] = malloc.newBitSet(segment.reader().maxDoc());
                current[i].or(scorer);
            }
            DocTerms core = searcher.getDocTerms(linkInfo, i);
            if (core != null) {
                terms[i] = new TermCollector(graph, core);
            }
        }
            
        // We now have the initial set of documents that we need to search through. We are now going to collect all the 
        // link field values for those documents and recursively collect all the segment-local documents that match
        // those values.        
        int remainingDepth = depth > 0? depth+1 : -1;
        int levelCount = 0;
        do {
            // levelCount counts the documents whose link values were read at this level. It is 0
            // once a level finds no documents.
            levelCount = 0;

            // Collect result for this step
            for (int i=0; i<current.length; i++) {
                FixedBitSet next = current[i];
                if (next != null) {
                    // Link values are read before the level's bits are merged, and possibly
                    // cleared, below.
                    if (terms[i] != null) {
                        levelCount += collect(next, terms[i]);
                    }
                    // On a segment's first level, the bitset moves into result and the slot is
                    // nulled so the swap below cannot reuse it. On later levels it is merged, then
                    // cleared, so the swap can hand it to the graph as an empty target.
                    if (result[i] == null) {
                        result[i] = next;
                        current[i] = null;
                    } else {
                        result[i].or(next);
                        next.clear(0, next.length());
                    }
                }
            }
            
            // Advance to the next level
            for (int i=0; i<current.length; i++) {
                // The documents found through this level's terms become the next level. The graph
                // receives the emptied bitsets, or nulls, to fill.
                FixedBitSet tmp = current[i];
                current[i] = graph.docs[i];
                graph.docs[i] = tmp;
            }
            graph.reset();
            // Math.max keeps an unlimited search at -1 instead of counting down toward 0.
            remainingDepth = Math.max(-1, remainingDepth-1);
        } while (remainingDepth != 0 && levelCount > 0);

        return result;
    }

    private class RecursiveWeight extends ConstantWeight {
        private final BradatoSearcher searcher;
        private final BradatoWeight weight;
        private FixedBitSet[] docs;

        public RecursiveWeight(BradatoSearcher searcher, BradatoWeight weight) {
            super(RecursiveQuery.this, RecursiveQuery.this.getBoost());
            this.searcher = searcher;
            this.weight = weight;
        }

        @Override
        public QueryExplain explain() {
            return weight.explain();
        }
        
        @Override
        public void resolve(BradatoSearcher searcher) throws IOException {
            // The graph search runs once, on the first call from scorer or explain, and covers all
            // segments at the same time.
            if (docs == null) {
                weight.resolve(searcher);
                docs = execute(searcher, weight);
            }
        }

        @Override
        public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
            if (acceptDocs == null || acceptDocs.get(doc)) {
                resolve(searcher);

                int segmentId = context.ord;
                if (docs[segmentId] != null && docs[segmentId].get(doc)) {
                    // The explanation for a reached document comes from the inner weight.
                    return weight.explain(context, doc);
                }
            }
            return explainNoMatch(doc);
        }
        
        @Override
        public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
            resolve(searcher);
            return BitSetScorer.valueOf(docs[segment.ord], acceptDocs, getValue());
        }
    }
    
    @Override
    public RecursiveQuery clone() {
        return (RecursiveQuery)super.clone();
    }

    @Override
    public String toString(String defaultField) {
        return "GRAPH(" + super.toString(defaultField) + ')';
    }

    @Override
    public int hashCode() {
        // depth and mode are left out of the hash. This stays consistent with equals(), which
        // compares them as well.
        int hc = super.hashCode();
        hc = ObjectUtils.hashCode(hc, idField);
        hc = ObjectUtils.hashCode(hc, linkField);
        return hc;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof RecursiveQuery && super.equals(other)) {
            RecursiveQuery o = (RecursiveQuery)other;
            return depth == o.depth && mode == o.mode && ObjectUtils.equals(idField, o.idField) && ObjectUtils.equals(linkField, o.linkField);
        }
        return false;
    }
    
    /**
     * A class for finding the segment-local documents whose ID field match some given value. This class maintains
     * the state of the segments and is able to advance between levels.
     */
    private static class Graph {
        /**
         * Holds the documents found for the next level. execute() swaps these bitsets with its own
         * between levels, so Graph.add() must only ever OR into them.
         */
        protected final FixedBitSet[] docs;
        private final TermsEnum[] termEnums;
        private final PostingsEnum[] docsEnums;
        private final Bits[] liveDocs;
        private final int[] maxDoc;
        private final Resources malloc;
        
        /**
         * Creates a new instance of this class.
         * @param searcher the searcher to search for IDs.
         * @param field the name of the field with the IDs.
         * @throws IOException if an I/O error occurs.
         */
        public Graph(BradatoSearcher searcher, String field) throws IOException {
            this.malloc = searcher.getResources();
            CoreReader reader = searcher.getIndexReader();
            termEnums = new TermsEnum[reader.size()];
            docsEnums = new PostingsEnum[reader.size()];
            docs = new FixedBitSet[reader.size()];
            liveDocs = new Bits[reader.size()];
            maxDoc = new int[reader.size()];
            for (int i=0; i<termEnums.length; i++) {
                LeafReaderContext segment = reader.getSegment(i);
                maxDoc[i] = segment.reader().maxDoc();
                Terms terms = segment.reader().terms(field);
                if (terms != null) {
                    // Deleted documents are excluded when the postings are read in add().
                    liveDocs[i] = segment.reader().getLiveDocs();
                    termEnums[i] = terms.iterator();
                }
            }
        }
        
        /**
         * Adds the given value to this object. Documents with the given value will be collected in this object.
         * @param term the value to search for.
         * @throws IOException if an I/O error occurs.
         */
        public void add(BytesRef term) throws IOException {
            for (int i=0; i<termEnums.length; i++) {
                if (termEnums[i] != null && termEnums[i].seekExact(term)) {
                    PostingsEnum termDocs = termEnums[i].postings(liveDocs[i], docsEnums[i], 0);
                    
                    // Initialize the target bitset if we haven't already
                    FixedBitSet bits = docs[i];
                    if (bits == null) {
                        bits = malloc.newBitSet(maxDoc[i]);
                        docs[i] = bits;
                    }
                    
                    // Add all the terms to the target bitset. Save the PostingsEnum for reuse the next time we need it.
                    docs[i].or(termDocs);
                    docsEnums[i] = termDocs;
                }
            }
        }
        
        /**
         * Advances to the next level in the graph. 
         */
        public void reset() { 
        }
    }
    
    /**
     * A {@link Graph} subclass that allows cycles. This works by keeping track of all terms that have ever been
     * found.
     */
    private static final class CyclicGraph extends Graph {
        /**
         * This set spans all levels, so each term is searched at most once per query. That is what
         * ends a search with no depth limit.
         */
        private final Set<BytesRef> allTerms = new HashSet<>();
        
        /**
         * Creates a new instance of this class.
         * @param searcher the searcher to search for IDs.
         * @param field the name of the field with the IDs.
         * @throws IOException if an I/O error occurs.
         */
        public CyclicGraph(BradatoSearcher searcher, String field) throws IOException {
            super(searcher, field);
        }
        
        @Override
        public void add(BytesRef text) throws IOException {
            // We could get the same term reference back from the cursor, so this ensures that we copy the term.
            BytesRef term = BytesRef.deepCopyOf(text);
            // BytesRef compares by content, so the same value arriving from different documents is
            // searched only once.
            if (allTerms.add(term)) {
                super.add(term);
            }
        }
    }
    
    /**
     * A {@link Graph} subclass that does not allow cycles. This works by keeping track of only the terms that have
     * been found for the current level.
     */
    private static final class AcyclicGraph extends Graph {
        /**
         * Cleared at every level, so a term may be searched again at a later level. Cycles then
         * revisit documents until the depth limit stops them.
         */
        private final Set<BytesRef> newTerms = new HashSet<>();
        
        /**
         * Creates a new instance of this class.
         * @param searcher the searcher to search for IDs.
         * @param field the name of the field with the IDs.
         * @throws IOException if an I/O error occurs.
         */
        public AcyclicGraph(BradatoSearcher searcher, String field) throws IOException {
            super(searcher, field);
        }
        
        @Override
        public void add(BytesRef text) throws IOException {
            // We could get the same term reference back from the cursor, so this ensures that we copy the term.
            BytesRef term = BytesRef.deepCopyOf(text);
            if (newTerms.add(term)) {
                super.add(term);
            }
        }
                
        @Override
        public void reset() {
            newTerms.clear();
        }
    }
    
    /**
     * A class for adding terms to the graph from the values in a {@link DocTerms DocTerms}.
     */
    private static final class TermCollector implements DocConsumer {
        private final Graph graph;
        private final OrdinalCursor cursor;

        /**
         * Creates a new instance of this class.
         * @param graph the graph to add terms to.
         * @param terms the terms to get values from for each document.
         * @throws IOException if an I/O error occurs.
         */
        public TermCollector(Graph graph, DocTerms terms) throws IOException {
            this.graph = graph;
            this.cursor = terms.cursor();
        }

        @Override
        public void addDoc(int doc) throws IOException {
            int ord = cursor.seekDocument(doc);
            // Ordinal 0 ends the document's values; a document with no values adds nothing.
            while (ord != 0) {
                BytesRef term = cursor.getTerm(ord);
                if (term != null) {
                    graph.add(term);
                }
                ord = cursor.nextOrd();
            }
        }
    }
      
    /**
     * Iterates over all the set bits in the bit set and invokes the specified consumer with each one.
     * @param docs the bit set to iterate.
     * @param consumer the consumer to be invoked.
     * @return the number of matching bits.
     * @throws IOException if an I/O error occurs.
     */
    private static int collect(FixedBitSet docs, DocConsumer consumer) throws IOException {
        int length = docs.length();
        int count = 0;
        // An empty bitset has no bits to visit and yields a count of 0.
        if (length != 0) {
            int doc = docs.nextSetBit(0);
            while (doc != Integer.MAX_VALUE) {
                consumer.addDoc(doc);
                ++count;
                int target = doc + 1;
                // MAX_VALUE is the same sentinel that nextSetBit returns when no set bit remains.
                // The length check avoids calling nextSetBit on an index past the end.
                doc = target < length? docs.nextSetBit(target) : Integer.MAX_VALUE;
            }
        }
        return count;
    }
}
