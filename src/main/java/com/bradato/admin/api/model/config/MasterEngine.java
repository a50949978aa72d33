package com.bradato.admin.api.model.config;

import java.util.concurrent.locks.Lock;

/**
 * A participant of a {@link MasterEngineElection}.
 */
public interface MasterEngine {

    /**
     * @param version the version last published in the election
     * @return true if this participant is able to become master at that version
     */
    boolean canMasterAcquire(String version);

    /**
     * Called when this participant has become master.
     *
     * @param lock the mastership; unlocking it hands mastership on
     * @param version the version last published in the election
     */
    void nowMaster(Lock lock, String version);

    /** Called when this participant is no longer master, for instance because its lock was lost. */
    void notMaster();
}
