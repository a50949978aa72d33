/*
 * Declares the PLATFORM error codes, numbered 1 to 45 in declaration order. Each constructor call
 * hands CATEGORY and the number to ErrorCode, which adds the instance to its shared registry if
 * that key is still free. After deserialization, readResolve swaps the read copy for the
 * registered constant of the same class, so identity checks keep working across streams.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category PLATFORM.
 */
public final class PlatformError extends ErrorCode {

    /**
     * Fixed identifier of the serialized form; altering it makes previously written PLATFORM codes
     * unreadable.
     */
    private static final long serialVersionUID = 32724678761946L;

    /**
     * Forms the first half of each registry key and of toString's output, for example PLATFORM-1
     * for AUTHENTICATION_FAILURE.
     */
    private static final String CATEGORY = "PLATFORM";

    /**
     * Serialized codes store these numbers and messages print them, so the numbers must stay
     * unique and unchanged. Append new codes from 46 on instead of inserting them.
     */
    public static final PlatformError AUTHENTICATION_FAILURE = new PlatformError(1);
    public static final PlatformError AVM_MSG_RECEIVER_ERROR = new PlatformError(2);
    /**
     * Has the same name as CLASS_NOT_FOUND among the configuration codes, yet is keyed PLATFORM-3
     * rather than CONFIGURATION-3. The two are distinct codes and must be chosen by class.
     */
    public static final PlatformError CLASS_NOT_FOUND = new PlatformError(3);
    public static final PlatformError CODE_ERROR = new PlatformError(4);
    public static final PlatformError CONFIGURATION_ERROR = new PlatformError(5);
    public static final PlatformError DELETE_FILE_FAILED = new PlatformError(6);
    public static final PlatformError DIAGNOSTIC_INFORMATION_FETCH_ERROR = new PlatformError(7);
    public static final PlatformError DYNAMIC_CHANGE_FAILED = new PlatformError(8);
    public static final PlatformError ERROR_DURING_SHUTDOWN = new PlatformError(9);
    public static final PlatformError EXTERNAL_PROCESS_MESSAGING_FAILURE = new PlatformError(10);
    public static final PlatformError EXTERNAL_PROCESS_STARTUP_FAILURE = new PlatformError(11);
    public static final PlatformError FAILED_LOST_TRIGGER = new PlatformError(12);
    public static final PlatformError FAILED_MKDIR = new PlatformError(13);
    public static final PlatformError FAILED_READ = new PlatformError(14);
    public static final PlatformError FAILED_READ_FROM_CONFIG_SERVER = new PlatformError(15);
    public static final PlatformError FAILED_TO_NOTIFY = new PlatformError(16);
    public static final PlatformError FAILED_TO_START = new PlatformError(17);
    public static final PlatformError FAILED_TO_STOP = new PlatformError(18);
    public static final PlatformError FAILED_WRITE = new PlatformError(19);
    public static final PlatformError FAILED_WRITE_TO_CONFIG_SERVER = new PlatformError(20);
    public static final PlatformError FILE_ACCESS_VIOLATION = new PlatformError(21);
    public static final PlatformError FILE_NOT_FOUND = new PlatformError(22);
    public static final PlatformError FT_CANNOT_REFEED = new PlatformError(23);
    public static final PlatformError FT_SERVICE_ERROR = new PlatformError(24);
    public static final PlatformError GLOBAL_LOCK_BROKEN = new PlatformError(25);
    public static final PlatformError INSTANTIATION_FAILED = new PlatformError(26);
    public static final PlatformError INTERRUPTED_ERROR = new PlatformError(27);
    public static final PlatformError INVALID_LOCALE = new PlatformError(28);
    public static final PlatformError JMX_ERROR = new PlatformError(29);
    public static final PlatformError LIFECYCLE_ERROR = new PlatformError(30);
    public static final PlatformError LOST_CORRECTION = new PlatformError(31);
    public static final PlatformError MULE_EXCEPTION = new PlatformError(32);
    public static final PlatformError NODE_SPECIFIC_SERVICE_CREATION_FAILURE = new PlatformError(33);
    public static final PlatformError NOT_STARTED = new PlatformError(34);
    public static final PlatformError NO_CONSOLE_AVAILABLE = new PlatformError(35);
    public static final PlatformError PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR = new PlatformError(36);
    public static final PlatformError PERFORMANCE_MONITOR_UNAVAILABLE = new PlatformError(37);
    public static final PlatformError RESOURCE_CLOSE_ERROR = new PlatformError(38);
    public static final PlatformError SAFE_SHUTDOWN_ABORTED_WARNING = new PlatformError(39);
    public static final PlatformError SERVER_STARTUP_FAILURE = new PlatformError(40);
    public static final PlatformError SERVICE_CREATION_FAILURE = new PlatformError(41);
    public static final PlatformError SERVICE_REGISTRATION_FAILURE = new PlatformError(42);
    public static final PlatformError UNHANDLED_EXCEPTION = new PlatformError(43);
    public static final PlatformError UNKNOWN_COMMAND = new PlatformError(44);
    /**
     * Also distinct from the configuration WORKFLOW_DOES_NOT_EXIST (CONFIGURATION-38); only
     * PLATFORM codes numbered 45 compare equal to this one.
     */
    public static final PlatformError WORKFLOW_DOES_NOT_EXIST = new PlatformError(45);

    /**
     * Private, so code outside this class cannot create further PLATFORM numbers.
     */
    private PlatformError(long code) {
        super(CATEGORY, code);
    }
}
