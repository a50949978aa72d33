package com.bradato.sysstate;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The counts and times of one component on this node: messages and documents processed, and how
 * long its instances spent processing, waiting to send and waiting for input. Times are the sum
 * over the instances divided by how many may run, in milliseconds, so each is a share of the
 * component's time; an instance not processing or sending counts as waiting for input.
 */
public class ComponentRuntimeState {

  /** The state each thread is in for each component, so that repeated changes are not counted twice. */
  private static final ThreadLocal<Map<ComponentRuntimeState, InstanceState>> THREAD_STATES =
      new ThreadLocal<Map<ComponentRuntimeState, InstanceState>>() {
        @Override
        protected Map<ComponentRuntimeState, InstanceState> initialValue() {
          return new IdentityHashMap<ComponentRuntimeState, InstanceState>();
        }
      };

  private final String componentName;
  private final int maxInstances;
  private final AtomicLong documentsProcessed = new AtomicLong();
  private final AtomicLong messagesProcessed = new AtomicLong();

  private int processing = 0;
  private int sending = 0;
  private long processingTime = 0;
  private long sendingTime = 0;
  private long inputWaitTime = 0;
  private long lastChange = System.currentTimeMillis();

  /**
   * @param componentName the qualified name of the component
   * @param maxInstances how many instances of the component may run at once
   */
  public ComponentRuntimeState(String componentName, int maxInstances) {
    this.componentName = componentName;
    // Kept at least 1, so the getters never divide by zero.
    this.maxInstances = Math.max(1, maxInstances);
  }

  public String getComponentName() {
    return componentName;
  }

  /**
   * Records that the instance run by the current thread is now in the given state.
   */
  public void changeState(InstanceState state) {
    Map<ComponentRuntimeState, InstanceState> mine = THREAD_STATES.get();
    InstanceState old = mine.get(this);
    if (old == null) {
      old = InstanceState.Inactive;
    }
    // Reporting the state already held changes nothing, so repeated reports are not counted twice.
    if (old == state) {
      return;
    }
    // The time since the last change is charged to the old counts before they change.
    synchronized (this) {
      accrue(System.currentTimeMillis());
      count(old, -1);
      count(state, 1);
    }
    if (state == InstanceState.Inactive) {
      // Inactive is the default, so it is not stored, and the thread's map holds only counted
      // states.
      mine.remove(this);
    } else {
      mine.put(this, state);
    }
  }

  private void count(InstanceState state, int delta) {
    if (state == InstanceState.Processing) {
      processing = Math.max(0, processing + delta);
    } else if (state == InstanceState.WaitingToSend) {
      sending = Math.max(0, sending + delta);
    }
  }

  private void accrue(long now) {
    long dt = now - lastChange;
    // A clock that steps back adds no time, but lastChange still moves to the new reading.
    if (dt > 0) {
      processingTime += dt * processing;
      sendingTime += dt * sending;
      // Example: 4 instances, 1 processing, 1 sending, 100 ms pass: processing +100, sending +100,
      // input wait +200; the getters divide by 4, giving 25, 25 and 50.
      inputWaitTime += dt * Math.max(0, maxInstances - processing - sending);
    }
    lastChange = now;
  }

  public void incrementDocumentCount() {
    documentsProcessed.incrementAndGet();
  }

  public void incrementMessageCount() {
    messagesProcessed.incrementAndGet();
  }

  public long getDocumentsProcessed() {
    return documentsProcessed.get();
  }

  public long getMessagesProcessed() {
    return messagesProcessed.get();
  }

  /** @return milliseconds the instances spent processing, up to now */
  public synchronized long getProcessingTime() {
    accrue(System.currentTimeMillis());
    return processingTime / maxInstances;
  }

  /** @return milliseconds the instances spent waiting to send, up to now */
  public synchronized long getSendingTime() {
    accrue(System.currentTimeMillis());
    return sendingTime / maxInstances;
  }

  /** @return milliseconds the instances spent waiting for input, up to now */
  public synchronized long getInputWaitTime() {
    accrue(System.currentTimeMillis());
    return inputWaitTime / maxInstances;
  }

  @Override
  public String toString() {
    // The two counts are read without the lock, so the line may mix values from two moments.
    return String.format("%s: msgs=%d docs=%d processing=%d sending=%d", componentName, getMessagesProcessed(),
        getDocumentsProcessed(), processing, sending);
  }
}
