/*
 * Records the outcomes of a component's work as entries of two kinds, per message and per
 * document, each with a code, an optional error code and text, the exception class name and the
 * time it was recorded. The public recording methods funnel into addDoc and addMsg, which take
 * this object's lock; a DocumentList message is recorded as one entry per document it holds.
 * Entries given no document refer to the current document, if one is set. Results are combined
 * with merge, and readers get copies of the lists, so they can iterate while entries are still
 * being added.
 */
package com.bradato.sdk.esb;

import com.bradato.sdk.BradatoThrowable;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.UUID;

/**
 * Collects what happened to the documents and messages a component handled: one entry per
 * outcome, with the error where there was one. Results of several components or index partitions
 * are merged and then audited.
 */
public class ProcessingResult implements Serializable {

    private static final long serialVersionUID = -7066553318432707367L;

    /** Outcome for one message. */
    public static class MsgData implements Serializable {
        private static final long serialVersionUID = 3357283215412893862L;

        public final ProcessingResultCode code;
        public final String messageClass;
        public final MessageId messageId;
        public final ErrorCode errorCode;
        public final String errorMessage;
        public final String exceptionClass;
        public final long time;

        public MsgData(ProcessingResultCode code, PlatformMessage msg, ErrorCode errorCode, String errorMessage,
                String exceptionClass) {
            this.code = code;
            // Only the class name and id are kept, so the entry does not hold on to the message.
            this.messageClass = msg == null ? null : msg.getClass().getName();
            this.messageId = msg == null ? null : msg.getMessageId();
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.exceptionClass = exceptionClass;
            // The time is taken when the entry is made; merge adds the same entry objects, so the
            // time stays that of the original recording.
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            // The error part is shown only when an error code is set; an entry with error text but
            // no code prints just its code, class and id.
            return code + " " + messageClass + " " + messageId + (errorCode == null ? "" : " " + formatError(errorCode, errorMessage));
        }
    }

    /** Outcome for one document. */
    public static class DocData implements Serializable {
        private static final long serialVersionUID = -1466372718040369788L;

        public final ProcessingResultCode code;
        public final String docId;
        public final UUID correlationId;
        public final String documentMode;
        public final ErrorCode errorCode;
        public final String errorMessage;
        public final String exceptionClass;
        public final long time;

        public DocData(ProcessingResultCode code, IngestDocument doc, ErrorCode errorCode, String errorMessage,
                String exceptionClass) {
            this.code = code;
            this.docId = doc == null ? null : doc.getId();
            this.correlationId = doc == null ? null : doc.getCorrelationId();
            // A null document or a document without a mode leaves these fields null rather than
            // failing.
            this.documentMode = doc == null || doc.getMode() == null ? null : doc.getMode().name();
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.exceptionClass = exceptionClass;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return code + " " + docId + (errorCode == null ? "" : " " + formatError(errorCode, errorMessage));
        }
    }

    private UUID clientId;
    private final String component;
    private final ArrayList<MsgData> msgData = new ArrayList<MsgData>();
    private final ArrayList<DocData> docData = new ArrayList<DocData>();
    /**
     * Kept apart from the outcome lists: isFailed, merge and toString ignore these notes.
     */
    private final ArrayList<String> debugNotes = new ArrayList<String>();
    /** The document that entries without a document of their own refer to. */
    private transient IngestDocument currentDocument;

    public ProcessingResult(UUID clientId, String component) {
        this.clientId = clientId;
        this.component = component;
    }

    public UUID getClientId() {
        return clientId;
    }

    public void setClientId(UUID clientId) {
        this.clientId = clientId;
    }

    public String getComponent() {
        return component;
    }

    public IngestDocument getCurrentDocument() {
        return currentDocument;
    }

    public void setCurrentDocument(IngestDocument currentDocument) {
        this.currentDocument = currentDocument;
    }

