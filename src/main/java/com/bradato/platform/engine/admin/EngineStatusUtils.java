/*
 * Summarizes an index's engine status: each partition's writer and searchers are mapped to a
 * status word, then checked for any online engine or printed as a table through a StatusListener.
 * The largest searcher count across partitions sets the number of table columns, so partitions
 * with fewer searchers are padded with OFFLINE.
 */
package com.bradato.platform.engine.admin;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexPartitionStatus;
import com.bradato.admin.api.IndexStatus;
import com.bradato.configuration.features.core.Index;
import com.bradato.platform.engine.EngineClient;
import com.bradato.util.StatusListener;
import com.google.common.base.Strings;

public class EngineStatusUtils {

    /**
     * Returns the largest number of searchers in any partition.
     */
    protected static int getNumSearchers(IndexStatus status) {

        // Zero when there are no partitions; the table then has only label and writer columns.
        int rows = 0;
        for (IndexPartitionStatus part : status.getPartitions()) {
            rows = Math.max(rows, part.getNumSearchers());
        }
        return rows;
    }

    /**
     * The order of checks matters: indexing or searching wins over a lock or an error, so a status
     * with both a lock URI and an error message reads LOCKED. A null status reads OFFLINE.
     */
    private static String getEngineStatus(IndexEngineStatus status) {
        if (status == null) {
            return "OFFLINE";
        } else if (status.isIndexing()) {
            return "ONLINE";
        } else if (status.isSearching()){
            return "ONLINE";
        } else if (status.getLockUri() != null) {
            return "LOCKED";
        } else if (status.getErrorMessage() != null) {
            return "ERROR";
        } else {
            return "OFFLINE";
        }

    }



    public static IndexStatus getIndexStatus(final EngineClient client, Index index) {

        // The api is closed in finally even when getStatus throws.
        IndexFeatureApi api = new IndexFeatureApi(client, index);
        try {
            return api.getStatus();
        } finally {
            api.close();
        }
    }


    /**
     * LOCKED and ERROR count as online here; only OFFLINE does not.
     */
    public static boolean isAnyOnline(IndexStatus status) {
        if (status == null) {
            return false;
        }
        for (IndexPartitionStatus part : status.getPartitions()) {
            if (!"OFFLINE".equals(getEngineStatus(part.getWriter()))) {
                return true;
            }

            for (IndexEngineStatus searcher : part.getSearchers()) {
                if (!"OFFLINE".equals(getEngineStatus(searcher))) {
                    return true;
                }
            }
        }
        return false;
    }

    
    public static void engineStatus(IndexStatus status, StatusListener sl) {
        if (status == null) {
            return;
        }

        int searchRows = getNumSearchers(status);

        // Every cell is 10 characters wide; with 3 rows, the dash line is 10 × (2 + 3) = 50
        // characters.
        int paddedWidth = 10;
        StringBuilder sb = new StringBuilder();
        sb.append(Strings.padEnd("", paddedWidth, ' '));
        sb.append(Strings.padEnd("writer", paddedWidth, ' '));
        for (int row = 0; row < searchRows; row++) {
            sb.append(Strings.padEnd("row"+(row+1), paddedWidth, ' '));
        }
        sl.info(sb.toString());
        sl.info(Strings.padEnd("", paddedWidth * (2 + searchRows), '-'));

        int partId = 0;
        for (IndexPartitionStatus part : status.getPartitions()) {
            sb = new StringBuilder();
            // Partitions are numbered from 0 in list order, while row headers start at 1.
            sb.append(Strings.padEnd(("part" + partId), paddedWidth, ' '));
            sb.append(Strings.padEnd(getEngineStatus(part.getWriter()), paddedWidth, ' '));
            int rowId = 0;
            for (IndexEngineStatus searcher : part.getSearchers()) {
                sb.append(Strings.padEnd(getEngineStatus(searcher), paddedWidth, ' '));
                rowId++;
            }
            // Fills missing searcher cells: with searchRows 3 and one searcher, two OFFLINE cells
            // are added.
            for (int i = rowId; i < searchRows; i++) {
                sb.append(Strings.padEnd("OFFLINE", paddedWidth, ' '));
            }
            sl.info(sb.toString());
            partId++;
        }

    }
}
