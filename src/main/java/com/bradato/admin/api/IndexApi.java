package com.bradato.admin.api;

import com.bradato.sdk.client.exposedapi.ExposedApi;

import com.bradato.sdk.BradatoException;

import java.util.List;

/**
 * Administration of the indexes of a project.
 */
public interface IndexApi extends ExposedApi {

    /** @return the names of the indexes */
    List<String> getIndexNames();

    /** @return the status of an index: its engines, partitions, zones and files */
    IndexStatus getIndexStatus(String indexName);

    /** @return the files of an index */
    IndexFileStatus[] listIndexFiles(String indexName);

    /** Merges the segments of an index. */
    void optimize(String indexName) throws BradatoException;

    /** Rewrites an index in the current format; with doWait, returns when that is done. */
    void upgrade(String indexName, boolean doWait) throws BradatoException;

    /** Makes what was fed to an index searchable. */
    void commit(String indexName) throws BradatoException;

    /** Releases the write lock of a partition of an index. */
    void unlock(String indexName, int partId) throws BradatoException;

    /** Deletes every document of the given zones of an index (all zones if none is named). */
    void deleteAll(String indexName, String... zoneNames) throws BradatoException;
}
