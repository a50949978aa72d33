package com.bradato.lucene.analysis;

import com.bradato.lucene.util.BinaryUtils;

import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * Reader for Index Payloads.
 *
 */
public final class PayloadReader {

	/**
	 * Payload field definitions begin with a single byte
	 * header defining the field:
	 *
	 * <pre>|&lt;field-id&gt;|&lt;fieldvalue&gt;|...</pre>
	 *
	 * Supported values for  field-id are listed below,
	 * followed by the length and representation of the
	 * field value.
	 *
	 */

	/**
	 * IDs for 1 byte span definition: span values less than 256
	 *
	 * <pre>Size: 2 bytes<pre>
	 * <pre>   unsigned byte: span index</pre>
	 *
	 */
	private static final byte SPAN_BYTE_HEADER = 1;

	/**
	 * IDs for 2 byte span definition: span values between 256 and 65535
	 *
	 * <pre>Size: 3 bytes<pre>
	 * <pre>   unsigned short: span index</pre>
	 *
	 */
	private static final byte SPAN_SHORT_HEADER = 2;

	/**
	 * IDs for 4 byte span definition: span values 65536 or larger
	 *
	 * <pre>Size: 5 bytes<pre>
	 * <pre>   int: span index</pre>
	 *
	 */
	private static final byte SPAN_INT_HEADER = 3;

	/**
	 * IDs for scope depth definition: depth values less than 256
	 *
	 * <pre>Size: 2 bytes<pre>
	 * <pre>   unsigned byte: scope depth index</pre>
	 *
	 */
	private static final byte SCOPE_DEPTH_BYTE_HEADER = 4;

	/**
	 * IDs for scope depth definition: depth from 256 to 65535
	 *
	 * <pre>Size: 3 bytes<pre>
	 * <pre>   unsigned short: scope depth index</pre>
	 *
	 */
	private static final byte SCOPE_DEPTH_SHORT_HEADER = 5;

	/**
	 * IDs for scope depth definition: depth 65536 or larger
	 *
	 * <pre>Size: 5 bytes<pre>
	 * <pre>   int: scope depth index</pre>
	 *
	 */
	private static final byte SCOPE_DEPTH_INT_HEADER = 6;


	/**
	 * Lengths of each payload field.
	 */
	private static final int BYTE_LENGTH = Byte.SIZE / Byte.SIZE + Byte.SIZE / Byte.SIZE;
	/**
	 * Each length counts the one header byte plus the value bytes: a byte field is 1 + 1 = 2
	 * bytes, a short field 1 + 2 = 3 and an int field 1 + 4 = 5.
	 */
	private static final int SHORT_LENGTH = Byte.SIZE / Byte.SIZE + Short.SIZE / Byte.SIZE;
	private static final int INT_LENGTH = Byte.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE;

	/**
	 * Max payload spans are either int-encoded span or depth (both payload fields) and should
	 * always fit within the length for INT_LENGTH (5) bytes.
	 */
	private static final int MAX_SPAN_LENGTH = INT_LENGTH;
	/**
	 * One span field and one depth field at most five bytes each give MAX_LENGTH = 10, the size of
	 * the write buffer.
	 */
	private static final int MAX_SCOPE_DEPTH_LENGTH = INT_LENGTH;

	/**
	 * The maximum possible payload length.
	 */
	public static final int MAX_LENGTH = MAX_SPAN_LENGTH + MAX_SCOPE_DEPTH_LENGTH;


	/**
	 * The span value for the current payload (default value s 1).
	 */
	private int span = 1;

	/**
	 * The scope depth value for hte current payload (default value is 1).
	 */
	private int scopeDepth = 1;

	/**
	 * Byte array reference for the current encoded payload.
	 */
	private final BytesRef payload = new BytesRef();

	/**
	 * Byte buffer used for writing payload information.
	 */
	private final byte[] buffer = new byte[MAX_LENGTH];

	/**
	 * The current length for the buffer.
	 */
	private int bufferLength = 0;

