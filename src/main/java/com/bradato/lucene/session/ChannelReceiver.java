package com.bradato.lucene.session;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.util.RemoteDocConsumer;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * The handler for one side of a session. It can stand for a local receiver or act as a proxy for a
 * remote one.
 */
public interface ChannelReceiver {
    
    /**
     * True if the receiver is a client side proxy for a remote receiver.
     */
    public boolean isRemote();
    
    /**
     * Receives a marked document and its boost.
     */
    public void collectParent (int doc, float boost, float pos) throws IOException;

    /**
     * Receives a child doc.
     */
    public void collectChild (int parentDoc, int doc, int pos) throws IOException;
    
    /**
     * The root flag tells a root term apart from a child term.
     */
    public void handleNumericTerm (final boolean root, final long term, final int doc, int startPos, float maxBoost) throws IOException;

    /**
     * Get all child docs of a parent doc.
     */
    public void getChildDocs (final RemoteDocConsumer collector, int parentDoc, boolean reset) throws IOException; 
    
    /**
     * Returns the receiver for the fields of the row. The row is closed later by endRow.
     */
    public FieldReceiver startChildRow (int port, int row, float boost) throws IOException;

    public FieldReceiver startChildRow(final BytesRef term, int field, int reader, float maxBoost) throws IOException;

    public FieldReceiver startParentRow (final BytesRef term, int field, int reader, float maxBoost) throws IOException;

    public void endRow (final int row) throws IOException;

}
