/*
 * Wraps a local FieldReceiver so that field values streamed back for a remote document are both
 * forwarded to the local collectors and recorded, and later replays those recordings when the same
 * port and doc are requested again. The caller calls read first: true means cached values were
 * already replayed, while false leaves a fresh or recycled currentDoc, which the wrapping
 * collectors fill as the response streams in before save stores it. The cache is a direct-mapped
 * table of 1024 slots keyed by port and doc. It holds documents through weak references, so the
 * garbage collector may drop any of them, and read then treats that slot as a miss.
 */
package com.bradato.lucene.session;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.util.BytesRef;

/**
 * The RemoteFieldReceiver holds state while a field request is being
 * streamed back on a given client channel.  These are manually created
 * by RemoteFieldContext before launching the request for remote values.
 * Values in the output are tracked until that document is completed
 * and then they are shoved into the cache.
 */
final class RemoteFieldReceiver implements FieldReceiver {
    
    /**
     * Shared empty array, so a new CacheDoc allocates no storage until its first value arrives.
     */
    private static final CacheValue[] NULL_VALUES = new CacheValue[0];
    
    /**
     * Slot count; read and save mask port and doc to 10 bits before combining them, so each index
     * falls in 0..1023.
     */
    private static final int CACHE_SIZE = 1024;
    private static final int CACHE_MASK = (CACHE_SIZE - 1);
    
    private final FieldReceiver receiver;
    /**
     * Key of each slot, kept beside cache so that a live reference counts as a hit only when both
     * port and doc match.
     */
    private final int[] ports = new int[CACHE_SIZE];
    private final int[] docs = new int[CACHE_SIZE];
    /**
     * A slot may hold a CacheDocRef whose document has been collected; read treats that as an
     * empty slot.
     */
    private final CacheDocRef[] cache = new CacheDocRef[CACHE_SIZE];
    /**
     * One wrapping collector per field name, created on first request and reused afterwards.
     */
    private final Map<String, FieldCollector> collectors = new HashMap<>();
    /**
     * Non-null only between a read that returned false and the matching save; the wrapping
     * collectors dereference it, so values must arrive only in that window.
     */
    private CacheDoc currentDoc = null;
    
    public RemoteFieldReceiver(final FieldReceiver receiver) {
        this.receiver = receiver;
        // A slot counts as unused until save writes its key; cache entries also start null, so
        // read misses regardless of these markers.
        Arrays.fill(this.docs, -1);
    }
    
    @Override
    public FieldCollector getCollector(final String name) {
        /*
         * Every open collector is shadowed by a wrapping collector which
         * records the field values.
         */
        FieldCollector sink = this.collectors.get(name);
        if (sink == null) {
            // When the local receiver has no collector for the name, null is returned and nothing
            // is stored, so a later call asks the local receiver again.
            final FieldCollector localSink = this.receiver.getCollector(name);
            if (localSink != null) {
                final RemoteFieldCollector remoteSink = new RemoteFieldCollector(localSink);
                this.collectors.put(name, remoteSink);
                sink = remoteSink;
            }
        }
        return (sink);
    }
    
    public boolean read(final int port, final int doc) throws IOException {
        /*
         * If we return false then the client is expected to call save
         * immediately and then not expect currentDoc to be valid.
         */
        final int cacheIndex = (port & 0x3FF) ^ (doc & 0x3FF);
        // Example: port 3 and doc 5 give 3 ^ 5 = 6, and port 1027 with doc 5 also gives 6 because
        // 1027 & 0x3FF is 3, so distinct keys share slots and the key check below decides.
        final CacheDocRef ref = this.cache[cacheIndex];
        final CacheDoc hit = ref != null ? ref.get() : null;
        if (hit != null) {
            /*
             * If there are matching docs then register all the
             * fields directly and record that there is a hit.
             */
            if (this.ports[cacheIndex] == port && this.docs[cacheIndex] == doc) {
                // Each recorded value is replayed into the local sink it came from, in recording
                // order.
                for (int y = 0; y < hit.size; y ++) {
                    hit.values[y].add();
                }
                return (true);
            } else {
                /*
                 * Doc replacement.  Just clear it and we'll set a
                 * new copy of the doc.
                 */
                this.cache[cacheIndex].clear();
                // The weak reference is cleared and the slot emptied, then the old document is
                // emptied and reused as currentDoc, so the new key's values are recorded into the
                // same object.
                this.cache[cacheIndex] = null;
                hit.clear();
                this.currentDoc = hit;
            }
        } else {
            // Empty slot or collected document: recording starts in a new document.
            this.currentDoc = new CacheDoc();
        }
        
        // Both miss paths leave currentDoc ready for the streamed values that save will store.
        return (false);
    }
    