	/**
	 * The facet term for the current payload.
	 */
	private final BytesRef facetTerm = new BytesRef();

	/**
	 * Returns the facet term for the current payload value.
	 *
	 * @return  the facetTerm
	 */
	public BytesRef facetTerm() {
		return facetTerm;
	}

	/**
	 * Returns the span value for the current payload value.
	 *
	 * @return  the span index
	 */
	public int span() {
		return span;
	}

	/**
	 * Returns the scope depth for the current payload value.
	 *
	 * @return  the scope depth index
	 */
	public int scopeDepth() {
		return scopeDepth;
	}

	/**
	 * Set the scope span index.
	 *
	 * @param span the scope span
	 */
	public void setSpan(final int span) {
		this.span = span;
	}

	/**
	 * Set the scope depth.
	 *
	 * @param depth  the scope depth
	 */
	public void setScopeDepth(final int depth) {
		this.scopeDepth = depth;
	}

	/**
	 * Initialize and loads the payload from the specified
	 * byte reference.
	 *
	 * @param payload  the payload value to decode
	 * @return  this reader instance
	 * @throws IllegalArgumentException if the payload could not be decoded
	 */
	public PayloadReader load(final BytesRef payload) {
		if (payload != null) {
			return load(payload.bytes, payload.offset, payload.length);
		} else {
			return load(null, 0, 0);
		}
	}

	/**
	 * Initialize and loads the payload from the specified
	 * byte array.
	 *
	 * @param data  the payload value to decode
	 * @param offset  the data start offset
	 * @param length  the data length value
	 * @return  this reader instance
	 * @throws IllegalArgumentException if the payload could not be decoded
	 */
	public PayloadReader load(final byte[] data, final int offset, final int length) {
		// Fields missing from the payload fall back to 1, so a null or empty payload decodes as
		// span 1, depth 1; a repeated field keeps its last value.
		this.span = 1;
		this.scopeDepth = 1;
		this.facetTerm.length = 0;

		// Load the payload fields until the buffer is consumed
		int fieldOffset = offset;
		final int end = offset + length;
		while (fieldOffset < end) {
			// The value bytes after the header are not checked against end, so a field truncated
			// at the end of the range reads past the given length.
			switch (data[fieldOffset]) {
				case SPAN_BYTE_HEADER:
					this.span = BinaryUtils.decodeUnsignedByte(data, fieldOffset + 1);
					fieldOffset += BYTE_LENGTH;
					break;
				case SPAN_SHORT_HEADER:
					this.span = BinaryUtils.decodeUnsignedShort(data, fieldOffset + 1);
					fieldOffset += SHORT_LENGTH;
					break;
				case SPAN_INT_HEADER:
					this.span = BinaryUtils.decodeInt(data, fieldOffset + 1);
					fieldOffset += INT_LENGTH;
					break;
				case SCOPE_DEPTH_BYTE_HEADER:
					this.scopeDepth = BinaryUtils.decodeUnsignedByte(data, fieldOffset + 1);
					fieldOffset += BYTE_LENGTH;
					break;
				case SCOPE_DEPTH_SHORT_HEADER:
					this.scopeDepth = BinaryUtils.decodeUnsignedShort(data, fieldOffset + 1);
					fieldOffset += SHORT_LENGTH;
					break;
				case SCOPE_DEPTH_INT_HEADER:
					this.scopeDepth = BinaryUtils.decodeInt(data, fieldOffset + 1);
					fieldOffset += INT_LENGTH;
					break;
				default:
					// The header is printed in decimal even though the message shows a 0x prefix.
					throw new IllegalArgumentException("Failed to decode payload: unexpected frame header 0x" + Integer.toString(data[fieldOffset]));
			}
		}

		// Return the reader instance for chaining
		return this;
	}


