package com.bradato.lucene.util;

import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Selector;

/**
 * Wrapper class for closing multiple closables in a safe manner.
 *
 */
public final class Closeables implements Closeable {
    private final Closeable object;
    private final Closeable next;

    private Closeables(Closeable object, Closeable next) {
        this.object = object;
        this.next = next;
    }

    /**
     * Attempts to close each {@link Closeable} in a safe manner.
     *
     * Silently ignores null {@link Closeable}'s.
     *
     */
    @Override
    public void close() {
        // finally makes sure next is closed even if closing object throws; close(Closeable) itself
        // catches IOException and RuntimeException.
        try {
            Closeables.close(this.object);
        }
        finally {
            Closeables.close(this.next);
        }
    }

    /**
     * Silently attempts to close a {@link Selector} if it is not null.
     *
     * @return false if closing failed, true otherwise (including a null value).
     */
    public static boolean close(Selector value) {
        if (value != null) {
            try {
                value.close();
                return true;
            }
            catch (IOException e) {
                BradatoLogger.getLogger(value.getClass()).debug(e, "Close Failed: %s", value);
                return false;
            }
            catch (RuntimeException e) {
                BradatoLogger.getLogger(value.getClass()).debug(e, "Close Failed: %s", value);
                return false;
            }
        }

        return true;
    }

    /**
     * Silently attempts to close a {@link Closeable} if it is not null.
     *
     * @return false if closing failed, true otherwise (including a null value).
     */
    public static boolean close(Closeable value) {
        if (value != null) {
            try {
                value.close();
                return true;
            }
            catch (IOException e) {
                BradatoLogger.getLogger(value.getClass()).debug(e, "Close Failed: %s", value);
                return false;
            }
            catch (RuntimeException e) {
                BradatoLogger.getLogger(value.getClass()).debug(e, "Close Failed: %s", value);
                return false;
            }
        }

        return true;
    }

    /**
     * Closes a list of {@link Closeable} in a safe manner.
     *
     * Silently ignores null {@link Closeable}'s.
     *
     * @param args varargs
     */
    public static <T extends Closeable> void close(T... args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Closeables.close(args[i]);
            }
        }
    }

    /**
     * Closes a pair {@link Closeable} in a safe manner.
     *
     * Silently ignores null {@link Closeable}'s.
     *
     */
    public static void close(Closeable a, Closeable b) {
        try {
            Closeables.close(a);
        }
        finally {
            Closeables.close(b);
        }
    }

    /**
     * Returns the instance which is not null, a {@link Closeable} closing both if neither is null,
     * or null if both instances are null.
     *
     * @param a first instance
     * @param b second instance
     */
    public static Closeable valueOf(Closeable a, Closeable b) {
        // Avoids wrapping when one side is null; both null returns null.
        if (a == null) {
            return b;
        }

        if (b == null) {
            return a;
        }

        return new Closeables(a, b);
    }
}
