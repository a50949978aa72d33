/*
 * Keeps each document in two indexes addressed by the same internal id term: a DocumentIndexer
 * holds the main document, and a FieldIndexer holds only the fields the schema marks as real-time.
 * A full update splits the incoming fields between the two indexes. A partial update touches only
 * the real-time index, so the main document is never rewritten. Lifecycle calls (startReceiving,
 * reopen, commit, optimize) get a reader from each index, pass both to the inherited reopen, then
 * release their own references. Per-document writes hold the inherited readLock, while receiving,
 * reopen, close and shutdown hold writeLock.
 */
package com.bradato.lucene.index;

import com.bradato.admin.api.IndexZoneStatus;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.document.AddDocument;
import com.bradato.lucene.index.document.CompositeField;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.index.document.TemplateDocument;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.store.BradatoDirectory;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

public class RealTimeZone extends AbstractZone
{
    private static final BradatoLogger log = BradatoLogger.getLogger(DefaultZone.class);

    private final IndexCore core;
    /**
     * Main document index; its directory serves both the SEARCH role and the partition.
     */
    private final DocumentIndexer writer;
    /**
     * Separate index holding only real-time field values, keyed by the same internal id term as
     * writer.
     */
    protected final FieldIndexer realTimeFields;

    public RealTimeZone(ZoneConfig config, IndexCore core) throws BradatoIOException
    {
        super(config, core.getSchema());
        log.info("Initializing Zone: %s", config);
        this.core = core;
        writer = new DocumentIndexer(config, core);
        // writer already exists at this point, so if the second indexer fails it is shut down
        // before rethrowing rather than left running with no zone to own it.
        try
        {
            realTimeFields = new FieldIndexer(config, core, IndexRole.REALTIME_FIELDS);
        }
        catch (Throwable e)
        {
            writer.shutdown();
            throw rethrow(e);
        }
    }

    @Override
    public boolean isRealTime()
    {
        return true;
    }

    /**
     * Adds the real-time store's size to the inherited figures; an IOException while reading it is
     * swallowed, so the base status is still returned.
     */
    @Override
    public IndexZoneStatus getStatus()
    {
        IndexZoneStatus status = super.getStatus();
        try
        {
            BradatoDirectory store = getDirectory(IndexRole.REALTIME_FIELDS);
            if (store != null)
            {
                status.setIndexSize(status.getIndexSize() + store.indexSize());
            }
        }
        catch (IOException e)
        {
            // ignore
        }
        return status;
    }

    /**
     * Both halves must hold their own commit: major is checked against the main index and minor
     * against the real-time index.
     */
    @Override
    public boolean containsVersion(CommitVersion major, CommitVersion minor)
    {
        return writer.containsVersion(major) && realTimeFields.containsVersion(minor);
    }

    /**
     * Only SEARCH and REALTIME_FIELDS map to a store; any other role yields null.
     */
    @Override
    public BradatoDirectory getDirectory(IndexRole role) throws BradatoIOException
    {
        if (role == IndexRole.SEARCH)
        {
            return writer.getDirectory();
        }
        else if (role == IndexRole.REALTIME_FIELDS)
        {
            return realTimeFields.getDirectory();
        }
        return null;
    }

    @Override
    public BradatoDirectory getPartition()
    {
        return writer.getDirectory();
    }

    @Override
    public BradatoDirectory getRealTimeFields()
    {
        return realTimeFields.getDirectory();
    }

    @Override
    public long numDocs()
    {
        return writer.numDocs();
    }

    /**
     * Counts are the sum over both indexes, so a zone with 3 main segments and 2 real-time
     * segments reports 5.
     */
    @Override
    public int segments()
    {
        return writer.segments() + realTimeFields.segments();
    }

    @Override
    public int deprecatedSegments()
    {
        return writer.deprecatedSegments() + realTimeFields.deprecatedSegments();
    }