	/**
	 * Returns the currently loaded payload bytes.
	 *
	 * @return  the payload
	 */
	public BytesRef getPayload() {
		// The encoding is rebuilt from span and scopeDepth on every call, so it always matches the
		// current setters.
		this.bufferLength = 0;

		// Add the scope depth header if necessary
		if (this.scopeDepth > 1) {
			// Picks the smallest encoding: 255 takes 2 bytes, 256 takes 3, and 65536 takes 5.
			if (this.scopeDepth < 256) {
				this.writeField(SCOPE_DEPTH_BYTE_HEADER);
				this.writeUnsignedByte(this.scopeDepth);
			} else if (this.scopeDepth < 65536) {
				this.writeField(SCOPE_DEPTH_SHORT_HEADER);
				this.writeUnsignedShort(this.scopeDepth);
			} else {
				this.writeField(SCOPE_DEPTH_INT_HEADER);
				this.writeInt(this.scopeDepth);
			}
		}

		// Add the span definition if needed
		if (this.span > 1) {
			if (this.span < 256) {
				this.writeField(SPAN_BYTE_HEADER);
				this.writeUnsignedByte(this.span);
			} else if (this.span < 65536) {
				this.writeField(SPAN_SHORT_HEADER);
				this.writeUnsignedShort(this.span);
			} else {
				this.writeField(SPAN_INT_HEADER);
				this.writeInt(this.span);
			}
		}

		// Return the payload
		if (this.bufferLength > 0) {
			this.payload.bytes = this.buffer;
			this.payload.offset = 0;
			this.payload.length = this.bufferLength;
			return this.payload;
		} else {
			// With span and depth both at most 1 there is no payload at all, matching what load
			// treats as the default.
			return null;
		}
	}

	/**
	 * Populates the framework payload attribute with the current
	 * payload value.
	 *
	 * @param attr  the payload attribute to update
	 */
	public void addPayload(PayloadAttribute attr) {
		attr.setPayload(this.getPayload());
	}


	/**
	 * Write a single byte field to the write buffer.
	 */
	private void writeField(final byte header) {
		this.buffer[this.bufferLength] = header;
		this.bufferLength++;
	}

	/**
	 * Write an unsigned byte value to the write buffer.
	 */
	private void writeUnsignedByte(final int value) {
		BinaryUtils.encodeUnsignedByte(value, this.buffer, this.bufferLength);
		this.bufferLength++;
	}

	/**
	 * Write an unsigned short value to the write buffer (2 bytes)
	 */
	private void writeUnsignedShort(final int value) {
		BinaryUtils.encodeUnsignedShort(value, this.buffer, this.bufferLength);
		this.bufferLength += 2;
	}

	/**
	 * Write an integer value to the write buffer (4 bytes)
	 */
	private void writeInt(final int value) {
		BinaryUtils.encode(value, this.buffer, this.bufferLength);
		this.bufferLength += 4;
	}

	/***** STATIC HELPER METHODS ***************************************************/

	/**
	 * Get a BytesRef with a payload that carries the span of the current node.
	 *
	 * @param span  the target span
	 * @param buffer  the temporary buffer reference to use
	 * @return the buffer, or null if the span is less than 2
	 */
	public static BytesRef getSpanPayload(final int span, final BytesRef buffer) {
		// Span 1 or less yields no payload, the same default getPayload assumes; the caller's
		// buffer must hold at least INT_LENGTH bytes for large spans.
		if (span >= 2) {
			if (span < 256) {
				buffer.offset = 0;
				buffer.length = BYTE_LENGTH;
				buffer.bytes[0] = SPAN_BYTE_HEADER;
				BinaryUtils.encodeUnsignedByte(span, buffer.bytes, 1);
			} else if (span < 65536) {
				buffer.offset = 0;
				buffer.length = SHORT_LENGTH;
				buffer.bytes[0] = SPAN_SHORT_HEADER;
				BinaryUtils.encodeUnsignedShort(span, buffer.bytes, 1);
			} else {
				buffer.offset = 0;
				buffer.length = INT_LENGTH;
				buffer.bytes[0] = SPAN_INT_HEADER;
				BinaryUtils.encode(span, buffer.bytes, 1);
			}
		} else {
			return null;
		}

		// return the payload buffer
		return buffer;
	}
}
