package com.bradato.platform.transport;

import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.util.MessageUtils;

/**
 * Utility class that has static methods for converting some service URIs. 
 */
public class TransportUtils {
    /**
     * Converts every URI in the queue passed in to the desired transport protocol. 
     * @param queue The queue whose URIs are converted in place; ignored if null.
     * @param desiredTransport The transport to convert to.
     */
    public static void convertFirstTransport(final WorkflowQueue queue,
        final String desiredTransport) {
      if (queue == null) {
        return;
      }
      for (int i = 0; i < queue.size(); i++) {
        String orig = queue.get(i);
        // Each entry is rewritten through convertTransport, so an entry whose protocol is not the
        // default one still passes through MessageUtils.getQueueURI before being put back.
        String uriString = convertTransport(orig, desiredTransport);
        queue.replace(i, uriString);
      }
    }
    
    /**
     * Converts an input URI to a different transport. If the queue URI starts with the
     * default transport protocol, that protocol is replaced by the desired one; otherwise
     * the queue URI is returned unchanged.
     * 
     * @param origUri The uri to convert.
     * @param desiredTransport The transport to convert the URI to.
     * @return The converted URI.
     */
    public static final String convertTransport(String origUri, final String desiredTransport) {
      String uriString = MessageUtils.getQueueURI(origUri, null);
      String searchFor = MessageUtils.getDefaultTransportProtocol() + "://";
      if (uriString.startsWith(searchFor)) {
        uriString = String.format("%s://%s", desiredTransport, uriString.substring(searchFor.length()));
      }
      return uriString;
    }
}
