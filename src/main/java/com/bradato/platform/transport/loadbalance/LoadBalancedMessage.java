/*
 * Wraps a platform message that a sender hands to a load balancing worker thread, and carries the
 * outcome back to the caller through a latch with a count of one. The worker finishes the message
 * by calling one of setSynchronousResponse, setTransportException, setRuntimeException or
 * dispatched, and that call releases the latch. The caller blocks in getSynchronousResponse or
 * waitForDispatch until the latch is released. While it waits, it polls the messaging lifecycle
 * every 500 ms and gives up with a transport exception once shutdown has begun.
 */
package com.bradato.platform.transport.loadbalance;

import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.util.MessageLifecycleState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LoadBalancedMessage extends AbstractPlatformMessage {
  
  private static final long serialVersionUID = -8697001078640791795L;
  
  private final boolean synchronous;
  private final PlatformMessage request;
  private volatile PlatformMessage response;
  private volatile TransportException transportException = null;
  private volatile RuntimeException runtimeException = null;
  /**
   * The count is one, so the first countDown releases every waiter and any later countDown has no
   * effect.
   */
  private final transient CountDownLatch latch = new CountDownLatch(1);
  private final transient MessageLifecycleState msgLifecycle;
  
  public LoadBalancedMessage(PlatformMessage wrapped, boolean sync, MessageLifecycleState ml) {
    request = wrapped;
    synchronous = sync;
    msgLifecycle = ml;
  }

  public void setSynchronousResponse(PlatformMessage msg) {
    // The response is stored before countDown, so a waiter that resumes after await reads the
    // value already set.
    response = msg;
    latch.countDown();
  }

  public void setTransportException(TransportException ex) {
    transportException = ex;
    latch.countDown();
  }

  public void setRuntimeException(RuntimeException ex) {
    runtimeException = ex;
    latch.countDown();
  }

  public PlatformMessage getRequest() {
    return request;
  }

  /**
   * For a message that was only dispatched, no response is ever set and this returns null.
   */
  public PlatformMessage getSynchronousResponse() throws TransportException, InterruptedException {
    checkException();
    return response;
  }

  public void waitForDispatch() throws TransportException, InterruptedException {
    checkException();
  }

  public void dispatched() {
    latch.countDown();
  }

  public boolean isSynchronous() {
    return synchronous;
  }

  /**
   * Waits in 500 ms slices rather than indefinitely, so a caller whose message is never handled is
   * released once messaging shuts down. For example, a worker that answers after 1.2 s causes two
   * timed-out awaits, each followed by a lifecycle check, and then a successful third await.
   */
  private void checkException() throws TransportException, InterruptedException {
    do {
      if (latch.await(500, TimeUnit.MILLISECONDS)) {
        // latch released
        break;
      }
      // latch hasn't been counted down yet.
      if (msgLifecycle.isInShutdown() || msgLifecycle.isShutdown()) {
        // shutdown of messaging has been started. 
        throw new TransportException(TransportError.SEND_DURING_SHUTDOWN_ERROR, 
            "Failed to send message %s to endpoint.  messaging is currently %s", request, msgLifecycle);
      }
    } while(true);
    // The runtime exception is checked first, so it wins if both exceptions were recorded.
    if (runtimeException != null) {
      throw runtimeException;
    }
    if (transportException != null) {
      throw transportException;
    }
  }

}
