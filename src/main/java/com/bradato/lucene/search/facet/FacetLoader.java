/*
 * Builds the in-memory facet for one field of one segment. load first gathers term statistics and
 * caps the term set at the field's limit by keeping the highest-ranked terms. It then picks a
 * storage layout from memory estimates and frequency counts: bit sets, per-document term lists,
 * document vectors, compressed or inverted lists, or a chain of two. Every term is then streamed
 * with its postings into the chosen loader, whose finish yields one facet or several wrapped in a
 * MergedFacet.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.search.facet.loader.BitSetLoader;
import com.bradato.lucene.search.facet.loader.ChainLoader;
import com.bradato.lucene.search.facet.loader.CompressedLoader;
import com.bradato.lucene.search.facet.loader.DocTermsLoader;
import com.bradato.lucene.search.facet.loader.DocVectorLoader;
import com.bradato.lucene.search.facet.loader.FacetDocsLoader;
import com.bradato.lucene.search.facet.loader.InvertedLoader;
import com.bradato.lucene.util.PriorityQueue;
import com.bradato.lucene.util.TopTerms;
import com.bradato.lucene.util.TopTerms.Entry;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public final class FacetLoader {


  private static final BradatoLogger log = BradatoLogger.getLogger(Facet.class);

  private final Resources malloc;
  private final LeafReader reader;
  private final FieldDef field;
  private final String facetField;
  
  public FacetLoader(Resources malloc, LeafReader reader, FieldDef field) {
    this.malloc = malloc;
    this.reader = reader;
    this.field = field;
    this.facetField = field.getFacetField();
  }
  
  /**
   * Bytes for a bit set over maxDoc documents, never below 4; maxDoc 100 gives 13.
   */
  private final static long bitSetMemUsage(int maxDoc) {
    return Math.max(4L,(maxDoc/8) + 1L);
  }
  
  
  public Facet load() throws IOException {
    // collect statistics
    FieldProperties properties = field.getProperties();
    
    final TermStatsCollector ts =
        properties.facetEnumMaxTerms > 0
            ? new TopStatsCollector(properties.facetEnumMaxTerms)
            : new TermStatsCollector();
    
    ts.collect(reader.terms(facetField));

    FacetInfo stats = new FacetInfo(ts,properties,reader.numDocs());
    boolean useBitSet = false;
    
    if ( stats.terms <= stats.maxTerms ) {
      // Inverted lists cost about 4 bytes per term plus 4 per posting, and bit sets 8 per term
      // plus one bitmap each. With 10 terms, 1,000,000 postings and maxDoc 1,000,000, that is
      // 4,000,040 against 1,250,090, a factor of about 31.25, so bit sets are used when
      // facetEnumFactor is at least that.
      long memUsage = stats.terms*4L + stats.totalFreq*4L;
      long bitSetUsage = stats.terms*8L + stats.terms*bitSetMemUsage(reader.maxDoc());
      
      final double factor = (((double)bitSetUsage)/memUsage)*100;
      if ( factor <= properties.facetEnumFactor )  {
        log.debug("Loading BitSet Facet %s: %s", field.getName(), stats);
        useBitSet = true;
      }
    }

    
    Terms terms = terms(stats);
    int  maxTerms = Math.min(stats.terms, stats.maxTerms);

    
    // A field with no terms gives an empty merged facet.
    if ( stats.terms == 0 ) {
      return new MergedFacet(new ArrayList<Facet>(),(reader.maxDoc()));
    } else if ( stats.terms > stats.maxTerms ) {
      // reset the statistics and populate them again from the reduced terms.
      ts.reset();
      ts.collect(terms);
    }
    
    FacetDocsLoader loader = null;
    
    if ( useBitSet ) {
      loader = new BitSetLoader(malloc, field, maxTerms);
    } else if ( ts.highFreqTerms > 0 ) {
      int invertTerms = ts.totalTerms;
      loader = new DocTermsLoader(malloc, field, ts.getHighFreqOrds(), terms, ts.highFreqTerms, reader.maxDoc());
      invertTerms-=ts.highFreqTerms;
      if ( invertTerms > 0 ) { 
        if ( ts.oneFreqTerms == invertTerms ) { 
          loader = ChainLoader.valueOf(loader, new DocVectorLoader(malloc, field, invertTerms));
        } else if ( properties.cacheCompressed() ) {
          loader = ChainLoader.valueOf(loader, new CompressedLoader(malloc, field, invertTerms));
        } else {
          loader = ChainLoader.valueOf(loader, new InvertedLoader(malloc, field, invertTerms, reader.maxDoc()));
        }
      }
    } else if ( maxTerms <= properties.facetEnumMaxTerms ) {
      loader = new DocTermsLoader(malloc, field, ts.getMatchAllOrds(), terms, maxTerms, reader.maxDoc());
    } else if ( ts.totalTerms == ts.oneFreqTerms ) {
      loader = new DocVectorLoader(malloc, field, maxTerms);
    } else if ( properties.cacheCompressed() ) {
      loader = new CompressedLoader(malloc, field, maxTerms);
    } else {
      loader = new InvertedLoader(malloc, field, maxTerms, reader.maxDoc());
    }

    log.debug("Loading Facet %s(%s): %s", field.getName(), loader,  stats);
    
    if ( terms != null ) {
      
      // Ordinals count from 0 in enumeration order, and the postings enum is reused for each term.
      TermsEnum iter = terms.iterator();
      int ord = 0;
      PostingsEnum docs = null;

      BytesRef term = iter.next();
      while(term != null ) {
        docs = iter.postings(null, docs, PostingsEnum.FREQS);
        loader.collect(term,ord,iter.docFreq(),docs);
        ord++;
        term = iter.next();
      }
    }
    
    List<Facet> segments = new ArrayList<Facet>(3);
    loader.finish(segments,reader.maxDoc());
              
    // A single facet is returned directly rather than wrapped.
    if ( segments.size() == 1) {
      return segments.get(0);
    }
    return new MergedFacet(segments, reader.maxDoc());
  }
  
  


  /**
   * Returns null when the field has no terms, and the top-ranked subset when the count exceeds the
   * limit.
   */
  private Terms terms(FacetInfo stats) throws IOException {

    Terms base = reader.terms(facetField);
  
    if ( base != null ) {
      
      if ( stats.terms > stats.maxTerms ) {
        log.warn(SearchEngineError.FACET_WARNING, "%s: Reducing facet terms from %d -> %d (facet counts will be approximate)",
            field.getName(), stats.totalTerms, stats.maxTerms);
        
        return topTerms(stats,base);
      } else {
        return base;
      }
    } else {
      return null;
    }
    
  }
  
  
  private static final class TopTermsQueue extends PriorityQueue<Entry> {
    
    public TopTermsQueue(int size) {
      super(size);
    }

    /**
     * A lower score counts as less, so entries are ranked by score and topTerms keeps up to
     * maxTerms of them.
     */
    @Override
    public boolean lessThan(Entry a, Entry b) {
      return a.score() < b.score();
    }
  }
  
  

  
  private TopTerms topTerms(FacetInfo stats, Terms terms) throws IOException {
    
    final TopTermsQueue queue = new TopTermsQueue(stats.maxTerms);
    Entry entry = new Entry();
    
    if ( terms != null ) {
      TermsEnum iter = terms.iterator();
      BytesRef term = iter.next();
      while(term != null ) {
        int freq = iter.docFreq();
        // Terms above the outlier cutoff score cutoff minus frequency, a negative number, so they
        // rank below every ordinary term; with cutoff 18, a term of frequency 50 scores -32.
        if ( freq > stats.outlierCutoff ) {
          entry.reset(term, stats.outlierCutoff-freq);
        } else {
          entry.reset(term, freq);
        }
        // insert hands back an entry to reuse, or null, in which case a fresh Entry is made.
        entry = queue.insert(entry);
        if ( entry == null ) {
          entry = new Entry();
        }
        term = iter.next();
      }
    }
    
    Entry[] result = new Entry[queue.size()];
    
    int i = 0;
    while ( queue.size() > 0 ) {
      result[i++] = queue.pop();
    }
    
    // Popped entries are put into Entry's natural order before being wrapped as TopTerms.
    Arrays.sort(result);
    
    return new TopTerms(terms,result);
  }
  

}
