package com.bradato.sysstate;

import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.util.BaseTypesMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * Maintains a count of documents, docs with faults, statistics
 * for that processing, any any (numeric) metadata found on
 * documents.
 * 
 */
public class GroupedStatisticCollector implements MetricsCollector {

    public static final String NUM_DOCUMENTS = "numDocuments";
    public static final String NUM_WARNINGS = "numWarnings";
    public static final String NUM_DROPS = "numDrops";    
    public static final String NUM_FAILURES = "numFailures";
    /**
     * The empty string is the stats key for processing time; it is shown as "timeSpent" in the
     * output and cannot clash with a real field name.
     */
    public static final String TIME_SPENT = "";
    private String groupField = null;
    private List<String> statisticsFields = null;
    private final ConcurrentMap<String, Map<String, SummaryStatistics>> statMap = new ConcurrentHashMap<String, Map<String, SummaryStatistics>>();
    private final ConcurrentMap<String, ResultCounter> counterMap = new ConcurrentHashMap<String, ResultCounter>();

    /**
     * {@inheritDoc}
     * This implementation does nothing.
     */
    @Override
    public void startProcessingDocument(final PlatformMessage msg, final IngestDocument doc) {
        // nothing to do here
    }
    
    /**
     * With no group field set, or a document lacking the field, every document falls into the
     * "__null__" group.
     */
    private String getGroup(final IngestDocument doc){
        final IngestFieldValue group = doc.getFirstValue(groupField);
        return group != null ? group.stringValue() : "__null__";
    }

    /**
     * {@inheritDoc}
     * This implementation updates internal counters and stats.
     */
    @Override
    public void stopProcessingDocument(final PlatformMessage msg, final IngestDocument doc, final long timeSpentProcessingDocument) {
        // Both maps are filled in stopProcessingDocument, so every group in statMap normally also
        // has a counter in counterMap.
        final String group = getGroup(doc);
        ResultCounter counter = counterMap.get(group);
        if (counter == null) {
            // putIfAbsent lets concurrent threads race to create a group; the loser discards its
            // instance and uses the winner's, so counts are never split.
            final ResultCounter newValue = new ResultCounter();
            counter = counterMap.putIfAbsent(group, newValue);
            if (counter == null) {
                counter = newValue;
            }
        }
        counter.increment();

        Map<String, SummaryStatistics> stats = statMap.get(group);
        if (stats == null) {
            // All stat entries are created before the map is published, so later get calls never
            // return null for a configured field. statisticsFields must be set before the first
            // document arrives, or this loop throws.
            final Map<String, SummaryStatistics> newValue = new HashMap<String, SummaryStatistics>();
            newValue.put(TIME_SPENT, new SummaryStatistics());
            for (final String field : statisticsFields) {
                newValue.put(field, new SummaryStatistics());
            }
            stats = statMap.putIfAbsent(group, newValue);
            if (stats == null) {
                stats = newValue;
            }
        }
        // The per-group lock keeps one document's time and field values together relative to other
        // documents in the same group.
        synchronized(stats){
            update(stats, TIME_SPENT, timeSpentProcessingDocument);
            for (final String field : statisticsFields) {
              // Fields missing from the document are skipped, so each field's count N can be lower
              // than numDocuments.
              update(stats, field, doc.getFirstValue(field));
            }
        }
    }

    private void update(final Map<String, SummaryStatistics> stats, final String field, final IngestFieldValue value) {
        if (value != null) {
            update(stats, field, value.doubleValue());
        }
    }

    private void update(final Map<String, SummaryStatistics> stats, final String field, final double value) {
        final SummaryStatistics s = stats.get(field);
        // Needed because SummaryStatistics is not thread-safe.
        synchronized(s){
            s.addValue(value);
        }
    }

