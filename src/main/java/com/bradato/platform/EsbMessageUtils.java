package com.bradato.platform;

import com.bradato.sdk.esb.MessageHistory;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * Helpers for the bookkeeping the bus keeps on messages: history entries and the forced flag.
 */
public final class EsbMessageUtils {

  /** Metadata key marking a message that must be accepted by a queue even when it is full. */
  public static final String FORCED_MESSAGE = "bradato.forced.message";

  private EsbMessageUtils() {
  }

  /**
   * Records that a component on a node handled the message. A message list gets the entry on
   * itself and on each message it holds.
   *
   * @param processingTime milliseconds spent, or a negative value when unknown
   */
  public static void updateMessageHistory(PlatformMessage msg, String nodeName, String componentName, long processingTime) {
    // A null message is ignored, so callers can pass a handler's result straight in.
    if (msg == null) {
      return;
    }
    // Each entry reads the clock on its own, so a list and its children may differ by a
    // millisecond or so.
    msg.addMessageHistory(new MessageHistory(nodeName, componentName, System.currentTimeMillis(), processingTime));
    if (msg instanceof MessageList) {
      for (PlatformMessage child : (MessageList) msg) {
        // Nested lists are recursed into, and every child gets the processing time of the whole
        // list.
        updateMessageHistory(child, nodeName, componentName, processingTime);
      }
    }
  }

  /**
   * Marks or unmarks a message as forced: a forced message bypasses the size limit of queues.
   */
  public static void setForcedMessage(PlatformMessage msg, boolean forced) {
    // Unlike isForcedMessage, this expects a non-null message with metadata.
    if (forced) {
      msg.getMetadata().put(FORCED_MESSAGE, Boolean.TRUE);
    } else {
      msg.getMetadata().remove(FORCED_MESSAGE);
    }
  }

  /** @return true if the message was marked forced */
  public static boolean isForcedMessage(PlatformMessage msg) {
    // Only Boolean.TRUE counts as forced; any other value under the key, even the string "true",
    // does not.
    return msg != null && msg.getMetadata() != null && Boolean.TRUE.equals(msg.getMetadata().get(FORCED_MESSAGE));
  }
}
