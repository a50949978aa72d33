/*
 * Holds an ordered list of messages as one message under a single client id; size estimates,
 * clones and log text are built by walking that list, and callers read it by index or by
 * iterating.
 */
package com.bradato.sdk.esb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Several messages sent on as one, e.g. the outputs of a component that split its input; each is
 * routed on its own.
 */
public class MessageList extends AbstractPlatformMessage implements Iterable<PlatformMessage> {

    private static final long serialVersionUID = -1776436547418367318L;

    private ArrayList<PlatformMessage> messages = new ArrayList<PlatformMessage>();

    public MessageList(UUID clientId) {
        super(clientId);
    }

    /**
     * Messages are added in argument order; a null array adds nothing.
     */
    public MessageList(UUID clientId, PlatformMessage... messages) {
        super(clientId);
        if (messages != null) {
            for (PlatformMessage msg : messages) {
                add(msg);
            }
        }
    }

    public void add(PlatformMessage msg) {
        messages.add(msg);
    }

    public PlatformMessage get(int index) {
        return messages.get(index);
    }

    public int size() {
        return messages.size();
    }

    @Override
    public Iterator<PlatformMessage> iterator() {
        return messages.iterator();
    }

    @Override
    public long getEstimatedSize() {
        // Sums the base estimate and each message's own, e.g. 100 for the list plus messages of 40
        // and 60 gives 200.
        long size = super.getEstimatedSize();
        for (PlatformMessage msg : messages) {
            size += msg.getEstimatedSize();
        }
        return size;
    }

    @Override
    public MessageList clone() {
        MessageList copy = (MessageList) super.clone();
        // Gives the copy a list of its own holding a clone of each message, so changing the copy's
        // contents leaves this list and its messages alone.
        copy.messages = new ArrayList<PlatformMessage>(messages.size());
        for (PlatformMessage msg : messages) {
            copy.messages.add(msg.clone());
        }
        return copy;
    }

    @Override
    public String toMessageString() {
        StringBuilder sb = new StringBuilder(super.toMessageString()).append('{');
        for (int i = 0; i < messages.size(); i++) {
            // Yields the base text followed by e.g. {m1, m2}, with no separator before the first
            // entry.
            sb.append(i == 0 ? "" : ", ").append(messages.get(i).toMessageString());
        }
        return sb.append('}').toString();
    }
}
