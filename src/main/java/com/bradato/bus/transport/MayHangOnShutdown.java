package com.bradato.bus.transport;

/**
 * A transport that may hold messages which never complete during a safe shutdown; the shutdown
 * asks it to let go of them instead of waiting.
 */
public interface MayHangOnShutdown {

    /**
     * @param threadName the thread the message is on
     * @param uri the endpoint the message comes from or goes to
     * @return true if the transport cleared such messages, so they need not be waited for
     */
    boolean clearMessagesThatHangOnShutdown(String threadName, String uri);
}
