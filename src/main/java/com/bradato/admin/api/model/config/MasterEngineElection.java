package com.bradato.admin.api.model.config;

import java.io.Closeable;

/**
 * An election in which at most one registered {@link MasterEngine} is master at a time. Closing
 * it withdraws this participant, handing mastership on if it held it.
 */
public interface MasterEngineElection extends Closeable {

    /** Enters the election; the master is told through {@link MasterEngine#nowMaster}. */
    void registerMaster(MasterEngine master);
}
