package com.bradato.sdk.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.event.EventQuery;
import com.bradato.sdk.event.SystemEvent;

/**
 * Keeps the system events of a project.
 */
public interface EventStoreApi extends ExposedApi {

    /**
     * Adds the event to the project's events, which getEvents reads page by page.
     */
    void addEvent(SystemEvent event) throws BradatoException;

    /**
     * Reads the next page of the query's events.
     *
     * @return the query with the page of events set (see {@link EventQuery#setEventList})
     */
    EventQuery getEvents(EventQuery query) throws BradatoException;
}
