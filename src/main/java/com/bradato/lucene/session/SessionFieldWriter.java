package com.bradato.lucene.session;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.highlight.Fragment;
import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.geo.Shape;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.store.OutputStreamDataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * FieldReceiver implementation to write to sessions.
 */
final class SessionFieldWriter implements FieldReceiver {
    /**
     * The string size at which we chunk them up instead of sending them all at once.
     */
    private static final int SHORT_STRING_MAX = 4096;

    /**
     * The session object. Used to send data to.
     */
    private final Session session;

    /**
     * The port to send data on.
     */
    private final int port;

    /**
     * Default list of field names.  Doesn't cost anything to use the same array.
     */
    private static final String[] DEFAULT_FIELD_NAMES = new String[0];

    /**
     * Stores the field names that we have sent on the port.
     */
    private String[] fieldNames = DEFAULT_FIELD_NAMES;

    /**
     * Number of valid field names.
     */
    private int fieldCount = 0;

    /**
     * FieldCollector map. Used so that we use the same collector for the same field.
     */
    private Map<String, FieldCollector> collectors = new HashMap<>();

    /**
     * Create the field receiver.
     *
     * @param session The session to send data to.
     * @param port    The port to send to.
     */
    public SessionFieldWriter(final Session session, final int port) {
        this.session = session;
        this.port = port;
    }

    /**
     * Gets or creates the field collector for the given field name.
     *
     * @param name The field name.
     * @return The field collector.
     */
    @Override
    public FieldCollector getCollector(final String name) {
        FieldCollector f = this.collectors.get(name);
        if (f == null) {
            f = new RemoteFieldCollector(name);
            this.collectors.put(name, f);
        }
        return f;
    }

    /**
     * Sends an END_FIELDS marker and then yields the session.
     *
     * @throws IOException In there is a write error.
     */
    public void endFields() throws IOException {
        // END_FIELDS goes out before yielding, so the receiver sees the complete field list before
        // control passes on.
        this.session.send(this.port, FrameType.END_FIELDS);
        this.session.yield();
    }

    /**
     * Sends a single integer to port with the given type.
     *
     * @param type  The packet type.
     * @param value The integer value.
     * @throws IOException In there is a write error.
     */
    private void sendVInt(final FrameType type, final int value) throws IOException {
        // Every frame is cleared in finally, so a failed send still releases the frame.
        final ByteBuffer frame = this.session.startFrame(type);
        try {
            SessionUtils.putVInt(frame, value);
            this.session.sendFrame(this.port, frame);
        } finally {
            this.session.clearFrame(frame);
        }
    }

    /**
     * Send a GEO point.
     *
     * @param type The point frame type
     * @param x    The X coordinate
     * @param y    The Y coordinate.
     * @throws IOException If there is a write error.
     */
    private void sendPoint(final FrameType type, final double x, final double y) throws IOException {
        final ByteBuffer frame = this.session.startFrame(type);
        try {
            frame.putDouble(x);
            frame.putDouble(y);
            this.session.sendFrame(this.port, frame);
        } finally {
            this.session.clearFrame(frame);
        }
    }

    /**
     * Send a rectangle.
     *
     * @param type  The rectangle frame type
     * @param shape The rectangle.
     * @throws IOException If there is a write error.
     */
    private void sendRectangle(final FrameType type, final Rectangle shape) throws IOException {
        final ByteBuffer frame = this.session.startFrame(type);
        try {
            frame.putDouble(shape.getMinimumX());
            frame.putDouble(shape.getMinimumY());
            frame.putDouble(shape.getMaximumX());
            frame.putDouble(shape.getMaximumY());
            this.session.sendFrame(this.port, frame);
        } finally {
            this.session.clearFrame(frame);
        }
    }

    /**
     * Send a circle.
     *
     * @param type  The circle frame type
     * @param shape The circle.
     * @throws IOException If there is a write error.
     */
    private void sendCircle(final FrameType type, final Circle shape) throws IOException {
        final ByteBuffer frame = this.session.startFrame(type);
        try {
            frame.putDouble(shape.getCenterX());
            frame.putDouble(shape.getCenterY());
            frame.putDouble(shape.getRadius());
            this.session.sendFrame(this.port, frame);
        } finally {
            this.session.clearFrame(frame);
        }
    }

    /**
     * Send an ellipse.
     *
     * @param type  The ellipse frame type
     * @param shape The ellipse.
     * @throws IOException If there is a write error.
     */
    private void sendEllipse(final FrameType type, final Ellipse shape) throws IOException {
        final ByteBuffer frame = this.session.startFrame(type);
        try {
            frame.putDouble(shape.getCenterX());
            frame.putDouble(shape.getCenterY());
            frame.putDouble(shape.getRadiusA());
            frame.putDouble(shape.getRadiusB());
            frame.putDouble(shape.getRotationAngle());
            this.session.sendFrame(this.port, frame);
        } finally {
            this.session.clearFrame(frame);
        }
    }

