package com.bradato.platform.perfmon;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.admin.api.model.config.MasterEngine;
import com.bradato.admin.api.model.config.MasterEngineElection;
import com.bradato.admin.beans.MultinodeMonitorService;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.app.config.spring.ConfigurationManagerAware;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * For collecting global monitoring information via {@link PeriodicGlobalRunnable beans} at a fixed rate on a 
 * single node. This is useful for getting information that exists outside of any one engine or AIE in general. 
 * Such information needs to be collected only once and leralded back through the ESB.
 * 
 * This service looks for tasks in the AIE's root Spring context and in the runtime configuration's Spring context.
 */
public class GlobalMonitorService implements PlatformService, AieStartedBean, ThreadFactory, MasterEngine, 
                                                                ConfigurationManagerAware, ApplicationContextAware, 
                                                                DisposableBean, RuntimeConfigurationAware {
    
    private static final BradatoLogger log = BradatoLogger.getLogger(GlobalMonitorService.class);
    
    private volatile Collection<PeriodicGlobalRunnable> rootRunnables = null;
    private volatile Collection<PeriodicGlobalRunnable> cfgRunnables = null;
    
    private volatile ApplicationContext rootCtx = null;
    private volatile Configuration cfg = null;
    
    private volatile ScheduledExecutorService executor;
    
    private volatile MasterEngineElection election = null;
    
    @Autowired
    MultinodeMonitorService multinodeMonitor;
    

    /**
     * The root context and the runtime configuration must have been set before this runs; the
     * configuration's context is read here, as the root context is made before it. The task lists
     * are captured once here, so beans added later are not scheduled.
     */
    @Override
    public void afterAieStarted() throws BradatoException {
        rootRunnables = rootCtx.getBeansOfType(PeriodicGlobalRunnable.class).values();
        cfgRunnables = cfg.getApplicationContext().getBeansOfType(PeriodicGlobalRunnable.class).values();
        // Scheduling happens only in nowMaster, so tasks run on one node at a time, the one
        // holding the election.
        election.registerMaster(this);
    }
    
    /**
     * Always true, so any master version can take over.
     */
    @Override
    public boolean canMasterAcquire(String version) {
        // there is no conflict with any other version, we don't really care. 
        return true;
    }

    /**
     * Runs when this node wins the election; node change events are published only while master.
     */
    @Override
    public void nowMaster(Lock lock, String version) {
        log.info("Became global monitoring master", Platform.instance.getNodeName());
        
        multinodeMonitor.publishEventsOnNodeChanges(true);
        
        // With no tasks at all, no executor is created and notMaster skips shutdown.
        if(rootRunnables.size() + cfgRunnables.size() > 0) {
            // A single thread runs all tasks, so a slow task delays the others; this class names
            // the thread.
            executor = Executors.newSingleThreadScheduledExecutor(this);
            int scheduledCount = 0;
            for(PeriodicGlobalRunnable r: Iterables.concat(rootRunnables, cfgRunnables)) {
                // A period of zero or less is skipped, since scheduleWithFixedDelay rejects a
                // non-positive delay.
                if(r.getPeriod() <= 0) {
                    log.debug("Not scheduling global monitoring task: %s because it has a period %d", r, r.getPeriod());
                    continue;
                } else {
                    log.debug("Scheduled global monitoring task: %s with delay: %d and period %d", r, r.getDelay(), r.getPeriod());
                }
                // Fixed delay, in seconds: with delay 5 and period 60, the first run is at 5s and
                // each next one 60s after the previous run ends.
                executor.scheduleWithFixedDelay(new LoggingRunnable(r), r.getDelay(), r.getPeriod(), TimeUnit.SECONDS);
                scheduledCount++;
            }
            log.info("Scheduled %s global monitoring tasks", scheduledCount);
        } else {
            log.debug("No %s tasks found in the spring context", PeriodicGlobalRunnable.class.getSimpleName());
        }
    }

    /**
     * Stops node change events first, then gives running tasks up to 10 seconds before forcing a
     * stop.
     */
    @Override
    public void notMaster() {
        multinodeMonitor.publishEventsOnNodeChanges(false);
        if(executor != null) {
            this.executor.shutdown();
            try {
                log.info("Waiting for scheduled periodic montioring tasks to stop");
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted waiting to shutdown", e);
            } finally {
                // Runs even after a clean termination or an interruption, so no task is left
                // running.
                executor.shutdownNow();
            }
        }
    }

    @Override
    public void updateConfigurationManager(ConfigurationManager manager) {
        try {
            // The election is keyed by this class name, so all nodes running this service compete
            // for the same master role.
            this.election = manager.createMasterElection(this.getClass().getName());
        } catch (BradatoException e) {
            throw new BradatoRuntimeException(e);
        }
    }
    
    @Override
    public Thread newThread(Runnable r) {
        // Every task thread gets the same name, the class name.
        Thread tmp = new Thread(r);
        tmp.setName(this.getClass().getName());
        return tmp;
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.rootCtx = applicationContext;
    }

    @Override
    public void destroy() throws Exception {
        // Closes the election before stopping the executor.
        IOUtils.close(election);
        if(executor != null) {
            executor.shutdownNow();
        }
    }
    
    /** Wraps another runnable and logs before and after execution. */
    private static final class LoggingRunnable implements Runnable {
        private final Runnable wrapped;
        public LoggingRunnable(Runnable r) {
            wrapped = r;
        }

        /**
         * The finish message is logged only when the task returns normally; a runtime exception
         * is logged and not rethrown, so later runs of this task continue under
         * scheduleWithFixedDelay.
         */
        @Override
        public void run() {
            log.debug("Running global monitoring task %s", wrapped);
            try {
                wrapped.run();
            } catch (RuntimeException e) {
                log.info("Global monitoring task %s failed: %s", wrapped, e);
                return;
            }
            log.trace("Finished running global monitoring task %s", wrapped);
        }
    }

    @Override
    public void updateRuntimeConfiguration(Configuration cfg) {
        this.cfg = cfg;
    }

}
