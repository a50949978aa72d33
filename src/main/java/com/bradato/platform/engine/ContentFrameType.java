/*
 * Lists the kinds of content frame and maps an integer frame id back to a kind by its ordinal.
 */
package com.bradato.platform.engine;

import java.util.EnumSet;

public enum ContentFrameType
{
    NOT_SUPPORTED,
    START_SESSION,
    CLOSE_SESSION,
    SESSION_OK,
    SESSION_OFFLINE,
    SESSION_CLOSED,
    SESSION_UNAUTHORIZED,
    DOCUMENT,
    DOCUMENT_RESULT,
    DOCUMENT_RESULT_WITHCLOSE,
    INDEX_MESSAGE,
    INDEX_MESSAGE_WITHCLOSE;

    private final static ContentFrameType[] types;
    static {
        EnumSet<ContentFrameType> all = EnumSet.allOf(ContentFrameType.class);
        types = new ContentFrameType[all.size()];
        for (ContentFrameType type : all) {
            // Each slot holds the constant whose ordinal matches its index, so reordering the
            // constants changes the mapping.
            types[type.ordinal()] = type;
        }
    }

    public static ContentFrameType valueOf(int frameId) {
        try {
            // For example, 7 gives DOCUMENT, while 12 or -1 throws and gives NOT_SUPPORTED.
            return types[frameId];
        } catch (ArrayIndexOutOfBoundsException e) {
            return NOT_SUPPORTED;
        }
    }
}