    /**
     * {@inheritDoc}
     * This implementation returns a map like:   
     *    myGroupID: numDocuments           : 1000,
     *               numDrops               : 10,
     *               numFailures            : 10,
     *               metadataField.sum      : 8276.0,
     *               metadataField.mean     : 823.6,
     *               metadataField.stddev   : 0.571,
     *               metadataField.min      : 99,
     *               metadataField.max      : 2323,
     *               otherField.sum         : 8276.0,
     *               otherField.mean        : 823.6,
     *               otherField.stddev      : 0.571,
     *               otherField.min         : 99,
     *               otherField.max         : 2323,
     *               
     *    someOtherGroupID: ... those same fields here, with populated values...
     *               
     *               
     *
     * If no field name is specified for group-ing, then all documents are assigned to the same group
     * and this map will have only one top-level entry (also the anonymous key for all documents).
     */
    @Override
    public BaseTypesMap<String, Object> getCollectedMetrics() {

      final BaseTypesMap<String, Object> parentMap = new BaseTypesMap<String, Object>();

      for (final Map.Entry<String, Map<String, SummaryStatistics>> groupStatsPair : statMap.entrySet()) {

          final String group = groupStatsPair.getKey();
          final BaseTypesMap<String, Object> groupMap = new BaseTypesMap<String, Object>();

          // Counts are read without locking, so a snapshot taken during processing may be slightly
          // inconsistent across maps.
          final ResultCounter found = counterMap.get(group);
          final ResultCounter counter = found != null ? found : new ResultCounter();
          groupMap.put(NUM_FAILURES, counter.getNumFailures());
          groupMap.put(NUM_DROPS, counter.getNumDrops());
          groupMap.put(NUM_WARNINGS, counter.getNumWarnings());

          final Map<String, SummaryStatistics> stats = groupStatsPair.getValue();
          // Every document adds exactly one time value, so N of the time stats equals the document
          // count; for example, 1000 documents give N=1000.
          groupMap.put(NUM_DOCUMENTS, stats.get(TIME_SPENT).getN()); // we don't use Sum here because that can be non-integral

          for (final Map.Entry<String, SummaryStatistics> statNameAndSummaryPair : stats.entrySet()) {
              final String statName = statNameAndSummaryPair.getKey();
              final SummaryStatistics statSummary = statNameAndSummaryPair.getValue();
              // Before any value is added, min, max and mean are NaN and sum is 0.
              final String display = statName.equals(TIME_SPENT) ? "timeSpent" : statName;
              groupMap.put(display + ".mean", statSummary.getMean());
              groupMap.put(display + ".sum", statSummary.getSum());
              groupMap.put(display + ".min", statSummary.getMin());
              groupMap.put(display + ".max", statSummary.getMax());
              groupMap.put(display + ".stddev", statSummary.getStandardDeviation());
          }

          parentMap.put(group, groupMap);
      }
      
      return parentMap;
    }

    @Override
    public void clearCollectedMetrics() {
        // Clearing is not atomic with processing; a document finishing between the two clears can
        // leave a counter without stats, and that counter is then never reported.
        statMap.clear();
        counterMap.clear();
    }


    /**
     * A utility class to keep track of ingest errors during our stat collection period.
     */
    private static final class ResultCounter {
        private AtomicLong numFailures = new AtomicLong(0);
        private AtomicLong numWarnings = new AtomicLong(0);
        private AtomicLong numDrops = new AtomicLong(0);

        public long getNumFailures() {
            return numFailures.get();
        }

        public long getNumWarnings() {
            return numWarnings.get();
        }

        public long getNumDrops() {
            return numDrops.get();
        }

        /**
         * Reads results from the current thread's PlatformContext, so it must run on the thread
         * that processed the document. One document can add to several counters if it has several
         * DocData entries.
         */
        public void increment() {
            for (final ProcessingResult.DocData dd : PlatformContext.get().getProcessingResult().getDocData()) {
                switch (dd.code) {
                    case FAIL:
                        numFailures.incrementAndGet();
                        break;
                    case DROP:
                        numDrops.incrementAndGet();
                        break;
                    case WARN:
                        numWarnings.incrementAndGet();
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Get the name of the field that contains the grouping key.
     * @return the group field name
     */
    public String getGroupField() {
        return groupField;
    }


    /**
     * Set the name of the field that contains the grouping key.
     * @param groupField the group field name
     */
    public void setGroupField(final String groupField) {
        this.groupField = groupField;
    }


    /**
     * Get the list of field names to pull statistics from.
     * @return the field names
     */
    public List<String> getStatisticsFields() {
        return statisticsFields;
    }


    /**
     * Set the list of field names to pull statistics from.
     * @param statisticsFields the field names
     */
    public void setStatisticsFields(final List<String> statisticsFields) {
        this.statisticsFields = statisticsFields;
    }

}
