package com.bradato.lucene.session;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * A SelectChannel handles connection, event and shutdown handling for a
 * channel registered with a selector.
 */
interface SelectChannel {
    
    /**
     * Returns true once the channel is established; calls on an already established channel return
     * false.
     */
    public boolean handleConnect(final Session session, final SelectionKey k) throws IOException;
    
    /**
     * Handle shutdown of the specified channel.  Once this returns true we will forget about the
     * channel.  This is a two-step operation in the case of clients because we have to wait until
     * writes have completed and the socket has been released.
     * 
     * @param session session container.
     * @param k the selection key.
     * @return true if the transport has been released.
     */
    public boolean handleShutdown(final Session session, final SelectionKey k);
    
    /**
     * Handle a specific event on this channel.
     * 
     * @param session session container.
     * @param k the selection key.
     */
    public void handleEvent(final Session session, final SelectionKey k) throws IOException;
}
