/*
 * Appends signal rows to a CSV log file, names log files by retention kind and signal type, and
 * compacts a finished log into a store by an external merge sort that keeps one row per query,
 * document and principal. flush reads the log in batches of batchSize records, sorts each batch
 * and appends it to a sibling temporary file while remembering each batch's byte range. It then
 * opens one BatchInfo per range over a single shared FileChannel and merges them through a
 * priority queue ordered by each batch's current row. add and close are synchronized on the
 * instance and share the writer field, which flush does not touch. encode and decode map between
 * Signal objects and 13-field rows through the index constants.
 */
package com.bradato.platform.relevancy;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.bradato.sdk.search.relevancy.Signal;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.util.BradatoLogger;
import com.bradato.util.serialization.json.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.UUID;

/**
 * Manages log files of signals.
 */
public class SignalLog implements Closeable {

    private static final String EPHEMERAL = "ephemeral";
    private static final String PERSISTENT = "persistent";
    /**
     * CSV_FIELD_COUNT is the row length and each *_INDEX constant is one column position from 0 to
     * 12; this order is also the sort order flush uses: signal type, then query, document and
     * principal, then signal timestamp and the rest.
     */
    public static final int CSV_FIELD_COUNT = 13;
    public static final int SIGNAL_TYPE_INDEX = 0;
    public static final int QUERY_INDEX = 1;
    public static final int DOCID_INDEX = 2;
    public static final int PRINCIPAL_INDEX = 3;
    public static final int SIGNAL_TIMESTAMP_INDEX = 4;
    public static final int SIGNAL_STRENGTH_INDEX = 5;
    public static final int QUERY_TIMESTAMP_INDEX = 6;
    public static final int DOC_ORDINAL_INDEX = 7;
    public static final int RELEVANCY_MODEL_NAME_INDEX = 8;
    public static final int RELEVANCY_MODEL_VERSION_INDEX = 9;
    public static final int LOCALE_INDEX = 10;
    public static final int RELEVANCY_MODEL_NAMES_INDEX = 11;
    public static final int FEATURE_VECTOR_INDEX = 12;
    /**
     * Shared Jackson mapper that writes and reads the principal and relevancy-model-names columns
     * as JSON text.
     */
    private static final ObjectMapper mapper = JsonSerializer.createObjectMapper();
    private static final BradatoLogger log = BradatoLogger.getLogger(SignalLog.class);

    private final File path;
    private final String signalType;
    private final boolean ttl;
    /**
     * Null means add does nothing; close sets it to null, so rows added afterwards are dropped.
     */
    private CSVWriter writer;

    public SignalLog(String signalType, boolean ttl, File path) {
        this(signalType, ttl, path, null);
    }

    public SignalLog(String signalType, boolean ttl, File path, CSVWriter writer) {
        this.path = path;
        this.signalType = signalType;
        this.ttl = ttl;
        this.writer = writer;
    }

    /**
     * Takes the text between the first and the last underscore and URL-decodes it. URLEncoder
     * leaves '_' unchanged, so underscores inside an encoded type stay between the two outer ones.
     * Example: "persistent_add+to+cart_<uuid>.csv" gives "add to cart". A name with no underscore
     * (both indexes -1) or with only one gives start == end and so null, as does any name not
     * ending in ".csv".
     */
    public static String getSignalType(String fileName) {
        if (fileName.endsWith(".csv")) {
            final int start = fileName.indexOf('_');
            final int end = fileName.lastIndexOf('_');
            if (start != end) {
                return decodeSignalType(fileName.substring(start + 1, end));
            }
        }
        return null;
    }

    /**
     * Only the text before the first underscore is checked, so a name with no underscore or not
     * ending in ".csv" counts as not ephemeral.
     */
    public static boolean isEphemeral(String fileName) {
        if (fileName.endsWith(".csv")) {
            int end = fileName.indexOf('_');
            if (end != -1) {
                return EPHEMERAL.equals(fileName.substring(0, end));
            }
        }
        return false;
    }