    public synchronized List<MsgData> getMsgData() {
        // Returns a copy taken under the lock, so callers can iterate while other threads keep
        // recording.
        return new ArrayList<MsgData>(msgData);
    }

    public synchronized List<DocData> getDocData() {
        return new ArrayList<DocData>(docData);
    }

    /**
     * @return whether any document or message failed
     */
    public synchronized boolean isFailed() {
        // Only FAIL counts; a result holding just WARN, DROP or NOT_HANDLED entries is not failed.
        for (MsgData md : msgData) {
            if (md.code == ProcessingResultCode.FAIL) {
                return true;
            }
        }
        for (DocData dd : docData) {
            if (dd.code == ProcessingResultCode.FAIL) {
                return true;
            }
        }
        return false;
    }

    /** Adds the entries of another result to this one. */
    public void merge(ProcessingResult other) {
        // Merging a result into itself would copy its lists and add them again, doubling every
        // entry, so it is skipped.
        if (other == null || other == this) {
            return;
        }
        // The other result's lists are copied under its own lock before this lock is taken, so no
        // thread holds both at once; two results merged into each other from two threads cannot
        // deadlock that way.
        List<MsgData> md = other.getMsgData();
        List<DocData> dd = other.getDocData();
        synchronized (this) {
            msgData.addAll(md);
            docData.addAll(dd);
        }
    }

    public void fail(IngestDocument doc, Throwable e) {
        // The error code comes from the exception only when it is a BradatoThrowable; for any
        // other exception the entry has none.
        fail(doc, codeOf(e), e, null);
    }

    public void fail(IngestDocument doc, ErrorCode code, Throwable e) {
        fail(doc, code, e, null);
    }

    /**
     * Records a failed document; message may be null, the exception's message is then used.
     */
    public void fail(IngestDocument doc, ErrorCode code, Throwable e, String message) {
        addDoc(ProcessingResultCode.FAIL, doc, code, e, message);
    }

    /**
     * Records a failed document with the reason.
     */
    public void fail(IngestDocument doc, String message) {
        // Records no error code and no exception class, only the reason.
        addDoc(ProcessingResultCode.FAIL, doc, null, null, message);
    }

    /**
     * Records a failed message; for a document list, each of its documents failed.
     */
    public void fail(PlatformMessage msg, Throwable e) {
        addEach(ProcessingResultCode.FAIL, msg, e);
    }

    public void warn(IngestDocument doc, Throwable e) {
        addDoc(ProcessingResultCode.WARN, doc, codeOf(e), e, null);
    }

    public void warn(IngestDocument doc, Throwable e, String format, Object... args) {
        // The text is formatted from format and args; if they do not fit, the raw format is kept
        // rather than throwing.
        addDoc(ProcessingResultCode.WARN, doc, codeOf(e), e, format(format, args));
    }

    public void warn(IngestDocument doc, ErrorCode code, Throwable e, String message) {
        addDoc(ProcessingResultCode.WARN, doc, code, e, message);
    }

    public void warn(IngestDocument doc, ErrorCode code, String format, Object... args) {
        addDoc(ProcessingResultCode.WARN, doc, code, null, format(format, args));
    }

    /**
     * Keeps a debug note about a document; notes are not outcomes and are not audited.
     */
    public synchronized void debug(IngestDocument doc, String message) {
        // Falls back to the current document; with neither, the note is the bare message,
        // otherwise it is prefixed with the document id, e.g. "doc7: skipped".
        IngestDocument d = doc != null ? doc : currentDocument;
        debugNotes.add(d == null || d.getId() == null ? message : d.getId() + ": " + message);
    }

    public synchronized List<String> getDebugNotes() {
        return new ArrayList<String>(debugNotes);
    }

    public void drop(IngestDocument doc) {
        drop(doc, (String) null);
    }

    public void drop(IngestDocument doc, String reason) {
        addDoc(ProcessingResultCode.DROP, doc, null, null, reason);
    }

