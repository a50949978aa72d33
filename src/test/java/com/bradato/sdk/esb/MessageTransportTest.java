/*
 * Offers and polls StringMessages of 1000 characters on MemoryCappedQueue. It checks the memory
 * limit, the refusal of a message that would exceed it, the memory freed by a poll, and both timed
 * and zero-wait polls.
 */
package com.bradato.sdk.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.platform.transport.MemoryCappedQueue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Messages on the node's memory capped queues: the queue accounts for each message by its
 * estimated size, kept in a property of the message while it is queued.
 */
public class MessageTransportTest {

    private static StringMessage message() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            sb.append('x');
        }
        return new StringMessage(sb.toString());
    }

    @Test
    public void queueRefusesMessagesBeyondItsMemoryUntilOneIsTaken() throws Exception {
        long size = message().getEstimatedSize();
        // The estimate must exceed 2000 for the capacity below to hold two messages but not three.
        assertTrue(size > 2000);
        // With a capacity of 2 * size + 1, two messages use 2 * size and fit, while a third would
        // need 3 * size, which is more than the capacity whenever size exceeds 1.
        MemoryCappedQueue queue = new MemoryCappedQueue("test", 2 * size + 1);

        StringMessage first = message();
        assertTrue(queue.offer(first, 0, TimeUnit.MILLISECONDS));
        assertTrue(queue.offer(message(), 0, TimeUnit.MILLISECONDS));
        StringMessage third = message();
        assertFalse(queue.offer(third, 0, TimeUnit.MILLISECONDS));
        // A refused message is not stamped with the size property.
        assertNull(third.getProperty("memcapped.queue.size"));
        assertEquals(2 * size, queue.getCurrentMemoryUsed());

        // Messages come out in the order offered, and the poll gives back the first one's size.
        assertTrue(queue.poll(100, TimeUnit.MILLISECONDS) == first);
        assertEquals(size, queue.getCurrentMemoryUsed());
        assertTrue(queue.offer(third, 0, TimeUnit.MILLISECONDS));
    }

    @Test
    public void timedPollOfAnEmptyQueueGivesNull() throws Exception {
        MemoryCappedQueue queue = new MemoryCappedQueue("test", 10 * message().getEstimatedSize());
        assertNull(queue.poll(10, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pollWithoutWaitingGivesAQueuedMessage() throws Exception {
        MemoryCappedQueue queue = new MemoryCappedQueue("test", 10 * message().getEstimatedSize());
        StringMessage first = message();
        assertTrue(queue.offer(first, 0, TimeUnit.MILLISECONDS));
        // A zero timeout still returns a message that is already queued.
        assertTrue(queue.poll(0, TimeUnit.MILLISECONDS) == first);
    }
}
