package com.bradato.sdk.esb;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Hierarchical id of a message, such as 4.2.7: a message split into several keeps its own id and
 * gives each part a child id. The number of children tells how many parts were made, so a receiver
 * can tell when all of them have arrived.
 */
public class MessageId implements Serializable, Comparable<MessageId> {

    private static final long serialVersionUID = -3306393389046919472L;

    private final int[] parts;
    /**
     * Not part of equals or hashCode, so adding children doesn't change how the id hashes.
     */
    private int numberOfChildren = 0;

    public MessageId(int id) {
        this(new int[] {id});
    }

    public MessageId(int[] parts) {
        if (parts == null || parts.length == 0) {
            throw new IllegalArgumentException("A message id needs at least one part");
        }
        // Copied on the way in and, in getParts, on the way out, so no caller can change the parts
        // after construction.
        this.parts = parts.clone();
    }

    /**
     * @return the parts of this id, outermost first
     */
    public int[] getParts() {
        return parts.clone();
    }

    public synchronized int getNumberOfChildren() {
        return numberOfChildren;
    }

    public synchronized void setNumberOfChildren(int numberOfChildren) {
        this.numberOfChildren = numberOfChildren;
    }

    /**
     * Counts one more child of this id and returns the child's id: this id followed by the new
     * number of children.
     */
    public synchronized MessageId addChild() {
        // Children are numbered from 1: id 4.2 with two children hands out 4.2.3 and then counts
        // 3.
        numberOfChildren++;
        return newInstance(childParts(numberOfChildren));
    }

    /**
     * @return an equal id whose child count can change independently of this one
     */
    public synchronized MessageId copy() {
        // The new instance gets its own copy of the parts; only the child count is carried over.
        MessageId copy = newInstance(parts);
        copy.numberOfChildren = numberOfChildren;
        return copy;
    }

    /** Makes an id of this class with the given parts. */
    protected MessageId newInstance(int[] newParts) {
        // Subclasses override this so children and copies keep their type and fields.
        return new MessageId(newParts);
    }

    protected int[] childParts(int child) {
        int[] res = Arrays.copyOf(parts, parts.length + 1);
        res[parts.length] = child;
        return res;
    }

    @Override
    public int compareTo(MessageId o) {
        // Part by part, then the shorter id first: 4.2 < 4.2.1 < 4.3. Class and child count play
        // no part, so ids of different classes can compare as 0.
        int n = Math.min(parts.length, o.parts.length);
        for (int i = 0; i < n; i++) {
            if (parts[i] != o.parts[i]) {
                return parts[i] < o.parts[i] ? -1 : 1;
            }
        }
        return Integer.compare(parts.length, o.parts.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class must match exactly, so a MessageId never equals a GroupedMessageId with the
        // same parts.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return Arrays.equals(parts, ((MessageId) obj).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    /**
     * @return the parts joined by dots, e.g. 4.2.7
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
