/*
 * Channel error signalling a closed connection, always with the message "closed".
 */
package com.bradato.lucene.session;

public class ChannelClosedException extends ChannelException {

    public ChannelClosedException() {
        super("closed");
    }

}
