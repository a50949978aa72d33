package com.bradato.sdk.client;

import com.bradato.sdk.client.exposedapi.ExposedApi;

import com.bradato.sdk.search.relevancy.RelevancyModel;

import java.util.List;

/**
 * The relevancy models of a project, by name and version.
 */
public interface RelevancyModelApi extends ExposedApi {

    /**
     * These names are what the other methods of this interface take.
     */
    List<String> getRelevancyModelNames();

    /**
     * @return the versions of the model
     */
    List<RelevancyModel> getRelevancyModels(String name);

    /**
     * Makes the version the one queries use.
     */
    void publishRelevancyModel(String name, long version);

    /**
     * @return the version queries use
     */
    long getRelevancyModelPublishVersion(String name);

    /**
     * Removes one version of the model; the name and version are as in publishRelevancyModel.
     */
    void deleteRelevancyModel(String name, long version);
}
