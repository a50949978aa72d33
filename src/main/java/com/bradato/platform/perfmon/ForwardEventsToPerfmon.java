/*
 * Forwards each published system event to the event store service, looking that service up afresh
 * on every call and logging, not rethrowing, any exception raised along the way.
 */
package com.bradato.platform.perfmon;

import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

public class ForwardEventsToPerfmon implements SystemEventPublisher {

    @Override
    public void publishSystemEvent(SystemEvent event) {
        // Lookup failures and add failures share this catch, so no exception reaches the publisher
        // of the event.
        try {
            final EventStoreApi eventStore = ServiceFactory.getService(EventStoreApi.class);
            eventStore.addEvent(event);
        } catch (Exception ex) {
            BradatoLogger.getLogger(ForwardEventsToPerfmon.class).error(PlatformError.UNHANDLED_EXCEPTION, ex, "Exception forwarding event to Perfmon");
        }
    }
}
