package com.bradato.platform.perfmon;

/**
 * Used for getting global monitoring information that doesn't originate from
 * any one engine or AIE per se. Such information needs to be collected only once and leralded back through the ESB.
 * If a general service such as HBase or LDAP needed to be polled then it would be a candidate for a 
 * PeriodicGlobalRunnable bean. 
 *
 */
public interface PeriodicGlobalRunnable extends Runnable {
    /** Length of time in seconds to wait before the task begins executing. */
    long getDelay();

    /** Length of time in seconds between invocations of the task for monitoring */
    long getPeriod();

}
