package com.bradato.lucene.document.virtual;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Reads table names
 */
final class TableNameReader implements FieldProducer {

  private final String name;
  private final String[] tables;
  private final int defaultTableId;

  public TableNameReader(String name, String[] tables) {
    this.name = name;
    this.tables = tables;

    // Stays -1 when no ".clause" table exists; if several match, the last index wins.
    int defaultClauseContext = -1;
    for (int i=0; i<tables.length; i++) {
      if (".clause".equals(tables[i])) {
        defaultClauseContext = i;
      }
    }
    this.defaultTableId = defaultClauseContext;
  }

  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) {
    FieldCollector sink = dest.getCollector(name);
    // Table id 0 (the root) and the default clause table get no consumer, so their docs get no
    // table name; any other id must be a valid index into tables.
    if (sink != null && tableId != 0 && tableId != defaultTableId) {
      // The name is looked up once per segment and the same string is added for every doc.
      return new TableNameConsumer(tables[tableId], sink);
    }
    return null;
  }

  private final static class TableNameConsumer implements DocConsumer {
    private final String tableName;
    private final FieldCollector sink;
    private final int sinkId;

    public TableNameConsumer(String tableName, FieldCollector sink) {
      this.tableName = tableName;
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
    }

    public void addDoc(int doc) throws IOException {
      sink.addString(sinkId, tableName);
    }
  }

}
