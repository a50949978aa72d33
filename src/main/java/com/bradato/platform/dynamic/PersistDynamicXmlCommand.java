/*
 * Command that persists the differences between the configuration manager's base configuration and
 * the source configuration. When a global state client is present, several participants may race
 * to persist. The save therefore runs under a named breakable lock, and only while the
 * DYNAMIC_CHANGE_IN_PROGRESS flag still exists. The participant that saves deletes the flag, and
 * others that later take the lock see it gone and stop. Without a global state client the changes
 * are saved directly. Rollback cannot undo the save and runs a no-op.
 */
package com.bradato.platform.dynamic;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.admin.beans.ConfigurationApiBean;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.modelutils.ConfigurationComparisonUtils;
import com.bradato.global.GlobalStateClient;
import com.bradato.platform.util.BreakableLock;
import com.bradato.platform.util.SimpleBreakableLockListener;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.util.List;

/**
 * The Class PersistDynamicXmlCommand.
 */
public class PersistDynamicXmlCommand implements ConfigurationCommand {
    
    /** The Constant DYNAMIC_PERSIST_LOCK. */
    private static final String DYNAMIC_PERSIST_LOCK = "dynamicPersistLock";
    
    /** This property (if set in the GlobalStateClient) marks a dynamic change that has not been persisted yet. */
    public static final String DYNAMIC_CHANGE_IN_PROGRESS = "dynamicChangeInProgress";

    /** The log. */
    private static BradatoLogger log = BradatoLogger.getLogger(PersistDynamicXmlCommand.class);
    
    /**
     * Instantiates a new persist dynamic xml command.
     *
     *
     * @param changes ignored
     */
    @Deprecated
    public PersistDynamicXmlCommand(List<ConfigurationChangeSet<?>> changes) {
    }
    public PersistDynamicXmlCommand() {
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.dynamic.ConfigurationCommand#invert()
     */
    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new NoOpCommand();
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        
        ConfigurationApiBean api = runtimeCfg.getApplicationContext().getBean(ConfigurationApiBean.class);
        ConfigurationManager cmgr = api.getConfigurationManager();
        GlobalStateClient gsc = cmgr.getGlobalStateClient();
        
        ConfigurationComparisonUtils utils = new ConfigurationComparisonUtils(false);
        // The diff is computed once, before any locking, so every retry saves the same change
        // list; the comparison runs from base to source, not to runtime.
        final List<ConfigurationChangeSet<?>> changes = utils.compare(cmgr.getBaseConfiguration(), sourceCfg);
        log.debug("Changes to persist: %s", changes);
        
        if (gsc != null) {
            SimpleBreakableLockListener lockListener = new SimpleBreakableLockListener();
            BreakableLock lock = cmgr.createLock(DYNAMIC_PERSIST_LOCK, lockListener);
            // Loops until the flag is gone or this call has saved, with no retry limit; an
            // interrupted sleep ends it with an exception.
            for (;;) {
                if (lock.tryLock()) {
                    boolean failed = false;
                    try {
                        if (gsc.exists(DYNAMIC_CHANGE_IN_PROGRESS, null) == null) {
                            // flag was removed, it must be persisted already, we're good
                            break;
                        }

                        // If the lock was broken while held, the save is skipped and the loop
                        // retries on the next acquisition, checking the flag again first.
                        if (!lockListener.isBroken()) {
                            log.info("Persisting dynamic.xml", new Object[0]);
                            api.getConfigurationManager().save(changes);
                            // Deleting the flag only after a successful save lets other
                            // participants tell that persistence is complete.
                            gsc.delete(DYNAMIC_CHANGE_IN_PROGRESS, 0);
                            // we're done here
                            break;
                        }
                    } catch (final Exception ex) {
                        log.error(PlatformError.UNHANDLED_EXCEPTION, ex, 
                                "Unhandled exception while trying to persist dynamic.xml", new Object[0]);
                        failed = true;
                    } finally {
                        // Runs on every path, including the breaks, so the lock is released before
                        // the loop continues or exits.
                        lock.unlock();
                    }
                    if (failed) {
                        try {
                            // Waits 200 ms before trying again after a failed attempt.
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                            throw new BradatoException(PlatformError.INTERRUPTED_ERROR, ex, "Interrupted while sleeping");
                        }
                    }
                } else {
                    try {
                        // Lock held elsewhere: waits 200 ms before polling again.
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        throw new BradatoException(PlatformError.INTERRUPTED_ERROR, ex, "Interrupted while sleeping");
                    }
                }
            }
        } else {
            api.getConfigurationManager().save(changes);
        }        
    }

    /* (non-Javadoc)
     * @see com.bradato.platform.dynamic.ConfigurationCommand#encodeLocalUris()
     */
    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }
}
