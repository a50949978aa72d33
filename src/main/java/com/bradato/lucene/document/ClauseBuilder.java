/*
 * Gathers, for one named clause, which fields are wanted, which collectors receive them, and the
 * readers that must produce them. Requesting a field lazily creates one real-time reader or one
 * stored-field reader, registers it with the searcher, and adds it to this builder's producer
 * list. Collectors are then kept as chains keyed by field name in fields. getFieldProducer and
 * getFieldReceiver hand out the optimized producer list and this object only once at least one
 * name is registered; otherwise they return null.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.cache.DocCacheReader;
import com.bradato.lucene.document.cache.FieldAcceptor;
import com.bradato.lucene.document.cache.FieldReader;
import com.bradato.lucene.document.cache.StoredFieldReader;
import com.bradato.lucene.document.cache.TermVectorCache;
import com.bradato.lucene.document.cache.TermVectorReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.rtf.RealTimeFieldReader;
import com.bradato.lucene.search.rtf.RealTimeTermVector;

import java.util.HashMap;
import java.util.Map;

class ClauseBuilder implements ClauseProducer, FieldReceiver, FieldAcceptor {
  
  protected final String name;
  private FieldProducerList readers = new FieldProducerList();
  /**
   * Maps a field name to its collector chain. A key holding null marks a field that was requested
   * but has no collector yet; it still counts for acceptField and for the size checks.
   */
  private final Map<String, FieldCollector> fields = new HashMap<String, FieldCollector>();

  protected FieldCollector constantCollector = null;
  protected FieldReader storedFields = null;
  protected FieldReader realTimeFields = null;
  protected TermVectorReader termVectors = null;
  protected TermVectorReader realTimeTermVectors = null;
  
  public ClauseBuilder(String name) {
    this.name = name;
  }
  
  public int size() {
    return readers.size();
  }

  public final FieldReceiver getFieldReceiver() {
    return (fields.size() > 0) ? this : null;
  }

  
  public final FieldProducer getFieldProducer() {
    return (fields.size() > 0) ? readers.optimize() : null;
  }
  
  public final boolean requireStoredFields() {
    return storedFields != null;
  }

  public final boolean requireRealTimeFields() {
    return realTimeFields != null;
  }
  
  @Override
  public final boolean acceptField(String name) {
    return fields.containsKey(name);
  }
  
  @Override
  public boolean containsName(String value) {
    return name.equals(value);
  }

  @Override
  public final FieldCollector getCollector(String name) {
    return fields.get(name);
  }

  /**
   * Creates at most one reader of each kind per builder, and later requests of that kind reuse it.
   * Real-time fields get a RealTimeFieldReader, and other fields get a stored reader chosen by the
   * cache mode.
   */
  private void requestField(FieldDef field, DocumentBuilder builder) {
    if (field.isRealTime()) {
      if (realTimeFields == null) { 
        realTimeFields = new RealTimeFieldReader(builder.getSearcher(), this);
        builder.getSearcher().register(realTimeFields);
        register(realTimeFields);
      }
    } else {
      if (storedFields == null) {
        CacheMode cacheMode = builder.getCacheMode();
        // Row-caching modes such as TREE_ROW, SQL_ROW and SORT_ROW read through DocCacheReader.
        // Other modes use StoredFieldReader, which is told whether the mode caches docs, for
        // example true for TREE and SQL.
        if (cacheMode.isCacheRows()) {
          storedFields = new DocCacheReader(builder.getIndexSchema(), this, builder.getIndexReader());
        } else {
          storedFields = new StoredFieldReader(builder.getIndexReader(), this, cacheMode.isCacheDocs());
        }
        builder.getSearcher().register(storedFields);
        register(storedFields);
      }
    }
  }
  
  @Override
  public void requestStoredField(FieldDef field, DocumentBuilder builder) {
    requestField(field, builder);
    // Adds the name with a null collector only when it is absent, so an existing collector chain
    // is never overwritten.
    FieldCollector previous = fields.get(field.getStoredField());
    if (previous == null) {
      fields.put(field.getStoredField(), null);
    }
  }

  @Override
  public void requestOffsets(FieldDef field, DocumentBuilder builder) {
    if (field.isRealTime()) {
      if (realTimeTermVectors == null) { 
        realTimeTermVectors = new RealTimeTermVector(builder.getSearcher());
        builder.getSearcher().register(realTimeTermVectors);
      }
    } else {
      if (termVectors == null) {
        termVectors = new TermVectorCache();
        builder.getSearcher().register(termVectors);
      }
    }
  }
  
  @Override
  public void register(FieldProducer reader) {
    readers.add(reader);
  }

  @Override
  public void register(String name, FieldCollector sink) {
    FieldCollector previous = fields.get(name);
    // Combines sink with any earlier collector for the name through FieldCollectorChain.valueOf,
    // which receives null when the name is new.
    fields.put(name, FieldCollectorChain.valueOf(previous, sink));
  }

  @Override
  public void registerConstant(FieldCollector sink) {
    // The constant reader is added to readers only on the first constant registration, detected by
    // constantCollector still being null. All constant sinks share the single name
    // ConstantFieldReader.FIELD_NAME.
    if (constantCollector == null) readers.add(ConstantFieldReader.INSTANCE);
    constantCollector = FieldCollectorChain.valueOf(constantCollector, sink);
    fields.put(ConstantFieldReader.FIELD_NAME, constantCollector);
  }
  
  @Override
  public void register(String name, FieldCollector sink, FieldProducer producer) {
    // A null producer makes the call do nothing. The producer is added only when the name has no
    // collector yet, which includes a name that so far was only requested and holds null. A later
    // registration under the same name just extends the chain and keeps the earlier producer.
    if (producer != null) {
      FieldCollector previous = fields.get(name);
      if (previous == null) readers.add(producer);
      fields.put(name, FieldCollectorChain.valueOf(previous, sink));
    }
  }

}
