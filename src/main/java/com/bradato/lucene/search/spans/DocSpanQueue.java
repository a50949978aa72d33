/*
 * Orders several span enumerations by their current document so a disjunction can visit documents
 * in ascending order. head is the group with the lowest doc and tail the group with the highest,
 * and each group chains the entries sitting on that doc. nextDoc and advance pop the head group,
 * move each of its entries forward, and re-insert them with insert. insert keeps the groups sorted
 * and merges entries that land on the same doc. Entries are allocated only in the constructor and
 * are then relinked, not recreated.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

/**
 * This uses a two dimensional linked list to store all the spans. The first dimension is documents across all the spans. The second dimension is
 * spans within each document.
 */
public final class DocSpanQueue {
    public static final class Entry {

        public final SpanEnum span;
        public Entry nextSpan;
        public Entry nextDoc;
        /**
         * Counts this entry and every entry after it on its nextSpan chain, so a group head's size
         * is the number of enumerations on that doc.
         */
        public int size = 1;

        public Entry(SpanEnum span) {
            this.span = span;
        }

        /**
         * Links entry directly behind this one. entry takes the old size and this grows by one,
         * keeping the count-to-end rule; for example, a head of size 2 becomes 3 and the new entry
         * gets 2.
         */
        private void add(Entry entry) {
            entry.nextSpan = this.nextSpan;
            entry.nextDoc = null;
            entry.size = this.size;
            this.nextSpan = entry;
            this.size++;
        }
    }

    private Entry head;
    private Entry tail;

    /**
     * All count enumerations start in one group headed by spans[0], so count must be at least one.
     */
    public DocSpanQueue(SpanEnum[] spans, int count) {
        this.head = new Entry(spans[0]);
        this.tail = this.head;
        this.head.size = count;
        Entry lastSpan = this.head;
        for (int i = 1; i < count; i++) {
            lastSpan.nextSpan = new Entry(spans[i]);
            lastSpan = lastSpan.nextSpan;
            lastSpan.size = count - i;
        }

    }

    public Entry nextDoc() throws IOException {
        Entry root = this.head;
        this.head = root.nextDoc;
        // The popped group was the only one, so its first entry is advanced on its own and becomes
        // a one-entry list that insert can compare against.
        if (this.head == null) {
            this.head = root;
            this.tail = root;
            root = root.nextSpan;
            this.head.span.nextDocInternal();
            this.head.size = 1;
            this.head.nextDoc = null;
            this.head.nextSpan = null;
        }

        Entry e;
        while (root != null) {
            e = root;
            root = root.nextSpan;
            e.span.nextDocInternal();
            insert(e);
        }
        return this.head;
    }

    public Entry advance(int target) throws IOException {
        // One pass moves only the head group. A group left at a lower doc becomes the new head and
        // is moved in the next pass; for example, groups at docs 3 and 5 with target 7 take two
        // passes.
        while (this.head.span.doc < target) {
            Entry root = this.head;

            this.head = root.nextDoc;
            if (this.head == null) {
                this.head = root;
                this.tail = root;
                root = root.nextSpan;
                this.head.span.advanceInternal(target);
                this.head.size = 1;
                this.head.nextDoc = null;
                this.head.nextSpan = null;
            }

            Entry e;
            while (root != null) {
                e = root;
                root = root.nextSpan;
                e.span.advanceInternal(target);
                insert(e);
            }
        }

        return this.head;
    }

    private void insert(Entry entry) {
        int sd = entry.span.doc;
        if (this.tail.span.doc == sd) {
            this.tail.add(entry);
        } else {
            if (this.tail.span.doc < sd) {
                entry.nextDoc = null;
                entry.nextSpan = null;
                entry.size = 1;
                this.tail.nextDoc = entry;
                this.tail = entry;
            } else {
                // Here sd lies between head and tail. The walk stops at the last group below sd
                // without reaching null, because tail's doc is larger.
                if (this.head.span.doc < sd) {
                    Entry cursor;
                    for (cursor = this.head; cursor.nextDoc.span.doc < sd; cursor = cursor.nextDoc) {
                        ;
                    }
                    if (cursor.nextDoc.span.doc == sd) {
                        cursor.nextDoc.add(entry);
                    } else {
                        entry.nextDoc = cursor.nextDoc;
                        entry.nextSpan = null;
                        entry.size = 1;
                        cursor.nextDoc = entry;
                    }
                } else {
                    if (this.head.span.doc == sd) {
                        this.head.add(entry);
                    } else {
                        entry.nextDoc = this.head;
                        entry.nextSpan = null;
                        entry.size = 1;
                        this.head = entry;
                    }
                }
            }
        }
    }

}
