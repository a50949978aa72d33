/*
 * Rebuilds field values for one receiving port from decoded frames and hands each value to the
 * collector of the current field. A field-name frame appends the name to a table of remote names
 * and selects its collector. A later field-id frame selects by index into that table, so ids count
 * names in the order they arrived. Scalar frames deliver one value at once, while long strings,
 * long byte arrays and polygons arrive as a size header followed by chunk or point frames, and are
 * delivered once the announced size is reached. finish() sets the flag that waitForCompletion
 * waits for.
 */
package com.bradato.lucene.session;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.NullFieldCollector;
import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.lucene.util.BytesRef;

public class SessionFieldReceiver  {
    /**
     * Starts empty; the first received name grows the table to 10 slots.
     */
    private static final String[] DEFAULT_FIELD_NAMES = new String[0];

    private Polygon polygonBuffer = null;
    private int polygonSize = 0;
    private final StringBuilder chunks = new StringBuilder();
    /**
     * Announced total for the current long value: chars for a long string, bytes for a long byte
     * array.
     */
    private int stringLength = 0;
    /**
     * Reused for every binary value, so collectors receive the same BytesRef object, whose
     * contents change with the next bytes frame.
     */
    protected BytesRef bytesBuffer = new BytesRef();

    /**
     * Not cleared by reset(), so ids stay valid across later values on this port.
     */
    private String[] remoteFieldNames = DEFAULT_FIELD_NAMES;
    private int remoteFieldCount = 0;

    private final int port;
    private FieldReceiver receiver = null;
    private FieldCollector fieldSink = null;
    protected boolean endFields = false;

    public SessionFieldReceiver(int port) {
        this.port = port;
    }

    public int port() {
        return this.port;
    }

    /**
     * Accepts a receiver only when none is attached; a second connect before reset() throws
     * IllegalStateException.
     */
    public void connect(FieldReceiver receiver) {
        if (this.receiver == null) {
            this.receiver = receiver;
            this.endFields = false;
        } else {
            throw new IllegalStateException("Multiple fields connected to same port");
        }
    }

    public void waitForCompletion(Session session) throws IOException {
        // Checks the flag first, so it returns at once if finish() already ran; otherwise it calls
        // session.waitFor(port) until the flag is set.
        while (!this.endFields) {
            session.waitFor(this.port);
        }
    }

    public void reset() {
        this.endFields = false;
        this.receiver = null;
        this.fieldSink = null;
    }

    private void receivedFieldName(String name) {
        // Grows by 10 slots when full: 0, 10, 20 and so on.
        if (this.remoteFieldNames.length == this.remoteFieldCount) {
            this.remoteFieldNames = Arrays.copyOf(this.remoteFieldNames, this.remoteFieldNames.length + 10);
        }

        this.remoteFieldNames[this.remoteFieldCount] = name;
        this.remoteFieldCount++;
    }

    public void receiveFieldId(ByteBuffer frame) {
        // The id indexes names recorded by receiveFieldName; the first name received has id 0.
        final int fieldId = SessionUtils.getVInt(frame);
        final String fieldName = this.remoteFieldNames[fieldId];

        this.fieldSink = NullFieldCollector.resolve(this.receiver.getCollector(fieldName));
    }

    public void receiveFieldName(ByteBuffer frame) {
        final String fieldName = SessionUtils.getString(frame);

        // Always appends, even for a name already present, so a repeated name gets another id.
        this.receivedFieldName(fieldName);
        this.fieldSink = NullFieldCollector.resolve(this.receiver.getCollector(fieldName));
    }

    public void receiveBooleanValue(boolean value) throws IOException {
        // Every value is added at index 0 of the collector chosen by the last field-id or
        // field-name frame.
        this.fieldSink.addBoolean(0, value);
    }

    public void receiveIntegerValue(ByteBuffer frame) throws IOException {
        this.fieldSink.addInteger(0, frame.getInt());
    }

    public void receiveLongValue(ByteBuffer frame) throws IOException {
        this.fieldSink.addLong(0, frame.getLong());
    }

    public void receiveDateValue(ByteBuffer frame) throws IOException {
        this.fieldSink.addDate(0, frame.getLong());
    }

    public void receiveMoneyValue(ByteBuffer frame) throws IOException {
        this.fieldSink.addMoney(0, frame.getLong());
    }

    public void receiveDecimalValue(ByteBuffer frame) throws IOException {
        // The decimal arrives as text and is parsed by BigDecimal, e.g. "12.50".
        this.fieldSink.addDecimal(0, new BigDecimal(SessionUtils.getString(frame)));
    }

    public void receiveFloatValue(ByteBuffer frame) throws IOException {
        this.fieldSink.addFloat(0, frame.getFloat());
    }

