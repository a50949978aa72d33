/*
 * Declares the KERNEL error codes 1 to 6 as constants registered under keys such as KERNEL-3.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category KERNEL.
 */
public final class KernelError extends ErrorCode {

    private static final long serialVersionUID = 10438985716287L;

    private static final String CATEGORY = "KERNEL";

    public static final KernelError CODE_ERROR = new KernelError(1);
    public static final KernelError DESERIALIZATION_ERROR = new KernelError(2);
    public static final KernelError NETWORK_ERROR = new KernelError(3);
    public static final KernelError UNAUTHORIZED = new KernelError(4);
    public static final KernelError UNDELIVERED_MESSAGE = new KernelError(5);
    /**
     * Distinct from PLATFORM's UNHANDLED_EXCEPTION: equals checks class, category and number, so
     * KERNEL-6 and PLATFORM-43 never match.
     */
    public static final KernelError UNHANDLED_EXCEPTION = new KernelError(6);

    private KernelError(long code) {
        super(CATEGORY, code);
    }
}
