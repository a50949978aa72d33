package com.bradato.sysstate;

import com.bradato.sdk.esb.PlatformMessage;

/**
 * A place outside the bus queues where a component keeps messages for a while (for instance
 * until a group is complete). The system state monitor looks into such stashes so that the
 * messages held there are not taken for lost.
 */
public interface NonEsbMessageStash {

  /** @return the messages held now */
  Iterable<PlatformMessage> stashedMessages();

  /** @return the qualified name of the component the messages are held for */
  String stashedForComponent();
}
