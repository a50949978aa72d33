/*
 * Checks how BradatoException builds its message from a format and arguments, and how its code
 * prefixes getMessage. It also checks how the runtime and IO wrappers hand back the exception they
 * hold or build, and that codes survive Java serialization and conversion to a remote copy. Codes
 * of different error sets that share a constant name must stay distinct.
 */
package com.bradato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.SearchEngineError;

public class BradatoExceptionTest {

    @Test
    public void messageIsFormattedAndPrefixedWithTheCode() {
        BradatoException e = new BradatoException(PlatformError.FAILED_WRITE, "Failed to write to uri %s", "file:/x");
        assertEquals("Failed to write to uri file:/x", e.getOriginalMessage());
        // getMessage is the code in brackets, one space, then the formatted text, while
        // getOriginalMessage leaves the prefix out.
        assertEquals("[" + PlatformError.FAILED_WRITE + "] Failed to write to uri file:/x", e.getMessage());
        assertSame(PlatformError.FAILED_WRITE, e.getErrorCode());
    }

    @Test
    public void textWithoutArgumentsIsTakenAsItIs() {
        // a message passed on from elsewhere may hold a '%' that is no format
        BradatoException e = new BradatoException(PlatformError.CODE_ERROR, "100% done %d");
        // With no arguments the text is not formatted, so "%" and "%d" stay literal.
        assertEquals("100% done %d", e.getOriginalMessage());
        // A %d given a String does not throw; only the start of the resulting text is pinned.
        BradatoException bad = new BradatoException(PlatformError.CODE_ERROR, "count %d", "x");
        assertTrue(bad.getOriginalMessage().startsWith("count %d"));
    }

    @Test
    public void wrappersGiveBackTheWrappedException() {
        BradatoException inner = new BradatoException(SearchEngineError.ENGINE_OFFLINE, "offline");
        // Both wrappers return the very instance they were built around.
        assertSame(inner, new BradatoRuntimeException(inner).getBradatoException());
        assertSame(inner, new BradatoIOException(inner).getBradatoException());

        // Field name, code, no cause, then format and arguments; the converted exception keeps
        // each of them.
        BradatoIOException io = new BradatoIOException("title", IndexEngineError.ADD_FAILED, null, "bad %s", "value");
        BradatoException converted = io.getBradatoException();
        assertSame(IndexEngineError.ADD_FAILED, converted.getErrorCode());
        assertEquals("bad value", converted.getOriginalMessage());
        assertEquals("title", converted.getFieldName());
    }

    @Test
    public void errorCodesKeepTheirIdentityThroughJavaSerialization() throws IOException, ClassNotFoundException {
        BradatoException e = new BradatoException(PlatformError.FAILED_READ, new IOException("disk"), "read %s", "a");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(e);
        }
        BradatoException copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (BradatoException) in.readObject();
        }
        // callers compare codes with ==
        assertSame(PlatformError.FAILED_READ, copy.getErrorCode());
        // The message, code prefix included, also comes through unchanged.
        assertEquals(e.getMessage(), copy.getMessage());
    }

    @Test
    public void remoteCopyKeepsCodeAndTextButNotTheCauseClasses() {
        BradatoException e = new BradatoException(SearchEngineError.SEARCH_ERROR, new IllegalStateException("boom"), "failed");
        // The copy's cause is a plain Exception whose message is the original cause's toString,
        // with no deeper cause, so the receiving side needs none of the cause's classes.
        BradatoException remote = e.toRemoteException();
        assertSame(SearchEngineError.SEARCH_ERROR, remote.getErrorCode());
        assertEquals("failed", remote.getOriginalMessage());
        assertEquals(Exception.class, remote.getCause().getClass());
        assertEquals("java.lang.IllegalStateException: boom", remote.getCause().getMessage());
        assertNull(remote.getCause().getCause());
    }

    @Test
    public void codesOfDifferentSetsDiffer() {
        ErrorCode a = PlatformError.CONFIGURATION_ERROR;
        ErrorCode b = com.bradato.sdk.error.RelevancyError.CONFIGURATION_ERROR;
        // Both constants are named CONFIGURATION_ERROR, yet neither equals nor toString makes them
        // the same.
        assertTrue(!a.equals(b));
        assertTrue(!a.toString().equals(b.toString()));
    }
}