    public void drop(PlatformMessage msg) {
        addEach(ProcessingResultCode.DROP, msg, null);
    }

    public void notHandled(IngestDocument doc) {
        addDoc(ProcessingResultCode.NOT_HANDLED, doc, null, null, null);
    }

    public void completed(IngestDocument doc) {
        addDoc(ProcessingResultCode.COMPLETED, doc, null, null, null);
    }

    /**
     * Records a message that reached its end; for a document list, each of its documents.
     */
    public void completed(PlatformMessage msg) {
        addEach(ProcessingResultCode.COMPLETED, msg, null);
    }

    /**
     * Records a message made by the component; for a document list, each of its documents.
     *
     * @return the message
     */
    public PlatformMessage created(PlatformMessage msg) {
        // Returning the message lets a call record it and pass it on in one expression.
        addEach(ProcessingResultCode.CREATED, msg, null);
        return msg;
    }

    /**
     * @return the message prefixed by the error code, e.g. "[PLATFORM-1] failed"; null when both are
     *         null
     */
    public static String formatError(ErrorCode code, String message) {
        // With no code the message is returned unchanged, even when null; code X with "failed"
        // gives "[X] failed", code X alone gives "[X]".
        if (code == null) {
            return message;
        }
        return message == null ? "[" + code + "]" : "[" + code + "] " + message;
    }

    /** Records the message; for a document list, each of its documents instead. */
    private void addEach(ProcessingResultCode code, PlatformMessage msg, Throwable e) {
        // Each document gets an entry with the same code and exception, and none is kept for the
        // list itself; an empty list records nothing.
        if (msg instanceof DocumentList) {
            for (IngestDocument doc : (DocumentList) msg) {
                addDoc(code, doc, codeOf(e), e, null);
            }
        } else {
            addMsg(code, msg, codeOf(e), e, null);
        }
    }

    private synchronized void addDoc(ProcessingResultCode code, IngestDocument doc, ErrorCode errorCode, Throwable e,
            String message) {
        // When doc is null the current document is used; if that is null too, the entry's document
        // fields are null.
        IngestDocument d = doc != null ? doc : currentDocument;
        // An explicit message wins over the exception's text; the exception class name is kept
        // even when a message is given.
        docData.add(new DocData(code, d, errorCode, message != null ? message : messageOf(e), e == null ? null : e.getClass().getName()));
    }

    private synchronized void addMsg(ProcessingResultCode code, PlatformMessage msg, ErrorCode errorCode, Throwable e,
            String message) {
        msgData.add(new MsgData(code, msg, errorCode, message != null ? message : messageOf(e), e == null ? null : e.getClass().getName()));
    }

    private static ErrorCode codeOf(Throwable e) {
        // Also gives null for a null exception, since instanceof is false for null.
        return e instanceof BradatoThrowable ? ((BradatoThrowable) e).getErrorCode() : null;
    }

    private static String messageOf(Throwable e) {
        if (e == null) {
            return null;
        }
        if (e instanceof BradatoThrowable) {
            // For a BradatoThrowable the original message is taken instead of getMessage.
            return ((BradatoThrowable) e).getOriginalMessage();
        }
        // Never null for a non-null exception: new IllegalStateException() with no message yields
        // "java.lang.IllegalStateException".
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    private static String format(String format, Object... args) {
        // Without args the format is returned as is, so text such as "100%" is never run through
        // String.format and cannot fail.
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException ex) {
            // A mismatch such as "%d docs" with the argument "x" throws
            // IllegalFormatConversionException, and the unformatted "%d docs" is returned.
            return format;
        }
    }

    @Override
    public synchronized String toString() {
        // Synchronized so the lists do not change while being printed.
        return "ProcessingResult[" + component + ", client=" + clientId + ", msgs=" + msgData + ", docs=" + docData + "]";
    }
}
