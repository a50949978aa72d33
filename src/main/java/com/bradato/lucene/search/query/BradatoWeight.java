package com.bradato.lucene.search.query;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.AttributeUtils;
import com.bradato.lucene.search.attributes.CollapseAttributes;
import com.bradato.lucene.search.row.RowEnum;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;

public abstract class BradatoWeight extends Weight
{
    /**
     * Marked transient so it is not serialized; a deserialized weight resolves again on first use.
     */
    private transient boolean resolved = false;


    protected BradatoWeight(Query query)
    {
        super(query);
    }


    /**
     * Final and empty, so Lucene's term extraction always sees no terms; callers use
     * BradatoQuery.extractTerms instead.
     */
    @Override
    public final void extractTerms(Set<Term> terms)
    {
        // Lucene method -- not used by Bradato
    }


    public int flags()
    {
        return 0;
    }


    public abstract QueryExplain explain();


    /**
     * Resolves the weight against the searcher; called once before children or rows are created.
     */
    public abstract void resolve(BradatoSearcher searcher) throws IOException;


    /**
     * Gets the collapse that will be applied to the scorer.
     */
    public CollapseAttributes collapse(BradatoSearcher searcher) throws IOException
    {
        return null;
    }


    /**
     * Gets the attributes that will be applied to the scorer.
     */
    public AttributeCollector createChildren(BradatoSearcher searcher) throws IOException
    {
        return AttributeUtils.getDefault();
    }


    /**
     * Creates the rows for the given view.
     */
    public RowEnum createRows(BradatoSearcher searcher, RowEnum.View view) throws IOException
    {
        return null;
    }


    /**
     * resolve runs at most once per weight, before the first children or rows call, whichever
     * comes first.
     */
    public final AttributeCollector children(BradatoSearcher searcher) throws IOException
    {
        lazyResolve(searcher);
        return createChildren(searcher);
    }


    public final RowEnum rows(BradatoSearcher searcher, RowEnum.View view) throws IOException
    {
        lazyResolve(searcher);
        return createRows(searcher, view);
    }


    /**
     * There is no synchronization, so concurrent first calls may each run resolve.
     */
    private void lazyResolve(BradatoSearcher searcher) throws IOException
    {
        if (!resolved)
        {
            resolve(searcher);
            resolved = true;
        }
    }


    @Override
    public final Explanation explain(LeafReaderContext context, int doc) throws IOException
    {
        // Passing the segment's live docs means deleted documents explain as non-matching.
        return explain(context, context.reader().getLiveDocs(), doc);
    }


    /**
     * Explains the document, taking the accepted documents into account.
     */
    public abstract Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException;


    /**
     * Generates a non-matching explanation that includes the standard query weight description.
     */
    public final Explanation explainNoMatch(int doc)
    {
        return Explanation.noMatch(getDescription(doc));
    }


    protected String getDescription(int doc)
    {
        return String.format("weight(%s in %d)", getQuery(), doc);
    }
}