    /**
     * A random UUID makes each name unique; a UUID string has hyphens but no underscores, so the
     * underscore before it stays the last one, which getSignalType relies on.
     */
    public static String newFileName(String signalType, boolean ttl) {
        String prefix = ttl ? EPHEMERAL : PERSISTENT;
        return prefix + "_" + encodeSignalType(signalType) + "_"
               + UUID.randomUUID().toString() + ".csv";
    }


    /**
     * Synchronized with close so that a row is never written while the writer is being closed and
     * nulled.
     */
    public synchronized void add(String[] row) throws IOException {
        if (writer != null) {
            writer.writeNext(row);
        }
    }

    /**
     * Sorts the log in batches into a temporary file, then merges the batches into the store,
     * keeping only the latest row for each query, document and principal.
     */
    public void flush(GlobalSignalIOHandler store, long batchSize) throws IOException {
        // The temporary file sits next to the log under the log's name plus ".tmp"; the outer
        // finally deletes it whether the flush succeeds or throws.
        final File tempFile = new File(path.getParentFile(), path.getName() + ".tmp");
        try {
            final List<BatchInfo> batches = new ArrayList<>();

            // Rows are read as CSV records, so a quoted field with a line break stays in its row.
            final CSVReader in = new CSVReader(new InputStreamReader(new FileInputStream(
                    path), StandardCharsets.UTF_8));
            try {
                final OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
                try {
                    final List<String[]> rows = new ArrayList<>();
                    long startOffset = 0;
                    String[] row;
                    // Once batchSize rows are collected, flushBatch sorts, writes and clears them,
                    // and the next batch starts at the previous end offset. A batchSize below 1
                    // never equals the list size, so all rows then land in the single final batch.
                    while ((row = in.readNext()) != null) {
                        rows.add(row);
                        if (rows.size() == batchSize) {
                            BatchInfo info = flushBatch(out, rows, startOffset);
                            startOffset = info.endOffset;
                            batches.add(info);
                        }
                    }
                    // Writes the leftover rows after the last full batch; an empty log yields no
                    // batches, so no store output is created, yet the log file is still deleted.
                    if (rows.size() != 0) {
                        BatchInfo info = flushBatch(out, rows, startOffset);
                        batches.add(info);
                    }
                } finally {
                    out.close();
                }

            } finally {
                in.close();
            }

            if (batches.size() != 0) {
                // The merged rows go to the store under the same file name as the log.
                final OutputStream out = store.createOutput(path.getName());
                try {
                    final CSVWriter writer =
                            new CSVWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                    try {
                        final RandomAccessFile tempReader = new RandomAccessFile(tempFile, "r");
                        try {
                            final FileChannel channel = tempReader.getChannel();
                            final PriorityQueue<BatchInfo> pq =
                                    new PriorityQueue<>(batches.size());
                            // Each batch is primed: init loads the lookahead and readNext moves it
                            // into current. A batch with no rows stays out of the queue, so
                            // compareTo never sees a null current row.
                            for (BatchInfo batch : batches) {
                                batch.init(channel);
                                if (batch.readNext()) {
                                    pq.add(batch);
                                }
                            }

                            // The polled batch holds the smallest current row. Rows of the same
                            // signal type that share query, document and principal sort next to
                            // each other, so any such row at the head of another batch is folded
                            // into row by max and that batch advances, closing it when exhausted.
                            // As a result each key appears once in the output even when it is
                            // spread over several batches.
                            while (pq.size() != 0) {
                                final BatchInfo batch = pq.poll();
                                String[] row = batch.current;
                                BatchInfo next = pq.peek();
                                while (next != null && isDuplicate(row, next.current)) {
                                    row = max(row, next.current);
                                    pq.poll();
                                    if (next.readNext()) {
                                        pq.add(next);
                                    } else {
                                        next.close();
                                    }
                                    next = pq.peek();
                                }
                                // The polled batch advances only after its row is written;
                                // reinserting it lets the queue reorder it by its new current row,
                                // and it is closed once used up.
                                writer.writeNext(row);
                                if (batch.readNext()) {
                                    pq.add(batch);
                                } else {
                                    batch.close();
                                }
                            }
                        } finally {
                            tempReader.close();
                        }
                    } finally {
                        writer.close();
                    }
                } finally {
                    out.close();
                }
            }
            // Reached only after the merged output is closed; if anything throws earlier, the log
            // stays in place and only the temporary file is removed.
            path.delete();
        } finally {
            tempFile.delete();
        }
    }

