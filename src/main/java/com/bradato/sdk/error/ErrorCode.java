package com.bradato.sdk.error;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Identifies a kind of error by a category and a number within it. The error-code sets in this
 * package declare their codes as constants, and callers compare them by identity; a code read back
 * from a stream resolves to the constant already loaded with the same category and number.
 */
public abstract class ErrorCode implements Serializable {

    private static final long serialVersionUID = 2824510947721460153L;

    /**
     * Holds the first code built for each key; later codes with the same key never replace it.
     */
    private static final ConcurrentMap<String, ErrorCode> REGISTRY = new ConcurrentHashMap<String, ErrorCode>();

    private final String category;
    private final long code;

    protected ErrorCode(String category, long code) {
        this.category = category;
        this.code = code;
        REGISTRY.putIfAbsent(key(category, code), this);
    }

    private static String key(String category, long code) {
        return category + "-" + code;
    }

    public String getCategory() {
        return category;
    }

    public long getCode() {
        return code;
    }

    /**
     * Protected, not private, so each subclass inherits it. Without the class check, a code of
     * another class sharing the key could be returned.
     */
    protected Object readResolve() throws ObjectStreamException {
        ErrorCode known = REGISTRY.get(key(category, code));
        return known != null && known.getClass() == getClass() ? known : this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ErrorCode other = (ErrorCode) o;
        return code == other.code && category.equals(other.category);
    }

    @Override
    public int hashCode() {
        // Folds the long into an int; for code 1 in PLATFORM this is "PLATFORM".hashCode() * 31 +
        // 1.
        return category.hashCode() * 31 + (int) (code ^ (code >>> 32));
    }

    /** @return the code as CATEGORY-NUMBER, e.g. PLATFORM-1 */
    @Override
    public String toString() {
        return key(category, code);
    }
}