    /**
     * Builds a full document for writer and, when any real-time value applies, a separate
     * TemplateDocument for realTimeFields, both under one internal id. create selects add over
     * update in the real-time index and is passed through to writer.
     */
    @Override
    public void update(DocumentFeedback feedback, BytesRef id, IngestDocument source, boolean create) throws IOException
    {
        readLock.lock();
        try
        {
            Term internalId = getInternalId(id);

            AddDocument doc = new AddDocument(feedback, internalId, source);
            // Created lazily, so a document with no real-time fields and no real-time defaults
            // writes nothing to the real-time index.
            TemplateDocument realTimeValues = null;

            Map<String, IngestFieldValue> defaults = schema.addDefaultValues(source, doc);
            // Real-time fields missing from the source get their schema default, so the real-time
            // record is complete after a full update. For example, if the schema has a real-time
            // field with a default and the source omits it, the template receives that default
            // value.
            for (FieldDef field : schema.getRealTimeFieldDefaults())
            {
                if (!source.containsField(field.getName()))
                {
                    if (realTimeValues == null)
                    {
                        realTimeValues = new TemplateDocument(feedback, doc.getLocale());
                    }
                    realTimeValues.add(field, realTimeValues.getLocale(), field.getDefaultValue());
                }
            }

            // Each defined source field goes to one place: real-time fields to the template, plain
            // fields to doc. Composite fields are skipped here because they are rebuilt below from
            // the whole source, and names the schema doesn't define are dropped.
            for (IngestField values : source)
            {
                String name = values.getName();
                FieldDef field = schema.getIndexField(name);
                if (field != null)
                {
                    if (field.isRealTime())
                    {
                        if (realTimeValues == null)
                        {
                            realTimeValues = new TemplateDocument(feedback, doc.getLocale());
                        }
                        realTimeValues.add(field, values);
                    }
                    else if (!field.isComposite())
                    {
                        doc.add(field, values);
                    }
                }
                else
                {
                    log.trace("Dropping undefined field %s", name);
                }
            }

            // Each composite is derived from the source plus the defaults map returned above; one
            // that yields no values is not added.
            for (FieldDef field : schema.getCompositeFields())
            {
                CompositeField composite = new CompositeField(doc, schema, field, source, defaults);
                if (composite.size() > 0)
                {
                    doc.addField(field, composite);
                }
            }

            // partialUpdates counts real-time writes, so a full update carrying real-time values
            // bumps it as well as updateCount.
            if (realTimeValues != null)
            {
                if (create)
                {
                    realTimeFields.add(internalId, realTimeValues);
                }
                else
                {
                    realTimeFields.update(internalId, realTimeValues);
                }
                partialUpdates.incrementAndGet();
            }

            // Runs after every field has been added to doc, so both calls see the complete
            // document.
            addFeedbackFields(feedback, doc);
            doc.addFieldNames();

            writer.update(internalId, doc.toDocument(), create);
            updateCount.incrementAndGet();
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Applies the source to the real-time index only, using the source's DocumentMode.
     * Non-real-time schema fields are dropped because the main index isn't written here. If the
     * template ends up with no updates, nothing is written and the counter stays unchanged.
     */
    @Override
    public void partialUpdate(DocumentFeedback feedback, BytesRef id, IngestDocument source) throws IOException
    {
        readLock.lock();
        try
        {
            Term internalId = getInternalId(id);

            TemplateDocument doc = new TemplateDocument(feedback, source.getLocale());
            DocumentMode mode = source.getMode();

            for (IngestField values : source)
            {
                String name = values.getName();
                FieldDef field = schema.getIndexField(name);
                if (field != null)
                {
                    if (field.isRealTime())
                    {
                        doc.update(mode, field, values);
                    }
                    else
                    {
                        log.trace("Dropping latent field from partial update: %s", name);
                    }
                }
                else
                {
                    log.trace("Dropping undefined field %s", name);
                }
            }

            if (doc.containsUpdates())
            {
                realTimeFields.update(internalId, doc);
                partialUpdates.incrementAndGet();
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Removes the id from both indexes, real-time record first.
     */
    @Override
    public void delete(BytesRef id) throws IOException
    {
        readLock.lock();
        try
        {
            realTimeFields.delete(id);
            writer.delete(id);
            deleteCount.incrementAndGet();
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public void delete(Query source, BradatoQuery query) throws IOException
    {
        readLock.lock();
        try
        {
            writer.delete(query);
            deleteQueryCount.incrementAndGet();
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Passes this zone and a current real-time reader to writer's delete; reopen(null) supplies
     * the reader, and its reference is released in finally even if the delete throws.
     */
    @Override
    public void delete(DeleteQuery query) throws IOException
    {
        lockWriter();
        try
        {
            ZoneReader rtfReader = realTimeFields.reopen(null);
            try
            {
                writer.delete(query, this, rtfReader);
            }
            finally
            {
                LuceneUtils.decref(getClass(), rtfReader);
            }
        }
        finally
        {
            unlockWriter();
        }
    }

    /**
     * Clears both indexes under lockWriter, main index first.
     */
    @Override
    public void deleteAll() throws IOException
    {
        lockWriter();
        try
        {
            writer.deleteAll();
            realTimeFields.deleteAll();
            deleteAllCount.incrementAndGet();
        }
        finally
        {
            unlockWriter();
        }
    }

    /**
     * Opens the real-time index at minor and the main index at major, then builds the context from
     * both readers. The local reader references are dropped in finally, after the inherited reopen
     * has used them. If anything throws first, failed stays true and stopReceiving undoes both
     * indexers; closed is cleared only on success.
     */
    @Override
    public ZoneContext startReceiving(CommitVersion major, CommitVersion minor) throws IOException
    {
        writeLock.lock();
        try
        {
            boolean failed = true;
            try
            {
                ZoneReader rtf = realTimeFields.startReceiving(core, minor);
                try
                {
                    ZoneReader reader = writer.startReceiving(core, major);
                    try
                    {
                        ZoneContext z = reopen(reader, rtf);
                        closed = false;
                        failed = false;
                        return z;
                    }
                    finally
                    {
                        LuceneUtils.decref(getClass(), reader);
                    }
                }
                finally
                {
                    LuceneUtils.decref(getClass(), rtf);
                }
            }
            finally
            {
                if (failed)
                {
                    stopReceiving();
                }
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void stopReceiving()
    {
        writeLock.lock();
        try
        {
            try
            {
                realTimeFields.stopReceiving();
            }
            finally
            {
                writer.stopReceiving();
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * The version is split: its minor part selects the real-time reader and its major part the
     * main reader.
     */
    @Override
    public ZoneContext reopen(ZoneVersion version) throws IOException
    {
        writeLock.lock();
        try
        {
            ZoneReader rtf = realTimeFields.reopen(ZoneVersion.getMinor(version));
            try
            {
                ZoneReader reader = writer.reopen(ZoneVersion.getMajor(version));
                try
                {
                    return reopen(reader, rtf);
                }
                finally
                {
                    LuceneUtils.decref(getClass(), reader);
                }
            }
            finally
            {
                LuceneUtils.decref(getClass(), rtf);
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Real-time index first, then the main index.
     */
    @Override
    public void checkpoint() throws IOException
    {
        readLock.lock();
        try
        {
            realTimeFields.checkpoint();
            writer.checkpoint();
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * When this zone is addressed, the real-time index is always committed, but the main index
     * only in COMMIT mode; in any other mode the context is rebuilt with null for the main reader
     * and the new real-time reader. A commit aimed at other zones changes neither index and
     * returns the current context.
     */
    @Override
    public ZoneContext commit(Commit commit) throws IOException
    {
        lockWriter();
        try
        {
            if (shouldProcess(commit.getZones()))
            {
                ZoneReader rtf = realTimeFields.commit();
                try
                {
                    if (commit.getMode() == Commit.CommitMode.COMMIT)
                    {
                        ZoneReader reader = writer.commit();
                        try
                        {
                            return reopen(reader, rtf);
                        }
                        finally
                        {
                            LuceneUtils.decref(getClass(), reader);
                        }
                    }
                    return reopen(null, rtf);
                }
                finally
                {
                    LuceneUtils.decref(getClass(), rtf);
                }
            }
            return getZoneContext();
        }
        finally
        {
            unlockWriter();
        }
    }

    /**
     * Optimizes both indexes and rebuilds the context from their new readers; an optimize for
     * other zones returns the current context.
     */
    @Override
    public ZoneContext optimize(Optimize message) throws IOException
    {
        lockWriter();
        try
        {
            if (shouldProcess(message.getZones()))
            {
                ZoneReader rtf = realTimeFields.optimize(message);
                try
                {
                    ZoneReader reader = writer.optimize(message);
                    try
                    {
                        return reopen(reader, rtf);
                    }
                    finally
                    {
                        LuceneUtils.decref(getClass(), reader);
                    }
                }
                finally
                {
                    LuceneUtils.decref(getClass(), rtf);
                }
            }
            return getZoneContext();
        }
        finally
        {
            unlockWriter();
        }
    }

    /**
     * Marks the zone closed first, then closes the inherited state, writer and realTimeFields; the
     * nested finally blocks make each later close run even if an earlier one throws.
     */
    @Override
    public void close()
    {
        writeLock.lock();
        try
        {
            closed = true;
            try
            {
                try
                {
                    super.close();
                }
                finally
                {
                    writer.close();
                }
            }
            finally
            {
                realTimeFields.close();
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * realTimeFields is shut down even if writer's shutdown throws.
     */
    @Override
    public void shutdown()
    {
        writeLock.lock();
        try
        {
            try
            {
                writer.shutdown();
            }
            finally
            {
                realTimeFields.shutdown();
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }
}
