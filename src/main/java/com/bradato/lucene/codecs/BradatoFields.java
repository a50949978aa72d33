/*
 * Wraps a FieldsProducer so that postings reads go straight to it, while the zone of the backing
 * BradatoDirectory stays reachable; BradatoPostingsFormat builds one around each producer it opens
 * when the segment directory is a BradatoDirectory. Schema and role are read from the directory
 * once, at construction, whereas zone name and config are asked of the directory on each call.
 * Every Fields and producer operation passes to the delegate, and closing this object closes the
 * delegate.
 */
package com.bradato.lucene.codecs;

import com.bradato.lucene.index.IndexRole;
import com.bradato.lucene.index.ZoneConfig;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.store.BradatoDirectory;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.index.Terms;
import org.apache.lucene.util.Accountable;

/**
 * FieldsProducer that delegates to another producer and exposes the zone information
 * of its directory.
 * 
 */
public class BradatoFields extends FieldsProducer {
    private final BradatoDirectory dir;
    private final FieldsProducer fields;
    protected final IndexSchema schema;
    protected final IndexRole role;

    /**
     * Setup the base class.
     * 
     * @param dir Directory instance
     * @param fields FieldsProducer to delegate to
     */
    public BradatoFields(BradatoDirectory dir, FieldsProducer fields) {
        this.dir = dir;
        this.fields = fields;

        // Taken once here for subclasses, which see them through the protected fields; unlike
        // getZone, these are not re-read from the directory.
        this.schema = dir.getSchema();
        this.role   = dir.getIndexRole();
    }

    @Override
    public Collection<Accountable> getChildResources() {
        return fields.getChildResources();
    }

    @Override
    public void checkIntegrity() throws IOException {
        fields.checkIntegrity();
    }

    @Override
    public long ramBytesUsed() {
        return fields.ramBytesUsed();
    }


    public final String getZone() {
        return dir.getZoneName();
    }

    public final ZoneConfig getZoneConfig() {
        return dir.getZone();
    }

    /**
     * @see com.bradato.lucene.index.ZoneConfig#isHidden()
     */
    public final boolean isHidden() {
        return dir.getZone().isHidden();
    }

    @Override
    public final Iterator<String> iterator() {
        return fields.iterator();
    }

    /**
     * Left non-final, unlike the other delegating methods, so a subclass may filter or replace the
     * Terms of a field.
     */
    @Override
    public Terms terms(String name) throws IOException {
        return fields.terms(name);
    }

    @Override
    public final int size() {
        return fields.size();
    }

    @Override
    public final void close() throws IOException {
        // Closes only the delegate; the directory is not closed here.
        fields.close();
    }
}
