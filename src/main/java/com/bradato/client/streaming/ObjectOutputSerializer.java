/*
 * Writes each object with Java serialization into a memory buffer, then sends the buffer's byte
 * count as a four-byte int followed by the bytes. Reading takes the count, rejects it outside 0 to
 * MAX_LENGTH, reads exactly that many bytes and turns them back into an object through the
 * platform's restricted object stream. Because the whole frame is read before it is deserialized,
 * a refused or unknown class still leaves the stream at the start of the next frame.
 */
package com.bradato.client.streaming;

import com.bradato.util.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java serialization of each object, framed by its length (a four byte integer), so that a
 * reader takes exactly one object from a stream that goes on.
 */
public final class ObjectOutputSerializer implements StreamingObjectSerializer {

    /**
     * The class keeps no state of its own, so one instance serves every caller.
     */
    private static final ObjectOutputSerializer INSTANCE = new ObjectOutputSerializer();

    /** Largest object accepted, so a corrupt length can not exhaust the memory. */
    private static final int MAX_LENGTH = 256 * 1024 * 1024;

    private ObjectOutputSerializer() {
    }

    public static ObjectOutputSerializer getInstance() {
        return INSTANCE;
    }

    @Override
    public void serialize(Object value, OutputStream out) throws IOException {
        // The object is buffered first so that its length is known before any byte reaches out.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream flushes its block data into bytes; without the close, size()
        // could count too few bytes.
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(value);
        }
        DataOutputStream data = new DataOutputStream(out);
        // DataOutputStream writes big-endian, so a 300 byte object is prefixed 00 00 01 2C.
        data.writeInt(bytes.size());
        bytes.writeTo(data);
        // out is only flushed, never closed, so further frames can follow on it.
        data.flush();
    }

    @Override
    public Object deserialize(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        // The length is checked before the array is allocated: a negative one would make the
        // allocation fail, and a huge one could exhaust the heap.
        if (length < 0 || length > MAX_LENGTH) {
            throw new IOException("Invalid object length on stream: " + length);
        }
        byte[] bytes = new byte[length];
        // readFully throws EOFException if the stream ends before the whole frame has arrived.
        data.readFully(bytes);
        try (ObjectInputStream ois = SerializationUtils.newObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is not an IOException, so it is rewrapped with its cause
            // kept, which fits the IOException-only signature.
            InvalidClassException ex = new InvalidClassException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }
}
