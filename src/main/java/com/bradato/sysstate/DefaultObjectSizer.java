package com.bradato.sysstate;

/**
 * A static facade for accessing an {@link ObjectSizer}.  By default
 * this facade uses {@link NoOpSizer}.  To set the sizer, call
 * {@link #setSizer(ObjectSizer)}.
 *
 *
 */
public class DefaultObjectSizer {
    /**
     * If unset, the {@link ObjectSizer} will be the no-op instance;
     * otherwise it's whatever is set.
     */
    private static volatile ObjectSizer sizer = new NoOpSizer();

    /**
     * Size the given object using the default {@link ObjectSizer}.
     * 
     * @param obj the object to size.
     * @return the object size, or -1 if the default {@link ObjectSizer}
     *         was not set or does not support this feature.
     */
    public static long sizeOf(Object obj) {
        // Returns -1 while the no-op sizer is installed, so callers must treat negative values as
        // unsupported.
        return sizer.sizeOf(obj);
    }

    /**
     * Size the given object using the default {@link ObjectSizer}.
     * 
     * @param obj the object to size.
     * @return the object size, or -1 if the default {@link ObjectSizer}
     *         was not set or does not support this feature.
     */
    public static long shallowSizeOf(Object obj) {
        return sizer.shallowSizeOf(obj);
    }

    /**
     * @return the sizer
     */
    public static ObjectSizer getSizer() {
        // The field is volatile so a sizer set by one thread is visible to all later callers
        // without locking.
        return sizer;
    }

    /**
     * @param sizer the sizer to set
     */
    public static void setSizer(ObjectSizer sizer) {
        // No null check is made; setting null makes every later sizeOf call throw
        // NullPointerException.
        DefaultObjectSizer.sizer = sizer;
    }

    /**
     * An {@link ObjectSizer} that doesn't do anything.
     *
     *
     */
    private static final class NoOpSizer implements ObjectSizer {
        /**
         * @see com.bradato.sysstate.ObjectSizer#sizeOf(java.lang.Object)
         */
        @Override
        public long sizeOf(Object obj) {
            // -1 marks the size as unavailable rather than zero bytes, which would be a valid
            // size.
            return -1;
        }

        /* (non-Javadoc)
         * @see com.bradato.sysstate.ObjectSizer#shallowSizeOf(java.lang.Object)
         */
        @Override
        public long shallowSizeOf(Object obj) {
            return -1;
        }
    }
}