    public void save(final int port, final int doc) {
        /*
         * There is always a valid currentDoc, either from clearing
         * an existing slot or creating a new one from read().
         */
        final int slot = (port & 0x3FF) ^ (doc & 0x3FF);
        // Same index formula as read, so save lands in the slot read inspected and overwrites
        // whatever key was there.
        this.ports[slot] = port;
        this.docs[slot] = doc;
        // Only a weak reference is kept; once currentDoc is nulled below, nothing here holds the
        // recorded document strongly.
        this.cache[slot] = new CacheDocRef(this.currentDoc);
        this.currentDoc = null;
    }
    
    /**
     * Records every value into currentDoc before forwarding it to the local collector, so a later
     * hit can repeat the same calls.
     */
    private final class RemoteFieldCollector extends FieldCollector {
        private final FieldCollector sink;
        
        public RemoteFieldCollector(final FieldCollector sink) {
            this.sink = sink;
        }

        @Override
        public void addBinary(int fid, BytesRef value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new BinaryValue(this.sink, value));
            this.sink.addBinary(fid, value);
        }

        @Override
        public void addString(int fid, CharSequence value) throws IOException {
            // Stores the value as a String whatever CharSequence type was passed in.
            RemoteFieldReceiver.this.currentDoc.add(new StringValue(this.sink, value.toString()));
            this.sink.addString(fid, value);
        }

        @Override
        public void addString(int fid, BytesRef value) throws IOException {
            // Decodes the UTF-8 bytes now, so the recording does not depend on the BytesRef's
            // backing array afterwards.
            RemoteFieldReceiver.this.currentDoc.add(new StringValue(this.sink, value.utf8ToString()));
            this.sink.addString(fid, value);
        }

