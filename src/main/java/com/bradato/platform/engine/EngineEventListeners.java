/*
 * Fans engine events out to the listeners registered for one index and keeps per-listener call
 * counts and timings for status reports. The constructor keeps only listeners whose getIndex
 * equals the given index feature, each wrapped in a Dispatcher; handleEngineEvent then calls them
 * in array order on the caller's thread, and addStatus copies each dispatcher's counters into an
 * IndexEngineStatus. The dispatcher array is fixed after construction, while the atomic counters
 * can change as status is read.
 */
package com.bradato.platform.engine;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexEventListenerStatus;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class EngineEventListeners
{
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoEngine.class);

    private final Dispatcher[] dispatchers;

    /**
     * indexFeature must not be null because equals is called on it; a listener whose getIndex is
     * null or different is dropped, and if none match, getNumListeners returns 0.
     */
    public EngineEventListeners(final String indexFeature, final EngineEventListener[] listeners)
    {
        final List<Dispatcher> d = new ArrayList<>(listeners.length);
        for(final EngineEventListener l : listeners)
        {
            if(indexFeature.equals(l.getIndex()))
                d.add(new Dispatcher(l));
        }
        this.dispatchers = d.toArray(new Dispatcher[d.size()]);
    }

    public int getNumListeners()
    {
        return this.dispatchers.length;
    }

    /**
     * Entries already in the status list are kept and this index's entries are appended after
     * them; a null list is replaced by a new one, which is then set back on the status.
     */
    public void addStatus(final IndexEngineStatus status)
    {
        List<IndexEventListenerStatus> result = status.getEventListeners();
        if(result == null)
            result = new ArrayList<>();
        for(final Dispatcher d : this.dispatchers)
            result.add(d.getStatus());
        status.setEventListeners(result);
    }

    /**
     * A failing listener does not stop later ones, because each Dispatcher catches its own
     * listener's failures.
     */
    public void handleEngineEvent(final BradatoEngine engine, final Set<EngineEvent> events)
    {
        for(final Dispatcher d : this.dispatchers)
            d.handleEngineEvent(engine, events);
    }

    /**
     * Wraps one listener with running counters; times are wall-clock milliseconds measured around
     * each call.
     */
    private static final class Dispatcher
    {
        private final EngineEventListener listener;
        /**
         * The total pair counts each successful call once, while the per-event pairs count a call
         * once for each event type in its set, so a single call can add to several pairs.
         */
        private final AtomicLong totalCount = new AtomicLong(0);
        private final AtomicLong totalTime = new AtomicLong(0);
        private final AtomicLong commitCount = new AtomicLong(0);
        private final AtomicLong commitTime = new AtomicLong(0);
        private final AtomicLong optimizeCount = new AtomicLong(0);
        private final AtomicLong optimizeTime = new AtomicLong(0);
        private final AtomicLong backupCount = new AtomicLong(0);
        private final AtomicLong backupTime = new AtomicLong(0);
        private final AtomicLong preSearchCount = new AtomicLong(0);
        private final AtomicLong preSearchTime = new AtomicLong(0);
        private final AtomicLong failCount = new AtomicLong(0);
        private final AtomicLong failTime = new AtomicLong(0);

        public Dispatcher(final EngineEventListener listener)
        {
            this.listener = listener;
        }

        /**
         * A listener failure is counted and logged but never passed to the caller, so one failing
         * listener does not stop dispatch to the ones after it. Exceptions that are not
         * RuntimeException or BradatoException, such as Errors, still propagate.
         */
        public void handleEngineEvent(final BradatoEngine engine, final Set<EngineEvent> events)
        {
            final long startTime = System.currentTimeMillis();
            try
            {
                this.listener.handleEngineEvent(engine, events);
                log(events, System.currentTimeMillis() - startTime);
            }
            catch(BradatoException | RuntimeException e)
            {
                fail(System.currentTimeMillis() - startTime);
                log.warn(PlatformError.FAILED_TO_NOTIFY, e,
                        "Failed to notify %s of engine event: engine=%s, event=%s",
                        this.listener.getComponentName(), engine.getComponentName(), events);
            }
        }

        /**
         * Each counter is read separately, so a status taken during a dispatch may mix values from
         * before and after that call.
         */
        public IndexEventListenerStatus getStatus()
        {

            final IndexEventListenerStatus status = new IndexEventListenerStatus();
            status.setEndpoint(this.listener.getComponentName());
            status.setTotalCount(this.totalCount.get());
            status.setTotalTime(this.totalTime.get());
            status.setCommitCount(this.commitCount.get());
            status.setCommitTime(this.commitTime.get());
            status.setOptimizeCount(this.optimizeCount.get());
            status.setOptimizeTime(this.optimizeTime.get());
            status.setBackupCount(this.backupCount.get());
            status.setBackupTime(this.backupTime.get());
            status.setPreSearchCount(this.preSearchCount.get());
            status.setPreSearchTime(this.preSearchTime.get());
            status.setFailCount(this.failCount.get());
            status.setFailTime(this.failTime.get());
            return status;
        }

        /**
         * Failed calls add only to the fail counters, not to the total; the time added is at least
         * 1 ms, so a failure that took 0 ms still shows in failTime.
         */
        private void fail(final long time)
        {
            this.failCount.incrementAndGet();
            this.failTime.addAndGet(Math.max(1, time));
        }

        /**
         * Example: a 40 ms call with {COMMIT, WARM} adds 1 and 40 to the total, commit and
         * preSearch pairs and leaves the optimize and backup pairs unchanged.
         */
        private void log(final Set<EngineEvent> events, final long time)
        {
            this.totalCount.incrementAndGet();
            this.totalTime.addAndGet(time);
            if(events.contains(EngineEvent.COMMIT))
            {
                this.commitCount.incrementAndGet();
                this.commitTime.addAndGet(time);
            }
            if(events.contains(EngineEvent.OPTIMIZE))
            {
                this.optimizeCount.incrementAndGet();
                this.optimizeTime.addAndGet(time);
            }
            if(events.contains(EngineEvent.BACKUP))
            {
                this.backupCount.incrementAndGet();
                this.backupTime.addAndGet(time);
            }
            if(events.contains(EngineEvent.WARM))
            {
                this.preSearchCount.incrementAndGet();
                this.preSearchTime.addAndGet(time);
            }
        }
    }
}
