/*
 * Runs a query and streams its results over a QueryResponseStream instead of returning them in one
 * response. search() picks a DocumentStream from the document mode and the join rollup mode,
 * derives the row limit, and builds a search collector, chained with a facet collector when facets
 * are streamed. It then runs the search and writes a summary QueryResponse with counts, timings,
 * facets and feedback. Collectors call back into this object for the buffer size, row offset and
 * limit, sort vector, child attributes and document writes, so search() must set those fields
 * before the collector runs.
 */
package com.bradato.lucene.search.stream;

import com.bradato.client.streaming.StreamClosedException;
import com.bradato.client.streaming.StreamMode;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.RewriteCache;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QueryResources;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.SearcherContext;
import com.bradato.lucene.search.SearcherView;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.AttributeUtils;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.FacetProducer;
import com.bradato.lucene.search.groupby.DefaultGroupStream;
import com.bradato.lucene.search.groupby.SortGroupStream;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.row.NullRowEnum;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.session.ChannelClosedException;
import com.bradato.lucene.session.Session;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.JoinRollupMode;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.relevancy.RelevancyFeature;

import java.io.IOException;

public final class StreamSearcher extends QuerySearcher
{
  private final QueryResponseStream stream;
  private final int bufferSize;
  private final boolean streamFacets;
  private final int sortLevels;
  /**
   * Starts as the shared default instance and is replaced in search() when rows are requested;
   * writeDocument always goes through the current value.
   */
  private DocumentStream documents = DocumentStream.getInstance();

  /**
   * Optional rows header collector
   */
  protected AttributeCollector attributes;

  /** track stream document write time */
  private long documentNanos = 0;

  /**
   * Set in search() before collectors are created, because createStream reads the limit to choose
   * a group stream.
   */
  private long rowLimit = 0;
  private long rowOffset = 0;

  public StreamSearcher(QueryResources res, SearcherContext sc, SearcherView sv, QueryResponseStream stream,
      QueryRequest queryRequest, SearchDocsRequest request) throws IOException
  {
    this(res, null, sc, sv, stream, queryRequest, request, null);
  }

  public StreamSearcher(QueryResources res, Session session, SearcherContext sc, SearcherView sv,
      QueryResponseStream stream, QueryRequest queryRequest, SearchDocsRequest request, RewriteCache rewrite)
      throws IOException
  {
    super(res, session, sc, sv, queryRequest, request, rewrite);
    int size = stream.getStreamRequest().getBufferSize();
    this.stream = stream;
    // A requested size of 0 or less becomes 16 * 1024 = 16384 rows.
    this.bufferSize = size < 1 ? 1024 * 16 : size;
    this.streamFacets = stream.getStreamRequest().isStreamFacets();
    // Number of sort keys, used to size the per-row sort vector.
    this.sortLevels = request.getSort().length;
  }

  @Override
  public RelevancyFeature[] getFeatures()
  {
    return null;
  }

  public DocumentStream documentStream()
  {
    return this.documents;
  }

  public void keepAlive() throws IOException
  {
    stream.keepAlive(false);
  }

  public String[] getSortVector()
  {
    // Only multi-partition searches with at least one sort key get a vector, and a new one on each
    // call: three sort keys give new String[3]; otherwise null.
    if (isMultiPartition() && sortLevels > 0) return new String[sortLevels];
    return null;
  }

  @Override
  public int getBufferSize()
  {
    return bufferSize;
  }

  public long getRowOffset()
  {
    return rowOffset;
  }

  public long getRowLimit()
  {
    return rowLimit;
  }

  public AttributeCollector attributes()
  {
    return attributes;
  }

  public void setChildren(RowDocs row, int localPort) throws IOException
  {
    // A row from the local port looks up its children by document alone, while a row from another
    // port also passes its port; this relies on attributes having been resolved in search().
    if (row.ports[0] == localPort)
    {
      row.children = attributes.get(row.docs[0]);
    } else
    {
      row.children = attributes.get(row.ports[0], row.docs[0]);
    }
  }