    /**
     * Writes a string to a frame.
     *
     * @param type  The frame type.
     * @param value The string value to send.
     * @throws IOException If there is a write error.
     */
    private void sendStringFrame(final FrameType type, final CharSequence value) throws IOException {
        // The whole sequence is sent as a single frame; callers split long values first.
        this.sendStringFrame(type, value, 0, value.length());
    }

    /**
     * Writes part of a string to a frame.
     *
     * @param type The frame type.
     * @param value    The string value to send.
     * @param startIndex   The index in the string to start from.
     * @param endIndex     The index in the string to stop before.
     * @throws IOException If there is a write error.
     */
    private void sendStringFrame(final FrameType type, final CharSequence value, final int startIndex, final int endIndex) throws IOException {
        final ByteBuffer frame = this.session.startFrame(type);
        try {
            SessionUtils.putString(frame, value, startIndex, endIndex);
            this.session.sendFrame(this.port, frame);
        } finally {
            this.session.clearFrame(frame);
        }
    }

    /**
     * Sends a bytes ref.
     *
     * @param type The frame type.
     * @param value    The bytes ref.
     * @throws IOException If there is a write error.
     */
    private void sendBytesFrame(final FrameType type, final BytesRef value) throws IOException {
        this.sendBytesFrame(type, value.bytes, value.offset, value.length);
    }

    /**
     * Sends a subset of the given bytes array to the port.
     *
     * @param type The frame type to send.
     * @param bytes    The bytes array.
     * @param offset   The offset in the array to send.
     * @param length   The number of bytes to send.
     * @throws IOException If there is a write error.
     */
    private void sendBytesFrame(final FrameType type, final byte[] bytes, final int offset, final int length) throws IOException {
        final ByteBuffer frame = this.session.startFrame(type);
        try {
            // The length is written ahead of the bytes so the receiver knows how many to read.
            SessionUtils.putVInt(frame, length);
            frame.put(bytes, offset, length);
            this.session.sendFrame(this.port, frame);
        } finally {
            this.session.clearFrame(frame);
        }
    }

    /**
     * The field collector implementation that sends our field data.
     */
    private final class RemoteFieldCollector extends FieldCollector {
        /**
         * The field name.
         */
        private final String name;

        /**
         * The field id or -1 if we haven't gotten an ID yet.
         */
        private int fieldId = -1;

        /**
         * Create the collector.
         *
         * @param name The field name.
         */
        public RemoteFieldCollector(final String name) {
            this.name = name;
        }

