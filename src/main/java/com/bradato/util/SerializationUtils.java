package com.bradato.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UTFDataFormatException;
import java.net.URI;

/**
 * The binary forms of the engine's channels: variable-length zig-zag integers, strings as
 * their length in chars (negative for null) followed by each char in one to three UTF-8 bytes,
 * and Java serialization limited to the classes the platform sends.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    /** Writes an int in 1 to 5 bytes, small magnitudes (positive or negative) taking fewest. */
    private static void writeZInt(DataOutput out, int value) throws IOException {
        int v = (value << 1) ^ (value >> 31);
        while ((v & ~0x7F) != 0) {
            out.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.writeByte(v);
    }

    public static int readZInt(DataInput in) throws IOException {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readByte() & 0xFF;
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return (v >>> 1) ^ -(v & 1);
            }
        }
        throw new IOException("Invalid variable-length int");
    }

    /** Writes one char in one to three UTF-8 bytes (surrogates are written one by one). */
    private static void writeCharUTF(DataOutput out, char c) throws IOException {
        if (c < 0x80) {
            out.writeByte(c);
        } else if (c < 0x800) {
            out.writeByte(0xC0 | (c >> 6));
            out.writeByte(0x80 | (c & 0x3F));
        } else {
            out.writeByte(0xE0 | (c >> 12));
            out.writeByte(0x80 | ((c >> 6) & 0x3F));
            out.writeByte(0x80 | (c & 0x3F));
        }
    }

    public static char readCharUTF(DataInput in) throws IOException {
        int b = in.readByte() & 0xFF;
        if (b < 0x80) {
            return (char) b;
        } else if ((b & 0xE0) == 0xC0) {
            return (char) (((b & 0x1F) << 6) | (in.readByte() & 0x3F));
        } else if ((b & 0xF0) == 0xE0) {
            int b2 = in.readByte() & 0x3F;
            int b3 = in.readByte() & 0x3F;
            return (char) (((b & 0x0F) << 12) | (b2 << 6) | b3);
        }
        throw new UTFDataFormatException("Invalid UTF-8 lead byte 0x" + Integer.toHexString(b));
    }

    /** Writes a string, which may be null. */
    public static void writeString(DataOutput out, String s) throws IOException {
        if (s == null) {
            writeZInt(out, -1);
            return;
        }
        writeZInt(out, s.length());
        for (int i = 0; i < s.length(); i++) {
            writeCharUTF(out, s.charAt(i));
        }
    }

    /** @return the string written by {@link #writeString}, or null */
    public static String readString(DataInput in) throws IOException {
        int length = readZInt(in);
        if (length < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(readCharUTF(in));
        }
        return sb.toString();
    }

    /**
     * @return a stream that reads only the objects the platform writes on its channels: of its own
     *         classes, of the Java value and collection classes (java.lang, java.util and its
     *         concurrent packages, java.math, URIs, the JDK's time zones), exceptions and enums of
     *         any class, and arrays of these; any other class is refused with an
     *         InvalidClassException before an object of it is made
     */
    public static ObjectInputStream newObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> c = super.resolveClass(desc);
                Class<?> e = c;
                while (e.isArray()) {
                    e = e.getComponentType();
                }
                if (!e.isPrimitive() && !isChannelClass(e)) {
                    throw new InvalidClassException(desc.getName(), "not allowed on a platform channel");
                }
                return c;
            }
        };
    }

    private static boolean isChannelClass(Class<?> c) {
        String name = c.getName();
        String pkg = name.substring(0, Math.max(0, name.lastIndexOf('.')));
        return name.startsWith("com.bradato.") || pkg.equals("java.lang") || pkg.equals("java.util")
                || pkg.startsWith("java.util.concurrent") || pkg.equals("java.math") || c == URI.class
                || name.equals("sun.util.calendar.ZoneInfo") || Throwable.class.isAssignableFrom(c) || c.isEnum();
    }
}