    public void receiveDoubleValue(ByteBuffer frame) throws IOException {
        this.fieldSink.addDouble(0, frame.getDouble());
    }

    public void receiveStringValue(ByteBuffer frame) throws IOException {
        this.fieldSink.addString(0, SessionUtils.getString(frame));
    }

    public void receiveLongString(ByteBuffer frame) throws IOException {
        // The header clears the builder and reserves the announced length for the chunks that
        // follow.
        this.stringLength = frame.getInt();
        this.chunks.setLength(0);
        this.chunks.ensureCapacity(this.stringLength);
    }

    public void receiveStringChunk(ByteBuffer frame) throws IOException {
        SessionUtils.getString(frame, this.chunks);

        // The value is delivered only when the collected chars match the announced length. For
        // example, 10 announced and chunks of 6 and 4 deliver after the second chunk.
        if (this.stringLength == this.chunks.length()) {
            this.fieldSink.addString(0, this.chunks.toString());
        }
    }

    public void receiveBytesValue(ByteBuffer frame) throws IOException {
        this.bytesBuffer.length = SessionUtils.getVInt(frame);
        this.bytesBuffer.offset = 0;

        // Replaces the byte array only when it is too small, so the buffer grows but never
        // shrinks.
        if (this.bytesBuffer.bytes.length < this.bytesBuffer.length) {
            this.bytesBuffer.bytes = new byte[this.bytesBuffer.length];
        }

        frame.get(this.bytesBuffer.bytes, 0, this.bytesBuffer.length);

        this.fieldSink.addBinary(0, this.bytesBuffer);
    }

    public void receiveLongBytes(ByteBuffer frame) throws IOException {
        this.stringLength = frame.getInt();
        this.bytesBuffer.length = 0;
        this.bytesBuffer.offset = 0;

        // Reserves the whole announced size up front, so each chunk copies in without regrowing.
        if (this.bytesBuffer.bytes.length < this.stringLength) {
            this.bytesBuffer.bytes = new byte[this.stringLength];
        }
    }

    public void receiveBytesChunk(ByteBuffer frame) throws IOException {
        final int amount = SessionUtils.getVInt(frame);

        // Appends each chunk at the current length. For example, a total of 5 with chunks of 3 and
        // 2 delivers after the second chunk.
        frame.get(this.bytesBuffer.bytes, this.bytesBuffer.length, amount);
        this.bytesBuffer.length += amount;

        if (this.stringLength == this.bytesBuffer.length) {
            this.fieldSink.addBinary(0, this.bytesBuffer);
        }
    }

    public void receivePointValue(ByteBuffer frame) throws IOException {
        // Reads x, then y.
        this.fieldSink.addPoint(0, frame.getDouble(), frame.getDouble());
    }

    public void receiveRectangleValue(ByteBuffer frame) throws IOException {
        final Rectangle shape = new Rectangle();

        // Wire order is min X, min Y, max X, max Y.
        shape.setMinimumX(frame.getDouble());
        shape.setMinimumY(frame.getDouble());
        shape.setMaximumX(frame.getDouble());
        shape.setMaximumY(frame.getDouble());

        this.fieldSink.addShape(0, shape);
    }

    public void receiveCircleValue(ByteBuffer frame) throws IOException {
        final Circle shape = new Circle();

        shape.setCenterX(frame.getDouble());
        shape.setCenterY(frame.getDouble());
        shape.setRadius(frame.getDouble());

        this.fieldSink.addShape(0, shape);
    }

    public void receiveEllipseValue(ByteBuffer frame) throws IOException {
        final Ellipse shape = new Ellipse();

        // Five doubles in wire order: center X, center Y, radius A, radius B, rotation angle.
        shape.setCenterX(frame.getDouble());
        shape.setCenterY(frame.getDouble());
        shape.setRadiusA(frame.getDouble());
        shape.setRadiusB(frame.getDouble());
        shape.setRotationAngle(frame.getDouble());

        this.fieldSink.addShape(0, shape);
    }

    public void receivePolygonValue(ByteBuffer frame) throws IOException {
        // Point count; each point frame decrements it.
        this.polygonSize = SessionUtils.getVInt(frame);
        this.polygonBuffer = new Polygon(this.polygonSize);
    }

    public void receivePolygonPoint(ByteBuffer frame) throws IOException {
        final double x = frame.getDouble();
        final double y = frame.getDouble();

        this.polygonBuffer.addPoint(x, y);
        this.polygonSize--;

        // With a count of 3, the third point brings the count to 0, delivers the polygon and drops
        // the buffer.
        if (this.polygonSize == 0) {
            this.fieldSink.addShape(0, this.polygonBuffer);
            this.polygonBuffer = null;
        }
    }

    public void finish() {
        this.endFields = true;
    }
}
