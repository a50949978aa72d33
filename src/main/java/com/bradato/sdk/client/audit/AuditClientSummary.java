package com.bradato.sdk.client.audit;

import java.util.Date;
import java.util.Map;

/**
 * What the audit store knows about one client's feeding: counts by outcome, for documents, and by
 * message class for messages.
 */
public interface AuditClientSummary {

    /**
     * These are the times of the client's first and last audited actions.
     */
    Date getFirstActionTime();

    Date getLastActionTime();

    long getDocumentAdds();

    long getChildDocumentAdds();

    long getCompletedCount();

    long getDropCount();

    long getLostCount();

    long getFoundCount();

    /**
     * Message count maps are keyed by message class, the value AuditDetail.getMessageClass gives.
     */
    Map<String, Long> getSentMessageCounts();

    Map<String, Long> getCompletedMessageCounts();

    Map<String, Long> getDroppedMessageCounts();

    Map<String, Long> getLostMessageCounts();

    Map<String, Long> getFoundMessageCounts();
}
