package com.bradato.sysstate;

import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.BradatoLogger;

/**
 * A sample metrics collector the logs a little info.
 * 
 */
public class LoggingMetricsCollector implements MetricsCollector {

    private static final BradatoLogger log = BradatoLogger.getLogger(LoggingMetricsCollector.class);

    /**
     * {@inheritDoc}
     * This implementation logs some basic information about the document being processed.
     */
    @Override
    public void startProcessingDocument(final PlatformMessage msg, final IngestDocument doc) {
        log.info("Saw startDocument %s", doc.getId());
    }

    /**
     * {@inheritDoc}
     * This implementation logs some basic information about the document being processed.
     */
    @Override
    public void stopProcessingDocument(final PlatformMessage msg, final IngestDocument doc, final long timeSpentProcessingDocument) {
      
        // timeSpentProcessingDocument is taken to be in nanoseconds; for example, 2500000 is
        // logged as 2.50 ms.
        log.info("Saw stopDocument %s which took %.2f ms", doc.getId(), timeSpentProcessingDocument / 1000000f);
    }

    /**
     * {@inheritDoc}
     * This implementation returns null.
     */
    @Override
    public BaseTypesMap<String, Object> getCollectedMetrics() {
        // Callers must handle null, since this collector collects nothing.
        return null;
    }

    /**
     * {@inheritDoc}
     * This implementation does nothing.
     */
    @Override
    public void clearCollectedMetrics() {
       // do nothing
    }

}
