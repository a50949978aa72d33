/*
 * Base weight for single-field queries: resolve does nothing, and explain filters by acceptDocs,
 * asks the subclass's explainDoc for the detail and wraps it with the annotation copied from the
 * query. The public static annotate formats "(op) query" and keeps the detail's match state and
 * value. PhraseQuery annotations are printed as field, colon and phrase; other objects use their
 * string form.
 */
package com.bradato.lucene.search.query;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.sdk.search.query.PhraseQuery;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.Bits;

/**
 * Query weight that works on a single field.
 */
public abstract class FieldWeight extends BradatoWeight
{
    protected final String annotatedOp;
    protected final Object annotatedQuery;


    protected FieldWeight(FieldQuery query)
    {
        super(query);
        // Copied once, so later annotate calls on the query do not reach an existing weight.
        this.annotatedOp = query.annotatedOp;
        this.annotatedQuery = query.annotatedQuery;
    }


    @Override
    public QueryExplain explain()
    {
        return null;
    }


    @Override
    public final void resolve(BradatoSearcher searcher) throws IOException
    {
    }


    @Override
    public final Explanation explain(LeafReaderContext segment, Bits acceptDocs, int doc) throws IOException
    {
        // Documents rejected by acceptDocs are reported as no match before explainDoc runs.
        if (acceptDocs != null && !acceptDocs.get(doc))
        {
            return explainNoMatch(doc);
        }

        Explanation detail = explainDoc(segment, doc);

        return annotate(detail, annotatedOp, annotatedQuery);
    }


    /**
     * Explains the document before the annotation is added.
     */
    protected abstract Explanation explainDoc(LeafReaderContext segment, int doc) throws IOException;
    
    
    private static Explanation annotate(Explanation detail, String message)
    {
        if (detail.isMatch())
        {
            // The wrapper keeps the detail's value and match state, so annotating never changes
            // the outcome.
            return Explanation.match(detail.getValue(), message, detail);
        }
        else
        {
            return Explanation.noMatch(message, detail);
        }
    }
    


    public static Explanation annotate(Explanation detail, String op, Object query)
    {
        // Example: op "near" with query "x" gives the message "(near) x"; a null query gives
        // "(near)", and a null op returns the detail unchanged.
        if (op != null)
        {
            if (query != null)
            {
                StringBuilder buffer = new StringBuilder();
                buffer.append('(').append(op).append(") ");
                toString(buffer, query);
                return annotate(detail, buffer.toString());
            }
            else
            {
                return annotate(detail, "(" + op + ")");
            }
        }
        else
        {
            return detail;
        }
    }



    private static void toString(StringBuilder buffer, Object query)
    {
        if (query instanceof PhraseQuery)
        {
            PhraseQuery phrase = (PhraseQuery) query;

            // A null field leaves out the "field:" prefix, so only the phrase text is printed.
            if (phrase.getField() != null)
            {
                buffer.append(phrase.getField()).append(':');
            }

            phrase.getPhrase().toString(buffer, true);
        }
        else
        {
            // Any other annotation object is printed through StringBuilder.append(Object).
            buffer.append(query);
        }
    }
}
