/*
 * Defines the one-byte type tags of session frames. Each tag is the constant's ordinal, so the
 * declaration order is the wire format, and inserting or reordering constants changes the code of
 * every later one. decode maps a byte back through a lookup table built at class load, and returns
 * UNKNOWN for bytes past the last constant.
 */
package com.bradato.lucene.session;

import com.bradato.util.BradatoLogger;

import java.util.EnumSet;

public enum FrameType {
	
	UNKNOWN,
    SESSION_OK,
    SESSION_UNAUTHORIZED,
	CONNECT,
	SHUTDOWN,
	SYNC,
	OBJECT,
	RESPONSE_DOCUMENT,
    FACET_RESPONSE,
	SEARCH_RESPONSE,
    
	DOCUMENT_REQUEST,
	SESSION_QUERY_REQUEST,
	SESSION_SEARCH_REQUEST,
	SESSION_ENGINE_RESPONSE,
    ENGINE_OFFLINE,
    
    SESSION_FOOTER,
	CLAUSE_CONNECTION,
	ROOT_DOCUMENT,
	CLAUSE_DOCUMENT,
    ROOT_INT_TERM,
    CLAUSE_INT_TERM,
    ROOT_LONG_TERM,
    CLAUSE_LONG_TERM,
    MATCH_START,
    MATCH_CHILD,
    MATCH_END,
    FACET_DOC,

    FIELD_REQUEST,
    SORT_REQUEST,
    GROUPBY_REQUEST,
    FACET_REQUEST,
    FACET_SAMPLE_REQUEST,
    // End field requests
    
	END_FIELDS,
	FIELD_NAME,
	FIELD_ID,
	STRING_VALUE,
	LSTRING_VALUE,
	LSTRING_CHUNK,
	BYTES_VALUE,
	LBYTES_VALUE,
	LBYTES_CHUNK,
	TRUE_VALUE,
	FALSE_VALUE,
	INTEGER_VALUE,
	LONG_VALUE,
	DATE_VALUE,
	MONEY_VALUE,
	DECIMAL_VALUE,
	FLOAT_VALUE,
	DOUBLE_VALUE,
	POINT_VALUE,
	RECTANGLE_VALUE,
	CIRCLE_VALUE,
	ELLIPSE_VALUE,
	POLYGON_VALUE,
	POLYGON_POINT,
    // End value frame types
	
    CHILD_DOCUMENT_REQUEST,
    FACET_DOCUMENT_REQUEST,
    CHILD_DOCUMENT,
    CHILD_DOCUMENT_BATCH,
    END_CHILD_DOCUMENTS,
    
    GROUP_DATA,
    GROUP_FOOTER,
    
    ROOT_TERM_START,
    CHILD_TERM_START,
    CHILD_ROW_START,
    ROW_END,
    ;
    
    private final byte byteValue = (byte) ordinal();
    private static final FrameType[] types;
    
    static {
        EnumSet<FrameType> all = EnumSet.allOf(FrameType.class);
        types = new FrameType[all.size()];
        // Class initialization fails once there are 256 or more constants, so every ordinal fits
        // in one byte.
        if (types.length >= 256) {
        	throw new UnsupportedOperationException("TOO MANY FRAME TYPES");
        }
        for (FrameType type : all) {
            types[type.ordinal()] = type;
        }
    }

    public final byte encode() {
        return byteValue;
    }

    public static FrameType decode (final byte value) {
        // Masking reads the byte as unsigned, so 0xFF becomes index 255 rather than -1.
        final int frameId = value&0xFF;
        try {
            return types[frameId];
        } catch (ArrayIndexOutOfBoundsException e) {
            BradatoLogger.getLogger(FrameType.class).info("Unknown Frame ID: %d", frameId);
            return UNKNOWN;
        }
    }
    
}
