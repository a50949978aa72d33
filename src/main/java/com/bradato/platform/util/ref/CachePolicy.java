package com.bradato.platform.util.ref;

/**
 * Various policies to control how cache values are retained. 
 *
 */
public enum CachePolicy {
    /**
     * A cache policy which holds cached items with strong references.
     */
    STATIC {
        /** {@inheritDoc} */
        @Override
        public <T> Pointer<T> getPointer() {
            return new StaticPointer<>();
        }
    },
    
    /**
     * A cache policy which lets cached items be removed as soon as no
     * strong references are outstanding.
     * 
     * @see java.lang.ref.WeakReference
     */
    WEAK {
        /** {@inheritDoc} */
        @Override
        public <T> Pointer<T> getPointer() {
            return new WeakPointer<>();
        }
    },
    
    /**
     * A cache policy which will retain items in the cache even when there
     * are no strong references remaining to the object.  Soft references
     * will be cleared when available memory falls low.
     * 
     * @see java.lang.ref.SoftReference
     */
    SOFT {
        /** {@inheritDoc} */
        @Override
        public <T> Pointer<T> getPointer() {
            return new SoftPointer<>();
        }
    };

    /**
     * Get a {@link Pointer} with appropriate behavior for this cache policy.
     * 
     * @return the pointer
     */
    public abstract <T> Pointer<T> getPointer();

    /**
     * Find the stronger of two cache retention policies, where STATIC is stronger
     * than SOFT and SOFT is stronger than WEAK.
     * 
     * @param a the first policy
     * @param b the second policy
     * @return the stronger policy
     */
    public static CachePolicy max (CachePolicy a, CachePolicy b) {
        // STATIC wins if either side is STATIC, then SOFT, otherwise WEAK. Argument order does not
        // matter, and a null on both sides yields WEAK.
        if (a == STATIC || b == STATIC) {
            return STATIC;
        }

        if (a == SOFT || b == SOFT) {
            return SOFT;
        }

        return WEAK;
    }

    /**
     * Get a cache policy from an externally-visible value.
     * 
     * @param value the external name of the policy, must not be null
     * @return the cache policy, or WEAK if the policy's meaning is unrecognized
     */
    public static CachePolicy fromExternal (String value) {
        // Uses the default-locale toLowerCase, so the result can depend on the JVM locale. Any
        // unrecognised text, including a typo, silently falls back to WEAK, the weakest retention.
        String policy = value.toLowerCase();
        if (policy.equals("static")) {
            return STATIC;

        } else if (policy.equals("soft")) {
            return SOFT;

        } else {
            return WEAK;
        }
    }
    
}
