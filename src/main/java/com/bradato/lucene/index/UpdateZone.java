/*
 * Indexes documents into a single FieldIndexer in the SEARCH role, with no separate real-time
 * index, so every write goes to that one index as a TemplateDocument. Full updates add every
 * defined non-composite field and then derive composites from the source and defaults. Partial
 * updates apply fields by the source's DocumentMode and rebuild composites without defaults.
 * Lifecycle calls get one reader, hand it to the inherited reopen and release it; only the major
 * part of a version is used. Per-document writes hold readLock, while receiving, reopen, close and
 * shutdown hold writeLock.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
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

public class UpdateZone extends AbstractZone
{
    private static final BradatoLogger log = BradatoLogger.getLogger(UpdateZone.class);

    private final IndexCore core;
    /**
     * The zone's only index; it serves the SEARCH role and the partition.
     */
    private final FieldIndexer writer;

    public UpdateZone(ZoneConfig config, IndexCore core) throws BradatoIOException
    {
        super(config, core.getSchema());
        log.info("Initializing Zone: %s", config);
        this.core = core;
        this.writer = new FieldIndexer(config, core, IndexRole.SEARCH);
    }

    @Override
    public boolean isRealTime()
    {
        return false;
    }

    /**
     * There is no real-time index here, so minor is ignored.
     */
    @Override
    public boolean containsVersion(CommitVersion major, CommitVersion minor)
    {
        return writer.containsVersion(major);
    }

    /**
     * Any role other than SEARCH yields null, REALTIME_FIELDS included.
     */
    @Override
    public BradatoDirectory getDirectory(IndexRole role) throws BradatoIOException
    {
        if (role == IndexRole.SEARCH)
        {
            return writer.getDirectory();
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
        return null;
    }

    @Override
    public long numDocs()
    {
        return writer.numDocs();
    }

    @Override
    public int segments()
    {
        return writer.segments();
    }

    @Override
    public int deprecatedSegments()
    {
        return writer.deprecatedSegments();
    }

    /**
     * Composite source fields are dropped one by one and then regenerated from the whole source by
     * addCompositeFields, using the defaults map returned when defaults were added. Fields the
     * schema doesn't define are dropped. The finished template goes to writer.add.
     */
    @Override
    public void update(DocumentFeedback feedback, BytesRef id, IngestDocument source, boolean create) throws IOException
    {
        readLock.lock();
        try
        {
            Term internalId = getInternalId(id);

            TemplateDocument doc = new TemplateDocument(feedback, source.getId(), source.getLocale());

            Map<String, IngestFieldValue> defaults = schema.addDefaultValues(source, doc);
            for (IngestField values : source)
            {
                String name = values.getName();
                FieldDef field = schema.getIndexField(name);
                if (field != null)
                {
                    if (field.isComposite())
                    {
                        log.trace("Dropping composite field %s", name);
                    }
                    else
                    {
                        doc.add(field, values);
                    }
                }
                else
                {
                    log.trace("Dropping undefined field %s", name);
                }
            }
            doc.addCompositeFields(schema, source, defaults);

            addFeedbackFields(feedback, doc);

            writer.add(internalId, doc);
            updateCount.incrementAndGet();
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Only defined non-composite fields are applied, each by the source's DocumentMode.
     * addCompositeFields receives null for the defaults map, as no schema defaults are added on a
     * partial update. A write and a counter bump happen only when the template holds updates.
     */
    @Override
    public void partialUpdate(DocumentFeedback feedback, BytesRef id, IngestDocument source) throws IOException
    {
        readLock.lock();
        try
        {
            DocumentMode mode = source.getMode();
            Term internalId = getInternalId(id);
            TemplateDocument doc = new TemplateDocument(feedback, source.getId(), source.getLocale());
            for (IngestField values : source)
            {
                String name = values.getName();
                FieldDef field = schema.getIndexField(name);
                if (field != null)
                {
                    if (field.isComposite())
                    {
                        log.trace("Dropping composite field from partial update: %s", name);
                    }
                    else
                    {
                        doc.update(mode, field, values);
                    }
                }
                else
                {
                    log.trace("Dropping undefined field %s", name);
                }
            }
            doc.addCompositeFields(schema, source, null);

            if (doc.containsUpdates())
            {
                writer.update(internalId, doc);
                partialUpdates.incrementAndGet();
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public void delete(BytesRef id) throws IOException
    {
        readLock.lock();
        try
        {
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
     * Passes null where RealTimeZone passes a real-time reader.
     */
    @Override
    public void delete(DeleteQuery query) throws IOException
    {
        lockWriter();
        try
        {
            writer.delete(query, this, null);
        }
        finally
        {
            unlockWriter();
        }
    }

    @Override
    public void deleteAll() throws IOException
    {
        lockWriter();
        try
        {
            writer.deleteAll();
            deleteAllCount.incrementAndGet();
        }
        finally
        {
            unlockWriter();
        }
    }

    /**
     * If opening or reopening throws, failed is still true and stopReceiving runs; closed is
     * cleared only after the context is built.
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
                ZoneReader reader = writer.startReceiving(core, major);
                try
                {
                    ZoneContext z = reopen(reader);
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
            writer.stopReceiving();
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Only the major part of the version applies.
     */
    @Override
    public ZoneContext reopen(ZoneVersion commit) throws IOException
    {
        writeLock.lock();
        try
        {
            ZoneReader reader = writer.reopen(ZoneVersion.getMajor(commit));
            try
            {
                return reopen(reader);
            }
            finally
            {
                LuceneUtils.decref(getClass(), reader);
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void checkpoint() throws IOException
    {
        readLock.lock();
        try
        {
            writer.checkpoint();
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Mode and zone are checked before taking lockWriter, so a non-COMMIT mode or a commit for
     * other zones returns the current context without locking or writing.
     */
    @Override
    public ZoneContext commit(Commit commit) throws IOException
    {
        if ((commit.getMode() == Commit.CommitMode.COMMIT) && shouldProcess(commit.getZones()))
        {
            lockWriter();
            try
            {
                ZoneReader reader = writer.commit();
                try
                {
                    return reopen(reader);
                }
                finally
                {
                    LuceneUtils.decref(getClass(), reader);
                }
            }
            finally
            {
                unlockWriter();
            }
        }
        return getZoneContext();
    }

    /**
     * Unlike commit, lockWriter is taken before the zone check, so even an optimize for other
     * zones locks before returning the current context.
     */
    @Override
    public ZoneContext optimize(Optimize message) throws IOException
    {
        lockWriter();
        try
        {
            if (shouldProcess(message.getZones()))
            {
                ZoneReader reader = writer.optimize(message);
                try
                {
                    return reopen(reader);
                }
                finally
                {
                    LuceneUtils.decref(getClass(), reader);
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
     * closed is set first, and writer is closed even if the inherited close throws.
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
                super.close();
            }
            finally
            {
                writer.close();
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void shutdown()
    {
        writeLock.lock();
        try
        {
            writer.shutdown();
        }
        finally
        {
            writeLock.unlock();
        }
    }
}