  public void writeDocument(RowDocumentBuilder rows, RowDocs row, float score, String[] sort) throws IOException
  {
    long start = System.nanoTime();
    try
    {
      documents.writeDocument(rows, row, score, sort);
    } finally
    {
      // Added in finally so time spent in a failed write still counts; search() subtracts this
      // total from the reported search time.
      documentNanos += System.nanoTime() - start;
    }
  }

  @Override
  protected BradatoCollector getSearchCollector(SearchDocsRequest request, BradatoWeight weight, long rows)
      throws IOException
  {
    // The checks run in order: a row tree from the weight wins, then group-by, then a zero row
    // limit (count and facet only), then unsorted, then relevancy sort, and last a field sort with
    // an empty row enum.
    RowEnum tree = weight.rows(this, RowEnum.View.SQL);
    if (tree != null)
    {
      return createStream(request, tree);
    }
    if (request.isGroupBy()) return createStream(request, new NullRowEnum());
    if (rows == 0) return new ResultStream(this); // just count and facet
    if (!request.isSorted()) return new ResultStream(this);
    if (request.isRelevancySort()) return new ScoreDocStream(this);
    return createStream(request, new NullRowEnum());
  }

  private BradatoCollector createStream(SearchDocsRequest request, RowEnum rows) throws IOException
  {
    if (request.isGroupBy())
    {
      // A sorted group-by uses the sorting group stream only with a positive row limit; a limit of
      // 0 falls back to the default group stream.
      if (request.isSorted() && this.getRowLimit() > 0)
      {
        return new SortGroupStream(this, request, rows);
      }
      return new DefaultGroupStream(this, request, rows);
    }
    return new RowStream(this, request, rows);
  }

  @Override
  public FacetBuilder getFacetBuilder(FacetRequest request, boolean segmented)
  {
    return new FacetStream(this, resources, stream, request, segmented);
  }

  @Override
  protected BradatoCollector getFacetCollector(SearchDocsRequest request, BradatoWeight weight, BradatoCollector search)
      throws IOException
  {
    // Without streamed facets the search collector runs alone and no facet collector is chained.
    if (streamFacets)
    {
      return super.getFacetCollector(request, weight, search);
    }
    return search;
  }

  @Override
  protected boolean isRowQuery()
  {
    // Any sort on fields rather than on relevancy forces a row query.
    if (request.isSorted() && !request.isRelevancySort()) return true;
    return super.isRowQuery();
  }

  @Override
  public void initialize() throws IOException
  {
    // Field collapsing is rejected before the base initialization runs.
    if (request.isFieldCollapse())
    {
      throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Streaming does not support field collapsing");
    }
    super.initialize();
  }

  @Override
  protected DocumentBuilder initializeGroupBySelect()
  {
    return null;
  }

