/*
 * A message queue capped by the total estimated byte size of its messages rather than by their
 * count. offer reserves a message's bytes in an atomic counter, records the amount on the message
 * and only then enqueues it; poll subtracts the recorded amount and wakes one waiting offer. A
 * counter passed to the constructor may be shared by several queues, so the cap then applies to
 * their combined total. Forced messages are always admitted, so the counter can go above the cap.
 */
package com.bradato.platform.transport;

import com.bradato.platform.EsbMessageUtils;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.util.BradatoLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A Queue which will cap the memory used of the items it stores using the message's getEstimatedSize().
 * Items can only be added if there is available size for the item,
 * unless the message is a forced message, in which case _anything_ can be added.
 */
public class MemoryCappedQueue extends AVMQueue {

    
    /**
     * Message property holding the exact byte count reserved, so poll releases the same amount
     * even if the estimate changes later.
     */
    private static final String MEMCAPPED_QUEUE_SIZE = "memcapped.queue.size";
    
    
    private final long maxMemorySize;
    private final AtomicLong curSize;
    private static final BradatoLogger log = BradatoLogger.getLogger(MemoryCappedQueue.class);
    
	/**
	 * @param name
	 * @param maxSize the maximum size of all the elements which can be placed on this queue
	 * @param curSizeCounter the counter holding the current memory used by the queued elements
	 */
	public MemoryCappedQueue(String name, long maxSize, AtomicLong curSizeCounter) {
		// The parent gets Integer.MAX_VALUE; the limit this class enforces is the byte total in
		// curSize.
		super(name, Integer.MAX_VALUE);
		maxMemorySize = maxSize;
		this.curSize = curSizeCounter;
		// The identity hash of the counter lets logs show which queues share one counter.
		log.info("Created queue: %s, maxsize: %.1fG, cursize obj: %x", name, maxSize / (1024 * 1024 * 1024.0), System.identityHashCode(curSizeCounter));
	}
	
	public MemoryCappedQueue(String name, long maxSize) {
	    this(name, maxSize, new AtomicLong(0));
	}
	
	/**
	 * Reserves numbytes with a compare-and-set loop before enqueuing, and rolls the reservation
	 * back if the parent offer fails or is interrupted.
	 */
	private boolean addToQueue(PlatformMessage msg, long numbytes, long timeout, boolean force) 
	throws InterruptedException {
	    
        long sz = curSize.get();
        
        long updatedSz = 0;
        boolean added = false;
        try {
            while (true) {
                // A message is let in when nothing is reserved, when it fits strictly under the
                // cap, when it is forced, or when the queue is empty; with a cap of 100, 60
                // reserved and 50 requested, 110 is not below 100, so it is rejected unless one of
                // the other cases holds.
                if ((sz == 0 || sz + numbytes < maxMemorySize) || force || isEmpty()) {
                    if (force) {
                        updatedSz = curSize.addAndGet(numbytes);
                        break;
                    }
                    if (curSize.compareAndSet(sz, sz + numbytes)) {
                        updatedSz = sz + numbytes;
                        break;
                    }
                    // Another thread changed the counter between the read and the compare-and-set,
                    // so the check is repeated with the new value.
                    sz = curSize.get();
                } else return false;
            }
                
            InterruptedException ie = null;
            try {
                added = super.offer(msg, timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                ie = ex;
            }
            // The rollback comes before rethrowing, so an interrupt never leaves bytes reserved
            // for a message that was not queued.
            if (!added || ie != null) curSize.addAndGet(-numbytes);
            if(ie != null) throw ie;
            return added;
        } finally {
            if (updatedSz < 0) {
                log.error(PlatformError.CODE_ERROR, "added: %b, orig size: %d, updatedSize: %d, numbytes: %d", added, sz, updatedSz, numbytes);
            }
        }
	}
	
	@Override
    public boolean offer(PlatformMessage msg, long timeout, TimeUnit unit)
    throws InterruptedException {
	    boolean isForced = EsbMessageUtils.isForcedMessage(msg);
        long numbytes = msg.getEstimatedSize();
        msg.setProperty(MEMCAPPED_QUEUE_SIZE, numbytes);
        boolean added = false;
        try {
            
            // A zero timeout makes a single non-blocking attempt with no waiting.
            if (timeout == 0) added = addToQueue(msg, numbytes, 0, isForced);
            else {
                timeout = TimeUnit.MILLISECONDS.convert(timeout, unit);
                while (isCanPut() && timeout > 0) {
                    
                    added = addToQueue(msg, numbytes, timeout, isForced);
                    if (added) return true;
                    
                    // Waits in slices of at most 10 seconds; a 25000 ms timeout gives waits of
                    // about 10000, 10000 and 5000 ms, each cut short by a notify from poll.
                    long waitTime = timeout > 10000 ? 10000 : timeout;
                    long startTime = System.currentTimeMillis();
                    
                    synchronized (this) {
                        wait(waitTime);
                    }
                    timeout -= System.currentTimeMillis() - startTime;
                }
            }
            return added;
        } finally {
            // A rejected message loses its size property, so it can be offered again cleanly.
            if (!added) msg.removeProperty(MEMCAPPED_QUEUE_SIZE);
        }
	}
	
	public long getMaxMemorySize() {
	    return maxMemorySize;
	}
	
	
	/**
	 * @see AVMQueue#poll(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public PlatformMessage poll(long timeout, TimeUnit milliseconds)
			throws InterruptedException {
		PlatformMessage res = super.poll(timeout, milliseconds);
		if (res != null) decrementSizeAndNotify(res);
		return res;
	}
	
    /**
     * Releases the memory recorded on the message and wakes a waiting offer.
     */
    private void decrementSizeAndNotify(PlatformMessage res) {
        Long numbytes = (Long) res.getProperty(MEMCAPPED_QUEUE_SIZE);
        // A dequeued message without the size property cannot have passed through offer, and
        // releasing a guessed amount would corrupt the counter.
        if (numbytes == null) throw new IllegalStateException("memcapped size queue missing from message");
        long updatedSz = curSize.addAndGet(-numbytes);
        
        if (updatedSz < 0) {
            log.error(PlatformError.CODE_ERROR, "decremented, updatedSize: %d, numbytes: %d", updatedSz, numbytes);
        }
        
        synchronized (this) {
            // notify wakes only one waiting offer; the others go on when their wait slice ends.
            notify();
        }
    }
    
	public long memoryAvailable() {
	    // This can be negative once forced messages have pushed usage past the cap.
	    return maxMemorySize - this.curSize.get();
	}
	
	public long getCurrentMemoryUsed() {
	    return this.curSize.get();
	}

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
