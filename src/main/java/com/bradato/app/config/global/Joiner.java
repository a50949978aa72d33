package com.bradato.app.config.global;

import com.bradato.sdk.esb.PlatformMessage;

/**
 * Decides what happens to each message coming back from a distributed workflow.
 */
public interface Joiner {

    /** @return true if the message is to be dropped instead of passed on */
    boolean shouldDrop(PlatformMessage pm);

    /** @return true if the sender of a dropped message is to be told about it */
    boolean shouldNotifyOfDrop(PlatformMessage pm);
}