  public void search(QueryRequest qr) throws IOException
  {
    try
    {
      final Session session = getSession();
      final long searchStart = System.nanoTime();

      // Rows needed, counted from the first row: rows 10 and offset 20 give 30. Zero or less keeps
      // the default document stream.
      long maxRows = qr.getRows() + qr.getOffset();
      if (maxRows > 0)
      {
        StreamMode docMode = stream.getStreamRequest().getDocumentMode();
        // FULL mode picks by group-by first, then by join rollup mode: AGGREGATE and SQL share the
        // aggregate stream and any other mode uses the tree stream. Modes other than FULL and ID
        // keep the current stream.
        if (docMode == StreamMode.FULL)
        {
          final JoinRollupMode mode = qr.getJoinRollupMode();
          if (request.isGroupBy())
          {
            documents = new GroupDocStream(this, stream, qr);
          } else if (mode == JoinRollupMode.AGGREGATE)
          {
            documents = new DocumentAggregateStream(this, stream, qr);
          } else if (mode == JoinRollupMode.SQL)
          {
            documents = new DocumentAggregateStream(this, stream, qr);
          } else
          {
            documents = new DocumentTreeStream(this, stream, qr);
          }
        } else if (docMode == StreamMode.ID)
        {
          documents = new DocumentIdStream(this, stream);
        }
      }

      // Group-by always needs a group stream, so a stream without a reader is replaced even when
      // no documents are written.
      if (request.isGroupBy() && documents.reader() == null)
      {
        documents = new NullGroupDocStream(this, qr);
      }

      final FacetProducer facetProducer = new FacetProducer(this, qr, isMultiPartition());
      // Multi-partition searches start at row 0; otherwise the query's offset is kept here.
      rowOffset = isMultiPartition() ? 0 : qr.getOffset();
      // Must be set before getSearchCollector, since createStream reads getRowLimit().
      rowLimit = documents.getLimit(maxRows);
      final BradatoWeight weight = initializeWeight(rowLimit);

      // Remote sessions are started before the collectors are created.
      if (session != null && session.isRemote()) session.start();

      BradatoCollector search = getSearchCollector(request, weight, rowLimit);
      final BradatoCollector chain = getFacetCollector(request, weight, search);

      if (session != null) chain.setSession(session);

      // Resolved before search(weight, chain) runs, because setChildren reads attributes while
      // rows are collected.
      attributes = AttributeUtils.resolve(weight.children(this));
      try
      {
        SearchDocs docs = new SearchDocs();
        stream.startDocuments(); // don't start docs unless searching.
        search(weight, chain);

        // The sync points follow the collector phases: the mode returned by postSearch after
        // searching, then a full SYNC after collect and postCollect.
        BradatoCollector.SyncMode sync = chain.postSearch();
        sync.sync(session);

        chain.collect(this, weight, docs);
        docs.close();

        chain.postCollect();
        BradatoCollector.SyncMode.SYNC.sync(session);

        final long dt = System.nanoTime() - searchStart;

        // Send the results to the caller
        QueryResponse response = new QueryResponse(qr);
        response.setDocuments(new SearchDocumentList(0));
        response.getDocuments().setNumberFound(docs.getTotalRows());
        response.getDocuments().setMaxScore(docs.getMaxScore());

        // Document write time is reported on its own: 50 ms in total with 20 ms spent writing
        // documents gives a search time of 30 ms and a result time of 20 ms.
        response.setSearchTime(LuceneUtils.nanosToMillis(dt - documentNanos));
        response.setResultTime(LuceneUtils.nanosToMillis(documentNanos));
        response.setHighlightTime(LuceneUtils.nanosToMillis(documents.getHighlightNanos()));

        if (streamFacets)
        {
          // Facets are built only when the producer has requests, but the session sync below runs
          // whenever facets are streamed.
          if (facetProducer.size() > 0)
          {
            long ft = System.nanoTime();
            response.setFacets(facetProducer.facet(docs));
            response.setFacetTime(LuceneUtils.nanosToMillis(System.nanoTime() - ft));
          }
          BradatoCollector.SyncMode.SYNC.sync(session);
        }

        QueryExplain explain = getExplain();
        explain.add("query", weight.explain());
        // The weight's explain is added under "query", and feedback is sent only when the explain
        // holds entries.
        if (explain.size() > 0)
        {
          feedback(explain.toString());
        }

        addFeedback(response);

        // The response carries an empty document list with only the total and max score set.
        stream.writeQueryResponse(response);
      } catch (StreamClosedException e)
      {
        log.debug("Streaming search closed from client side");
      }
    } catch (BradatoIOException aie)
    {
      throw aie;
    } catch (ChannelClosedException cce)
    {
      throw cce;
    } catch (IOException ioe)
    {
      // Any other IOException is wrapped as a search error, while BradatoIOException and
      // ChannelClosedException pass through unchanged.
      throw new BradatoIOException(SearchEngineError.SEARCH_ERROR, ioe, "Search failed: %s", ioe.getMessage());
    }
  }

  public void endDocuments() throws IOException
  {
    stream.endDocuments();
  }
}
