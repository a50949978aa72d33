/*
 * IOException type for channel failures, with factories that wrap any cause into it.
 */
package com.bradato.lucene.session;

import com.bradato.lucene.LuceneUtils;

import java.io.IOException;

public class ChannelException extends IOException {

    public ChannelException(final String message) {
        super(message);
    }

    private ChannelException(final String message, final Exception cause) {
        super(message, cause);
    }

    public static ChannelException valueOf(final String message, final Exception e) {
        if (e instanceof IOException) {
            return valueOf(message, (IOException) e);
        }
        return new ChannelException(message, e);
    }

    public static ChannelException valueOf(final String message, final IOException e) {
        // Errors that LuceneUtils classifies as connection errors become ChannelClosedException
        // with the message "closed"; the given message and cause are not kept.
        if (LuceneUtils.isConnectionError(e)) {
            return new ChannelClosedException();
        }
        return new ChannelException(message, e);
    }

}