        /**
         * Sends the field name or the field id if we've already sent the field name.
         *
         * @throws IOException If there is a write error.
         */
        private void sendFieldName() throws IOException {
            // Every value is preceded by a field reference. After the first send, the cached id
            // replaces the name.
            if (this.fieldId > -1) {
                // we've already sent this field name, use the id.
                sendVInt(FrameType.FIELD_ID, this.fieldId);
            } else {
                // Another collector for the same name may already have registered it, so the
                // existing id is reused instead of sending the name again.
                for (int i = 0; i < fieldCount; i++) {
                    if (this.name.equals(fieldNames[i])) {
                        sendVInt(FrameType.FIELD_ID, i);
                        this.fieldId = i;
                        return;
                    }
                }
                // we've not sent this field name. Send it, then make note of it
                sendStringFrame(FrameType.FIELD_NAME, this.name);
                if (fieldNames.length == fieldCount) {
                    // needs to be grown.
                    fieldNames = Arrays.copyOf(fieldNames, fieldNames.length + 10);
                }
                this.fieldId = fieldCount;
                fieldNames[fieldCount] = this.name;
                fieldCount++;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addString(final int slot, final CharSequence value) throws IOException {
            sendFieldName();
            // At the boundary, a length of exactly 4096 takes the chunked path.
            if (value.length() < SHORT_STRING_MAX) {
                sendStringFrame(FrameType.STRING_VALUE, value);
            } else {
                final ByteBuffer frame = session.startFrame(FrameType.LSTRING_VALUE);
                try {
                    // send a long string
                    frame.putInt(value.length());
                    session.sendFrame(port, frame);
                } finally {
                    session.clearFrame(frame);
                }

                // send the long string in chunks.
                for (int start = 0; start < value.length(); ) {
                    final int end = Math.min(start + SHORT_STRING_MAX, value.length());
                    sendStringFrame(FrameType.LSTRING_CHUNK, value, start, end);
                    start = end;
                }
            }
        }

        @Override
        public void addFragment(final int slot, final Fragment fragment) throws IOException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A fragment is serialized and sent as an ordinary binary value, including the
            // chunking rules for large ones.
            fragment.save(new OutputStreamDataOutput(out));
            this.addBinary(slot, new BytesRef(out.toByteArray()));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addBinary(final int slot, final BytesRef value) throws IOException {
            sendFieldName();
            if (value.length < SHORT_STRING_MAX) {
                sendBytesFrame(FrameType.BYTES_VALUE, value);
            } else {
                final ByteBuffer frame = session.startFrame(FrameType.LBYTES_VALUE);
                try {
                    // send a long binary value
                    frame.putInt(value.length);
                    session.sendFrame(port, frame);
                } finally {
                    session.clearFrame(frame);
                }
                int offset = value.offset;
                // offset and end are absolute positions in the backing array, since value.offset
                // may be nonzero.
                final int end = offset + value.length;
                while (offset < end) {
                    // Each chunk carries at most 4096 bytes, and the last one carries the
                    // remainder.
                    final int frameEnd = (int) Math.min((offset + SHORT_STRING_MAX), end);
                    sendBytesFrame(FrameType.LBYTES_CHUNK, value.bytes, offset, frameEnd - offset);
                    offset = frameEnd;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addInteger(final int slot, final int value) throws IOException {
            sendFieldName();
            final ByteBuffer frame = session.startFrame(FrameType.INTEGER_VALUE);
            try {
                frame.putInt(value);
                session.sendFrame(port, frame);
            } finally {
                session.clearFrame(frame);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addLong(final int slot, final long value) throws IOException {
            sendFieldName();
            final ByteBuffer frame = session.startFrame(FrameType.LONG_VALUE);
            try {
                frame.putLong(value);
                session.sendFrame(port, frame);
            } finally {
                session.clearFrame(frame);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addFloat(final int slot, final float value) throws IOException {
            sendFieldName();
            final ByteBuffer frame = session.startFrame(FrameType.FLOAT_VALUE);
            try {
                frame.putFloat(value);
                session.sendFrame(port, frame);
            } finally {
                session.clearFrame(frame);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addDouble(final int slot, final double value) throws IOException {
            sendFieldName();
            final ByteBuffer frame = session.startFrame(FrameType.DOUBLE_VALUE);
            try {
                frame.putDouble(value);
                session.sendFrame(port, frame);
            } finally {
                session.clearFrame(frame);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addBoolean(final int slot, final boolean value) throws IOException {
            sendFieldName();
            // The boolean is encoded in the frame type itself, so no payload is needed.
            if (value) {
                session.send(port, FrameType.TRUE_VALUE);
            } else {
                session.send(port, FrameType.FALSE_VALUE);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addDate(final int slot, final long value) throws IOException {
            this.sendFieldName();
            final ByteBuffer frame = session.startFrame(FrameType.DATE_VALUE);
            try {
                frame.putLong(value);
                session.sendFrame(port, frame);
            } finally {
                session.clearFrame(frame);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addMoney(final int slot, final long value) throws IOException {
            this.sendFieldName();
            final ByteBuffer frame = session.startFrame(FrameType.MONEY_VALUE);
            try {
                frame.putLong(value);
                session.sendFrame(port, frame);
            } finally {
                session.clearFrame(frame);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addDecimal(final int slot, final BigDecimal value) throws IOException {
            this.sendFieldName();
            final String strValue = value.toString();
            // Decimals are never chunked; a string form of 4096 characters or more is rejected
            // after the field reference has already been sent.
            if (strValue.length() < SHORT_STRING_MAX) {
                sendStringFrame(FrameType.DECIMAL_VALUE, strValue);
            } else {
                throw new IllegalArgumentException("Decimal Value Too Large: " + value);
            }
        }

        @Override
        public void addPoint(final int slot, final double x, final double y) throws IOException {
            this.sendFieldName();
            sendPoint(FrameType.POINT_VALUE, x, y);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addShape(final int slot, final Shape value) throws IOException {
            this.sendFieldName();
            // A null shape sends only the field reference, with no value frame.
            if (value != null) {
                if (value instanceof Rectangle) {
                    sendRectangle(FrameType.RECTANGLE_VALUE, (Rectangle) value);
                } else if (value instanceof Circle) {
                    sendCircle(FrameType.CIRCLE_VALUE, (Circle) value);
                } else if (value instanceof Ellipse) {
                    sendEllipse(FrameType.ELLIPSE_VALUE, (Ellipse) value);
                } else if (value instanceof Polygon) {
                    final Polygon p = (Polygon) value;
                    final int size = p.size();
                    // starts with the number of points for the polygon.
                    sendVInt(FrameType.POLYGON_VALUE, size);
                    for (int i = 0; i < size; i++) {
                        sendPoint(FrameType.POLYGON_POINT, p.fastGetX(i), p.fastGetY(i));
                    }
                } else {
                    // The field reference was already sent before this exception, so the stream is
                    // left with a name that has no value.
                    throw new IllegalArgumentException("Unknown shape type: " + value.getClass());
                }
            }
        }
    }
}
