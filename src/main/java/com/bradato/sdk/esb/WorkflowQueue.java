package com.bradato.sdk.esb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The ordered names of the workflows (or endpoints) a message still has to visit; the first is the
 * next one.
 */
public class WorkflowQueue implements Iterable<String>, Serializable, Cloneable {

    private static final long serialVersionUID = -5210315312541924470L;

    /**
     * Index 0 is the next workflow; the order is the route.
     */
    private final ArrayList<String> queue;
    /** Route to the first entry at once instead of finishing the current workflow first. */
    private boolean routeImmediately = false;
    /** Whether the entries name workflows on another node. */
    private boolean remote = false;

    public WorkflowQueue() {
        this.queue = new ArrayList<String>();
    }

    public WorkflowQueue(String... workflows) {
        // A null array gives an empty queue; null entries inside the array are kept.
        this.queue = new ArrayList<String>(workflows == null ? 0 : workflows.length);
        if (workflows != null) {
            this.queue.addAll(Arrays.asList(workflows));
        }
    }

    /** Copy constructor. */
    public WorkflowQueue(WorkflowQueue other) {
        // The list is copied, so either queue can change without touching the other.
        this.queue = new ArrayList<String>(other.queue);
        this.routeImmediately = other.routeImmediately;
        this.remote = other.remote;
    }

    /**
     * @return the next workflow, or null when the queue is empty
     */
    public String getFirst() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    /**
     * Removes and returns the next workflow, or returns null when the queue is empty.
     */
    public String removeFirst() {
        // Unlike get, an empty queue gives null here instead of an exception.
        return queue.isEmpty() ? null : queue.remove(0);
    }

    public String get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size-1.
        return queue.get(index);
    }

    public void replace(int index, String workflow) {
        queue.set(index, workflow);
    }

    public void prepend(String workflow) {
        queue.add(0, workflow);
    }

    /** Puts all entries of other, in their order, ahead of this queue's entries. */
    public void prepend(WorkflowQueue other) {
        // E.g. prepending [c,d] to [a,b] gives [c,d,a,b].
        queue.addAll(0, other.queue);
    }

    public void append(String workflow) {
        queue.add(workflow);
    }

    public void insert(String workflow, int index) {
        // The index may equal size, which appends; note the argument order is workflow, then
        // index.
        queue.add(index, workflow);
    }

    public int size() {
        return queue.size();
    }

    /**
     * @return a copy that can change independently
     */
    @Override
    public WorkflowQueue clone() {
        // Goes through the copy constructor, so the clone never shares the list.
        return new WorkflowQueue(this);
    }

    public boolean isRouteImmediately() {
        return routeImmediately;
    }

    public void setRouteImmediately(boolean routeImmediately) {
        this.routeImmediately = routeImmediately;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    @Override
    public Iterator<String> iterator() {
        // Removing through this iterator removes from the queue.
        return queue.iterator();
    }

    /** Queues are equal when they name the same workflows in the same order. */
    @Override
    public boolean equals(Object obj) {
        // The routeImmediately and remote flags are left out, so queues differing only in them are
        // equal.
        return obj instanceof WorkflowQueue && queue.equals(((WorkflowQueue) obj).queue);
    }

    @Override
    public int hashCode() {
        return queue.hashCode();
    }

    /** @return the entries joined by commas */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String wf : queue) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(wf);
        }
        return sb.toString();
    }
}
