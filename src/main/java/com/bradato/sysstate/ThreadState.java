package com.bradato.sysstate;

import com.bradato.sdk.esb.PlatformMessage;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * What one thread is doing, as the system state monitor last heard: the message it processes or
 * sends, the document it works on, and the stack of components it is in. The fields are written
 * by the thread itself and read by others, hence volatile.
 */
public class ThreadState {

  /** The last thing the thread reported. */
  public enum ThreadEvent {
    Idle,
    Processing,
    ProcessingDocument,
    Sending
  }

  /**
   * A component the thread entered, with the event that made it enter.
   */
  public static class ComponentStateHolder {
    private final ComponentRuntimeState state;
    private final SystemStateMonitor.ComponentEvent startingEvent;

    public ComponentStateHolder(ComponentRuntimeState state, SystemStateMonitor.ComponentEvent startingEvent) {
      this.state = state;
      this.startingEvent = startingEvent;
    }

    /** @return the qualified name of the component */
    public String getName() {
      return state.getComponentName();
    }

    public ComponentRuntimeState getComponentRuntimeState() {
      return state;
    }

    public SystemStateMonitor.ComponentEvent getStartingEvent() {
      return startingEvent;
    }
  }

  public volatile String name;
  public volatile ThreadEvent lastEvent;
  public volatile PlatformMessage msgBeingProcessed;
  public volatile PlatformMessage msgBeingSent;
  public volatile String fromOrToUri;
  /**
   * Unknown until the thread reports its type.
   */
  public volatile DocumentState.ThreadType threadType = DocumentState.ThreadType.Unknown;
  public volatile String docId;
  public volatile boolean haveProcessedADocument;

  /**
   * Guarded by its own lock: other threads peek while the owning thread pushes and pops, and
   * ArrayDeque is not thread-safe.
   */
  private final Deque<ComponentStateHolder> components = new ArrayDeque<ComponentStateHolder>();

  /** @return the component the thread is in now, or null */
  public ComponentStateHolder peekInstanceState() {
    synchronized (components) {
      // Null when the thread is in no component.
      return components.peek();
    }
  }

  /**
   * Records that the thread entered a component because of the given event. An event in the
   * component the thread is in already enters nothing: its end leaves the thread in the component.
   */
  public void pushInstanceState(ComponentRuntimeState state, SystemStateMonitor.ComponentEvent event) {
    synchronized (components) {
      ComponentStateHolder top = components.peek();
      // Compared by identity; when no holder is added, the holder already on top keeps the event
      // that first entered the component.
      if (top == null || top.state != state) {
        components.push(new ComponentStateHolder(state, event));
      }
    }
  }

  /** Records that the thread left the component it is in; nothing happens if it is in none. */
  public ComponentStateHolder popInstanceState() {
    synchronized (components) {
      // poll, not pop: an empty stack gives null instead of throwing.
      return components.poll();
    }
  }
}
