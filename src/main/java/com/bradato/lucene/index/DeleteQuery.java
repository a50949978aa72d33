package com.bradato.lucene.index;

import com.bradato.lucene.cache.SegmentCaches;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.QueryResources;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearcherContext;
import com.bradato.lucene.search.ZoneKey;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.zone.ZoneQuery;
import com.bradato.lucene.util.DocumentMap;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.search.query.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Allows deletion to search the current data set for documents to delete.
 */
public class DeleteQuery {
  /** The core for this delete. */
  private final IndexCore                   core;
  /** The query to run the collection against. */
  private final BradatoQuery                query;
  /** The flags for the query. */
  private final Set<QueryFlags>             flags = EnumSet.noneOf(QueryFlags.class);
  /** The tables for the query. */
  private final Set<String>                 tables = new HashSet<String>();
  /** The collector for the query */
  private final DeleteCollector             collector;

  /** The zones being queried. */
  private final Zone[]                      zones;
  /** The id of the next zone to query. */
  private int                               zoneId = 0;
  /** The resolved zone contexts. */
  private List<ZoneContext>                 zoneReaders = null;
  
  /** 
   * Creates the query run to traverse all the segments of the zones
   * and delete the results.
   */
  public DeleteQuery(IndexCore core, Zone[] zones, Query query) throws IOException {
    this.core = core;
    // The query is converted once up front; traverse fills flags and tables, which isPrimitive
    // reads.
    this.query = core.deleteQueryFactory.convert(query, null);
    this.collector = new DeleteCollector(core);
    this.query.traverse(flags, tables);
    this.zones = zones;
  }
  
  /**
   * Gets the query.
   * @return The converted query.
   */
  public BradatoQuery getQuery() {
    return query;
  }
  
  /**
   * Gets the query as a zone query.
   * @return The query cast as a zone query, or null if it is not a zone query.
   */
  public ZoneQuery getZoneQuery() {
    if (query instanceof ZoneQuery) {
      return (ZoneQuery)query;
    } else {
      return null;
    }
  }
  
  /**
   * Returns TRUE if this can run the query against the core, FALSE if it has to run the process across all the zones.
   * 
   * @return TRUE if the query can be run on the core, FALSE otherwise.
   */
  public boolean isPrimitive() throws BradatoIOException {
    if (flags.contains(QueryFlags.MULTI_SEGMENT)) {
      return false;
    } 
    // Any real-time zone forces the per-zone path, as does a query flagged as spanning segments.
    for (Zone zone : zones) {
      if (zone.isRealTime()) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Pulls the dependency zones and performs the deletion across the zones.
   */
  public void delete() throws IOException {
    zoneId = 0;
    zoneReaders = null;
    // Starts a chain: each zone calls addZone back, which moves to the next zone, and the last
    // call runs the search; with no zones nothing is deleted.
    if (zones.length > 0) {
      zones[0].delete(this);
    }
  }
  
  /**
   * Adds a zone to perform a synchronized delete across.
   * @param zone The zone to add.
   */
  public void addZone(ZoneContext zone) throws IOException {
    // A null context still advances zoneId, so a zone with nothing to contribute is skipped
    // without breaking the chain.
    if (zone != null) {
      if (zoneReaders == null) {
        zoneReaders = new ArrayList<ZoneContext>();
      }
      zoneReaders.add(zone);
    }
    zoneId ++;
    if (zoneId < zones.length) {
      zones[zoneId].delete(this);
    } else {
      run();
    }
  }
  
  /**
   * Executes the delete across all the zoneReaders currently pulled.
   */
  private void run() throws IOException {
    // Runs only if at least one zone supplied a context.
    if (zoneReaders != null) {
      ZoneContext[] zr = zoneReaders.toArray(new ZoneContext[zoneReaders.size()]);
      SearcherContext searcher = new SearcherContext(core, core.searchers, zr);
      try {
        QueryResources qres = core.searchers.newQueryResources(System.currentTimeMillis(), searcher);
        try {
          // Fresh flags and tables are built for this run so the query resources see the tables
          // the query needs.
          Set<QueryFlags> flags = EnumSet.noneOf(QueryFlags.class);
          Set<String> tables = new HashSet<String>();
          query.traverse(flags, tables);
          qres.setTables(tables);
          ZoneKey zoneKey = new ZoneKey(zr.length);
          QuerySearcher context = new QuerySearcher(qres, searcher, searcher.getView(zoneKey));
          // Cleanup is nested so each resource is released in reverse order of creation even when
          // the search throws.
          try {
            context.search(query, collector);
          } finally {
            context.decref();
          }         
        } finally {
          qres.release();
        }
      } finally {
        searcher.close();
      }
    }
  }
    
  /**
   * Collector that deletes the matching documents from their zones.
   */
  private static class DeleteCollector extends Collector {
    /** The core we are deleting for. */
    private final IndexCore core;
    /** How many we have hit. */
    private int count = 0;
    /** The zone we are working on. */
    private Zone zone = null;
    /** The document map for the current segment. */
    private DocumentMap map = null;
    
    /** Creates the collection. */
    public DeleteCollector(IndexCore core) {
      this.core = core;
    }
    
    @Override
    public void setSegment(LeafReaderContext context) throws IOException {
      // Map and zone are reset per segment, so collect always resolves a segment-local doc against
      // its own segment's map and zone.
      map = SegmentCaches.valueOf(context).getDocumentMap();
      zone = core.getZone(ZoneReader.getZone(context));
    }

    @Override
    public void collect(int doc) throws IOException {
      // Deletes by the document's ID term through its owning zone.
      zone.delete(map.getTerm(doc));
      count++;
    }
  }
}
