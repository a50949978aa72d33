package com.bradato.connector.runtime;

import java.util.List;

/**
 * A scanner that reports information about its run beyond the documents it sent.
 */
public interface ExtraRunInfoPublisher {

    /**
     * @return lines of information about the current or last run
     */
    List<String> getExtraRunInfo();
}
