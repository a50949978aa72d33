package com.bradato.lucene.session;

import com.bradato.lucene.search.row.RowConsumer;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

/**
 * The RemoteRowConsumer combines a RemoteFieldContext with a RowConsumer so
 * that docs in a column are fetched locally when they live on the local port
 * and looked up remotely otherwise.
 */
public final class RemoteRowConsumer implements RowConsumer {
    
    private final int columnId;
    private final int tableId;
    private final int localPort;
    private final RemoteFieldContext remoteFields;
    private final DocConsumer table;
    
    public RemoteRowConsumer(final int columnId, final DocConsumer table, final RemoteFieldContext remoteFields, final int tableId, final int localPort) {
        this.columnId = columnId;
        this.tableId = tableId;
        this.localPort = localPort;
        this.remoteFields = remoteFields;
        this.table = table;
    }

    @Override
    public void addRow(int[] ports, int[] docs) throws IOException {
        // Each row holds one port and one doc per column; this consumer reads only its own column.
        final int doc = docs[this.columnId];
        // Rows where this column has no doc carry a negative ID and fetch nothing.
        if (doc > -1) {
            final int port = ports[this.columnId];

            if (port == this.localPort) {
                /*
                 * Doc is locally fetchable.
                 */
                this.table.addDoc(doc);
            } else {
                /*
                 * Remotely fetchable.
                 */
                this.remoteFields.collect(this.tableId, port, doc);
            }
        }
        
        /*
         * A null doc (negative ID) is skipped; it has no fields to fetch.
         */
    }
}
