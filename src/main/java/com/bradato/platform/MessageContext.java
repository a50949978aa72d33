package com.bradato.platform;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.util.MessageUtils;

/**
 * What a component knows about the delivery of the message it is handling, and how it sends
 * further messages from there.
 */
public class MessageContext {

  private final PlatformComponent component;
  private final boolean synchronous;

  /**
   * @param component the component handling the message, or null outside of any component
   * @param synchronous true if the sender waits for the final reply to the message
   */
  public MessageContext(PlatformComponent component, boolean synchronous) {
    this.component = component;
    this.synchronous = synchronous;
  }

  /**
   * @return true if the sender of the message waits for the reply, so that the message must be
   *         processed to its end before the component returns
   */
  public boolean isSynchronous() {
    return synchronous;
  }

  /**
   * Sends a message and waits for the reply.
   *
   * @param uri the endpoint, e.g. a workflow's queue
   * @return the reply
   */
  public PlatformMessage sendMessage(PlatformMessage msg, String uri) throws BradatoException {
    return MessageUtils.send(msg, uri);
  }

  /**
   * Sends a message without waiting for it to be processed.
   */
  public void dispatchMessage(PlatformMessage msg, String uri) throws BradatoException {
    MessageUtils.dispatch(msg, uri);
  }

  /**
   * Sends a message on from the component to wherever the message is headed next: the first
   * entry of its workflow queue when it must be routed at once, else the component's default
   * endpoint, else the next entry of its workflow queue. A message with nowhere to go is dropped.
   */
  public void dispatchMessage(PlatformMessage msg) throws BradatoException {
    // Outside a component there is no default endpoint or sink, so only the workflow queue
    // decides. A queue entry used here is removed from the queue, so a second call would route to
    // the entry after it.
    String next = component == null ? PlatformComponent.nextDestination(msg, null) : component.nextDestination(msg);
    // With no destination the message is dropped without an error.
    if (next != null) {
      MessageUtils.dispatch(msg, next);
    }
  }
}