    /**
     * The key is the query, document id and principal columns compared as exact strings; type,
     * timestamps and every other column are ignored.
     */
    private static boolean isDuplicate(String[] row1, String[] row2) {
        return row1[QUERY_INDEX].equals(row2[QUERY_INDEX])
               && row1[DOCID_INDEX].equals(row2[DOCID_INDEX])
               && row1[PRINCIPAL_INDEX].equals(row2[PRINCIPAL_INDEX]);
    }

    /**
     * Compares signal timestamps as numbers; on a tie the second row wins. Example: 200 against
     * 100 returns a, while 100 against 100 returns b. A non-numeric timestamp throws
     * NumberFormatException, which propagates out of flush.
     */
    private static String[] max(String[] a, String[] b) {
        final long ats = Long.parseLong(a[SIGNAL_TIMESTAMP_INDEX]);
        final long bts = Long.parseLong(b[SIGNAL_TIMESTAMP_INDEX]);
        return Long.compare(ats, bts) > 0 ? a : b;
    }

    /**
     * Comparison runs column by column over parsed strings; the second row must have at least as
     * many fields as the first or the lookup fails.
     */
    private static int compareRows(String[] a, String[] b) {
        // Each column is compared with String.compareTo and the first difference decides, so
        // numeric columns order as text: "100" sorts before "99".
        for (int i = 0; i < a.length; ++i) {
            final int cmp = a[i].compareTo(b[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private BatchInfo flushBatch(OutputStream out, List<String[]> rows, long startOffset)
            throws IOException {
        // Batches are sorted field by field in column order, as BatchInfo.compareTo orders the
        // merge.
        Collections.sort(rows, SignalLog::compareRows);
        long endOffset = startOffset;
        // A backslash escape is what the CSVReader of BatchInfo undoes, so each row reads back
        // exactly as it was parsed from the log.
        final StringWriter record = new StringWriter();
        final CSVWriter csv = new CSVWriter(record, CSVWriter.DEFAULT_SEPARATOR,
                CSVWriter.DEFAULT_QUOTE_CHARACTER, '\\');
        for (String[] row : rows) {
            // The buffer is reset so each record is encoded on its own and its byte length can be
            // measured separately.
            record.getBuffer().setLength(0);
            csv.writeNext(row);
            byte[] data = record.toString().getBytes(StandardCharsets.UTF_8);
            out.write(data);
            // Offsets count the UTF-8 bytes of each record, its closing newline included, so each
            // batch covers an exact byte range of the temporary file; three records of 11, 21 and
            // 6 bytes starting at 0 give an end offset of 38.
            endOffset += data.length;
        }
        // Clearing here lets the caller's size check count from zero for the next batch.
        rows.clear();
        return new BatchInfo(startOffset, endOffset);
    }

    @Override
    public synchronized void close() throws IOException {
        // A second call finds the writer already null and does nothing.
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    /**
     * One sorted batch of the temporary file, read back through its own CSVReader. current is the
     * row it offers to the merge, and next is a one-row lookahead used to fold duplicates inside
     * the batch.
     */
    private static final class BatchInfo implements Closeable,
            Comparable<BatchInfo> {
        public final long startOffset;
        public final long endOffset;

        private CSVReader reader;
        private String[] current = null, next = null;

        public BatchInfo(long startOffset, long endOffset) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }


        /**
         * Must be called before readNext; it leaves current null and next holding the first record
         * of the range, or null if the range holds no record.
         */
        public void init(FileChannel channel) throws IOException {
            this.reader =
                    new CSVReader(new InputStreamReader(new BatchInputStream(channel, startOffset,
                            endOffset), StandardCharsets.UTF_8));
            this.current = null;
            this.next = this.reader.readNext();
        }


        /**
         * Promotes the lookahead to current, then consumes following records while they share its
         * key, keeping the later timestamp through max. Example: records for one key with
         * timestamps 5, 9 and 7 give current 9, and next becomes the first row of another key.
         * Returns false once the batch is used up.
         */
        public boolean readNext() throws IOException {
            current = next;
            if (current != null) {
                next = this.reader.readNext();
                while (next != null && isDuplicate(current, next)) {
                    current = max(current, next);
                    next = this.reader.readNext();
                }
            }
            return current != null;
        }


        @Override
        public void close() throws IOException {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }


        @Override
        public int compareTo(BatchInfo other) {
            // Valid only when both current rows are non-null, which holds for every batch the
            // merge keeps in its queue.
            return compareRows(this.current, other.current);
        }

    }

    /**
     * Byte stream over the range from startOffset up to, but not including, endOffset of a
     * channel. It reads through a 4096-byte buffer using positional reads, so several streams can
     * share one channel without depending on its position.
     */
    public static final class BatchInputStream extends InputStream {
        long pos;
        final long end;
        final FileChannel channel;
        final ByteBuffer buffer = ByteBuffer.allocate(4096);

        public BatchInputStream(FileChannel channel, long startOffset, long endOffset) {
            this.pos = startOffset;
            this.end = endOffset;
            this.channel = channel;
            // A limit of 0 makes the buffer start empty, so the first read fills it.
            this.buffer.limit(0);
        }


        @Override
        public int read() throws IOException {
            if (this.buffer.hasRemaining()) {
                // Masking with 0xFF maps the signed byte to 0..255, so a 0xFF byte is not mistaken
                // for the end-of-stream value -1.
                return this.buffer.get() & 0xFF;
            }
            if (pos < end) {
                // Compacting the empty buffer resets the position to 0 and the limit to the
                // capacity. The limit is then trimmed to the bytes left in the range, so the read
                // never crosses end; for example, pos 10000 and end 11000 set the limit to 1000.
                this.buffer.compact();
                long remaining = end - pos;
                if (remaining < buffer.capacity()) {
                    this.buffer.limit((int) remaining);
                }
                // FileChannel.read with an explicit position leaves the channel's own position
                // unchanged, which keeps batches that share the channel independent.
                final int amount = this.channel.read(this.buffer, pos);
                if (amount != -1) {
                    pos += amount;
                    this.buffer.flip();
                    return this.buffer.get() & 0xFF;
                }
                return -1;
            } else {
                return -1;
            }
        }

    }

    /**
     * Translates a Strings into a URLEncoded Strings in UTF-8 encoding.
     */
    public static String encodeSignalType(String signalType) {
        // UTF-8 is a charset every Java platform supports, so the catch only turns the checked
        // exception into an unchecked one. Example: "add to cart" becomes "add+to+cart".
        try {
            return URLEncoder.encode(signalType, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes a URLEncoded string assuming UTF-8 encoding.
     */
    public static String decodeSignalType(String signalType) {
        // Reverses encodeSignalType, turning "+" back into a space and decoding %XX sequences as
        // UTF-8.
        try {
            return URLDecoder.decode(signalType, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses a row from a Signals CSV file.
     */
    public static Signal decode(String[] row) {
        // Any parse failure, whether a bad number, malformed JSON or a missing column, makes
        // decode return null, so callers must check for it. Numeric columns are parsed with Long
        // and Double, and the principal and model names come back from JSON. An empty locale or
        // feature vector is left unset, which matches the "" that encode writes for null.
        try {
            final Signal signal = new Signal();
            signal.setQueryTimestamp(row[QUERY_TIMESTAMP_INDEX] == null ? null
                    : Long.parseLong(row[QUERY_TIMESTAMP_INDEX]));
            signal.setSignalTimestamp(row[SIGNAL_TIMESTAMP_INDEX] == null ? null
                    : Long.parseLong(row[SIGNAL_TIMESTAMP_INDEX]));
            signal.setQuery(row[QUERY_INDEX]);
            signal.setDocId(row[DOCID_INDEX]);
            signal.setType(row[SIGNAL_TYPE_INDEX]);
            signal.setWeight(
                    row[SIGNAL_STRENGTH_INDEX] == null ? null
                            : Double.parseDouble(row[SIGNAL_STRENGTH_INDEX]));
            signal.setDocOrdinal(
                    row[DOC_ORDINAL_INDEX] == null ? null : Long.parseLong(row[DOC_ORDINAL_INDEX]));
            signal.setRelevancyModelName(row[RELEVANCY_MODEL_NAME_INDEX]);
            signal.setRelevancyModelVersion(row[RELEVANCY_MODEL_VERSION_INDEX] == null ? null
                    : Long.parseLong(row[RELEVANCY_MODEL_VERSION_INDEX]));
            signal.setPrincipal(
                    mapper.readValue(row[PRINCIPAL_INDEX], BradatoPrincipal.class));
            final String locale = row[LOCALE_INDEX];
            if (locale != null && locale.length() != 0) {
                signal.setLocale(Locale.forLanguageTag(locale));
            }
            final String featureVector = row[FEATURE_VECTOR_INDEX];
            if (featureVector != null && featureVector.length() != 0) {
                signal.setFeatureVector(RelevancyFeatureVector.valueOf(featureVector));
            }
            signal.setRelevancyModelNames(
                    mapper.readValue(row[RELEVANCY_MODEL_NAMES_INDEX], String[].class));
            return signal;
        } catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.debug(e, "Failed to parse Signal: %s", Arrays.toString(row));
            }
            return null;
        }
    }

    /**
     * Converts a Signal object into a row that can be written to a CSV file.
     */
    public static String[] encode(Signal signal) {
        // Fills all 13 columns: null strings become "" through encodeString and null locales ""
        // through encodeLocale. The principal and model names are written as JSON, and checked
        // Jackson exceptions are wrapped in RuntimeException while unchecked ones pass through
        // unchanged.
        String[] row = new String[CSV_FIELD_COUNT];
        row[QUERY_TIMESTAMP_INDEX] = Long.toString(signal.getQueryTimestamp());
        row[SIGNAL_TIMESTAMP_INDEX] = Long.toString(signal.getSignalTimestamp());
        row[QUERY_INDEX] = encodeString(signal.getQuery());
        row[DOCID_INDEX] = encodeString(signal.getDocId());
        row[SIGNAL_TYPE_INDEX] = encodeString(signal.getType());
        row[SIGNAL_STRENGTH_INDEX] = Double.toString(signal.getWeight());
        row[DOC_ORDINAL_INDEX] = Long.toString(signal.getDocOrdinal());
        row[RELEVANCY_MODEL_NAME_INDEX] = encodeString(signal.getRelevancyModelName());
        row[RELEVANCY_MODEL_VERSION_INDEX] = Long.toString(signal.getRelevancyModelVersion());
        row[LOCALE_INDEX] = encodeLocale(signal.getLocale());
        row[FEATURE_VECTOR_INDEX] = encodeString(signal.getFeatureVector());
        try {
            row[PRINCIPAL_INDEX] = mapper.writeValueAsString(signal.getPrincipal());
            row[RELEVANCY_MODEL_NAMES_INDEX] = mapper.writeValueAsString(signal.getRelevancyModelNames());
            return row;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String encodeLocale(Locale value) {
        // The language-tag form, such as "en-US", is what decode parses back with
        // Locale.forLanguageTag.
        return (value != null) ? value.toLanguageTag() : "";
    }

    private static String encodeString(Object value) {
        // Any non-null value is written through its toString, so a feature vector is stored as
        // text that decode hands to RelevancyFeatureVector.valueOf.
        return (value != null) ? value.toString() : "";
    }

}
