/*
 * Holds messages in memory in two parts: a bounded part for ordinary messages and an unbounded
 * part for forced messages and for index messages that are not document lists. A successful offer
 * updates the add count, the peak size and a running total of sizes. Polls check the unbounded
 * part first on every round, so those messages overtake anything waiting in the bounded part. Once
 * canPut is cleared, offers fail with a warning. Equality, hashing and ordering all rest on the
 * name alone.
 */
package com.bradato.platform.transport;

import com.bradato.platform.EsbMessageUtils;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.util.BradatoLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AVMQueue implements Comparable<AVMQueue> {

    private final AtomicLong adds = new AtomicLong(0L);
    private final AtomicLong largestSize = new AtomicLong(0L);
    private final AtomicLong totalSize = new AtomicLong(0L);
    private String name = null;
    private URI uri = null;
    private boolean canPut = true;
    private int maxQueueSize = 2;
    private static BradatoLogger log = BradatoLogger.getLogger(AVMQueue.class);

    private final LinkedBlockingQueue<PlatformMessage> fixed;
    private final LinkedBlockingQueue<PlatformMessage> unlimited = new LinkedBlockingQueue<PlatformMessage>();

    /**
     * Upper bound in ms on each wait on the bounded part within one poll, so a forced message that
     * arrives meanwhile is picked up after at most about this delay.
     */
    private static final long fixedWaitTime = 100L;

    /**
     * size must be positive, because LinkedBlockingQueue rejects a capacity below one, and qname
     * must parse as a URI.
     */
    public AVMQueue(String qname, int size) {
        fixed = new LinkedBlockingQueue<PlatformMessage>(size);
        maxQueueSize = size;
        name = qname;
        uri = URI.create(name);
    }

    private void updateLargestSize() {
        adds.incrementAndGet();
        // Size is measured after the add, and totalSize sums these samples so that getAverageSize
        // can divide them by adds.
        long curSize = unlimited.size() + fixed.size();
        largestSize.set(Math.max(largestSize.get(), curSize));
        totalSize.addAndGet(curSize);
    }

    public boolean offer(PlatformMessage msg, long timeout, TimeUnit unit) throws InterruptedException {
        if (!canPut) {
            log.warn(KernelError.UNDELIVERED_MESSAGE, "Queue %s is no longer available", name);
            return false;
        }
        boolean res;
        // forced messages and index messages other than document lists bypass the size limit
        if (EsbMessageUtils.isForcedMessage(msg) || msg instanceof IndexMessage && !(msg instanceof DocumentList)) {
            unlimited.put(msg);
            res = true;
        } else {
            // With a timeout of 0 this fails at once when the bounded part is full.
            res = fixed.offer(msg, timeout, unit);
        }
        if (res) {
            updateLargestSize();
        }
        return res;
    }

    public boolean offer(PlatformMessage e) {
        try {
            return offer(e, 0L, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            return false;
        }
    }

    public void put(PlatformMessage e) throws InterruptedException {
        // The boolean result is dropped, so a message that is refused is only logged.
        offer(e, Long.MAX_VALUE, TimeUnit.SECONDS);
    }

    public long getAdds() {
        return adds.get();
    }

    public long getLargestSize() {
        return largestSize.get();
    }

    public long getForcedSize() {
        return unlimited.size();
    }

    public float getAverageSize() {
        // Before any add this is 0 divided by 0 in float arithmetic, which yields NaN.
        return (float) totalSize.get() / adds.get();
    }

    public String getName() {
        return name;
    }

    public boolean isCanPut() {
        return canPut;
    }

    public void setCanPut(boolean canPut) {
        this.canPut = canPut;
    }

    public PlatformMessage poll() {
        try {
            return poll(1L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            return null;
        }
    }

    public PlatformMessage poll(long timeout, TimeUnit unit) throws InterruptedException {

        // Waits in slices. Example: a 250 ms timeout gives 100 ms slices, so millis goes 250, 150,
        // 50, -50 and the loop makes three waits, up to about 300 ms in total. A timeout of 0
        // makes a single pass with no wait.
        long millis = unit.toMillis(timeout);

        long waitTime = millis < fixedWaitTime ? millis : fixedWaitTime;
        do {
            PlatformMessage msg = unlimited.poll();
            if (msg != null) {
                // remove the forced flag
                EsbMessageUtils.setForcedMessage(msg, false);
                return msg;
            }

            msg = fixed.poll(waitTime, TimeUnit.MILLISECONDS);
            if (msg != null) {
                return msg;
            }
            millis -= waitTime;
        } while (millis > 0);

        return null;
    }

    public PlatformMessage take() throws InterruptedException {
        PlatformMessage msg = null;
        do {
            // toMillis saturates Long.MAX_VALUE seconds to Long.MAX_VALUE ms, so each call waits
            // practically without end, and the loop just repeats it whenever it returns null.
            msg = poll(Long.MAX_VALUE, TimeUnit.SECONDS);
        } while (msg == null);
        return msg;
    }

    public void clear() {
        fixed.clear();
        unlimited.clear();
    }

    public int getMaxSize() {
        return maxQueueSize;
    }

    public int compareTo(AVMQueue q2) {
        return getName().compareTo(q2.getName());
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof AVMQueue) {
            return ((AVMQueue) o).getName().equals(name);
        }
        return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name + ":" + super.toString();
    }

    public URI getUri() {
        return uri;
    }

    public int size() {
        return unlimited.size() + fixed.size();
    }

    public List<PlatformMessage> asList() {
        // Forced messages come first, which is the order in which poll hands them out.
        ArrayList<PlatformMessage> res = new ArrayList<PlatformMessage>(unlimited);
        res.addAll(fixed);
        return res;
    }

    public boolean isEmpty() {
        return unlimited.isEmpty() && fixed.isEmpty();
    }

}