        @Override
        public void addInteger(int fid, int value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new IntegerValue(this.sink, value));
            this.sink.addInteger(fid, value);
        }

        @Override
        public void addLong(int fid, long value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new LongValue(this.sink, value));
            this.sink.addLong(fid, value);
        }

        @Override
        public void addFloat(int fid, float value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new FloatValue(this.sink, value));
            this.sink.addFloat(fid, value);
        }

        @Override
        public void addDouble(int fid, double value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new DoubleValue(this.sink, value));
            this.sink.addDouble(fid, value);
        }

        @Override
        public void addBoolean(int fid, boolean value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new BooleanValue(this.sink, value));
            this.sink.addBoolean(fid, value);
        }

        @Override
        public void addDate(int fid, long value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new DateValue(this.sink, value));
            this.sink.addDate(fid, value);
        }

        @Override
        public void addMoney(int fid, long value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new MoneyValue(this.sink, value));
            this.sink.addMoney(fid, value);
        }

        @Override
        public void addDecimal(int fid, BigDecimal value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new DecimalValue(this.sink, value));
            this.sink.addDecimal(fid, value);
        }

        @Override
        public void addPoint(int fid, double latitude, double longitude) throws IOException {
            // Latitude and longitude are kept as x and y and replayed in the same order.
            RemoteFieldReceiver.this.currentDoc.add(new PointValue(this.sink, latitude, longitude));
            this.sink.addPoint(fid, latitude, longitude);
        }

        @Override
        public void addShape(int fid, Shape value) throws IOException {
            RemoteFieldReceiver.this.currentDoc.add(new ShapeValue(this.sink, value));
            this.sink.addShape(fid, value);
        }
    }
    
    /**
     * Weak reference for a doc.
     */
    private static final class CacheDocRef extends WeakReference<CacheDoc> {
        public CacheDocRef(final CacheDoc ref) {
            super(ref);
        }
    }
    
    /**
     * Cached doc results.
     */
    private static final class CacheDoc {
        /**
         * Starts as the shared empty array; add replaces it with a private copy before the first
         * write, so the shared array is never written.
         */
        private CacheValue[] values = NULL_VALUES;
        private int size;
        
        /**
         * Nulls only the filled slots and keeps the array for the next recording.
         */
        public void clear() {
            for (int x = 0; x < this.size; x ++) {
                this.values[x] = null;
            }
            this.size = 0;
        }
        
        public void add(final CacheValue value) {
            // Grows by 10 slots when full: the first add allocates 10 slots, and the eleventh
            // grows the array to 20.
            if (this.values.length == this.size) {
                this.values = Arrays.copyOf(this.values, this.size + 10);
            }
            this.values[this.size] = value;
            this.size ++;
        }
    }
    
    /**
     * An individual value which can replay itself into its collector.
     */
    private static interface CacheValue {
        /**
         * Replays the recorded value into the collector it was captured from.
         */
        public void add() throws IOException;
    }
    
    private static class BinaryValue implements CacheValue {
        private final FieldCollector sink;
        private final BytesRef value;

        public BinaryValue(final FieldCollector sink, final BytesRef value) {
            this.sink = sink;
            // deepCopyOf copies the bytes, so later changes to the caller's BytesRef do not alter
            // the cached value.
            this.value = BytesRef.deepCopyOf(value);
        }

        @Override
        public void add() throws IOException {
            // Replays pass field id 0 instead of the id given when the value was recorded; every
            // value type below does the same.
            this.sink.addBinary(0, this.value);
        }
    }
    
    private static class StringValue implements CacheValue {
        private final FieldCollector sink;
        private final String value;

        public StringValue(final FieldCollector sink, final String value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addString(0, this.value);
        }
    }
    
    private static class IntegerValue implements CacheValue {
        private final FieldCollector sink;
        private final int value;

        public IntegerValue(final FieldCollector sink, final int value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addInteger(0, this.value);
        }
    }
    
    private static class LongValue implements CacheValue {
        private final FieldCollector sink;
        private final long value;

        public LongValue(final FieldCollector sink, final long value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addLong(0, this.value);
        }
    }
    
    private static class FloatValue implements CacheValue {
        private final FieldCollector sink;
        private final float value;

        public FloatValue(final FieldCollector sink, final float value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addFloat(0, this.value);
        }
    }
    
    private static class DoubleValue implements CacheValue {
        private final FieldCollector sink;
        private final double value;

        public DoubleValue(final FieldCollector sink, final double value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addDouble(0, this.value);
        }
    }
    
    private static class BooleanValue implements CacheValue {
        private final FieldCollector sink;
        private final boolean value;

        public BooleanValue(final FieldCollector sink, final boolean value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addBoolean(0, this.value);
        }
    }
    
    private static class DateValue implements CacheValue {
        private final FieldCollector sink;
        private final long value;

        public DateValue(final FieldCollector sink, final long value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addDate(0, this.value);
        }
    }
    
    private static class MoneyValue implements CacheValue {
        private final FieldCollector sink;
        private final long value;

        public MoneyValue(final FieldCollector sink, final long value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addMoney(0, this.value);
        }
    }
    
    private static class DecimalValue implements CacheValue {
        private final FieldCollector sink;
        private final BigDecimal value;

        public DecimalValue(final FieldCollector sink, final BigDecimal value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addDecimal(0, this.value);
        }
    }
    
    private static class PointValue implements CacheValue {
        private final FieldCollector sink;
        private final double x;
        private final double y;

        public PointValue(final FieldCollector sink, final double x, final double y) {
            this.sink = sink;
            this.x = x;
            this.y = y;
        }

        @Override
        public void add() throws IOException {
            this.sink.addPoint(0, this.x, this.y);
        }
    }
    
    private static class ShapeValue implements CacheValue {
        private final FieldCollector sink;
        private final Shape value;

        public ShapeValue(final FieldCollector sink, final Shape value) {
            this.sink = sink;
            this.value = value;
        }

        @Override
        public void add() throws IOException {
            this.sink.addShape(0, this.value);
        }
    }
}
