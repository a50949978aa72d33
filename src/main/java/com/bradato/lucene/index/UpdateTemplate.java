/*
 * Applies one partial-update template to many documents: each target gets the same IngestDocument
 * through its zone's partialUpdate, with one DocumentFeedback shared by all. Targets come either
 * from direct calls to update with a known zone and id, or from the collector that getCollector
 * returns, which maps each hit to its internal id term and zone segment by segment. An IOException
 * for one document is logged and skipped, so the rest of the batch continues.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.cache.SegmentCaches;
import com.bradato.lucene.index.document.DocumentFeedback;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.util.DocumentMap;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.BradatoLogger;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;

public final class UpdateTemplate

{
    private static final BradatoLogger log = BradatoLogger.getLogger(UpdateTemplate.class);

    /**
     * Shared by every partialUpdate issued from this template, including those made by the
     * collector.
     */
    private final DocumentFeedback feedback = new DocumentFeedback();
    private final IngestDocument template;

    public UpdateTemplate(IndexCore core, IngestDocument template) throws IOException
    {
        this.template = template;
    }

    public IngestDocument getTemplate()
    {
        return template;
    }

    public boolean isEmpty()
    {
        return template.size() == 0;
    }

    public void update(Zone zone, BytesRef internalId, String id)
    {
        try
        {
            zone.partialUpdate(feedback, internalId, template);
        }
        catch (IOException e)
        {
            log.warn(IndexEngineError.BULK_UPDATE_ERROR, e, "Failed to update document for bulk update: %s", id);
        }
    }

    /**
     * Returns null when the template has no fields, so an empty update yields no collector.
     */
    public Collector getCollector(IndexCore core)
    {
        if (template.size() != 0)
        {
            return new UpdateCollector(core);
        }
        return null;
    }

    private final class UpdateCollector extends Collector
    {
        private final IndexCore core;
        private DocumentMap current;
        protected Zone zone = null;

        public UpdateCollector(IndexCore core)
        {
            this.core = core;
        }

        /**
         * Must run for each segment before collect: it loads that segment's doc-to-id map and
         * resolves the zone the segment belongs to.
         */
        @Override
        public final void setSegment(LeafReaderContext context) throws IOException
        {
            current = SegmentCaches.valueOf(context).getDocumentMap();
            zone = core.getZone(ZoneReader.getZone(context));
        }

        @Override
        public final void collect(int doc)
        {
            // doc is a segment-local number, translated to the internal id through the current
            // segment's map.
            update(current.getTerm(doc));
        }

        public void update(BytesRef internalId)
        {
            try
            {
                zone.partialUpdate(feedback, internalId, template);
            }
            catch (IOException e)
            {
                log.warn(IndexEngineError.BULK_UPDATE_ERROR, e, "Failed to update document for bulk update: %s", internalId.toString());
            }
        }
    }
}
