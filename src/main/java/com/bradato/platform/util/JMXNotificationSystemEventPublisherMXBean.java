package com.bradato.platform.util;

import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.client.exposedapi.jmx.JmxManageable;
import com.bradato.sdk.client.exposedapi.jmx.JmxReadable;

/**
 * JMX bean interface for {@link JMXNotificationSystemEventPublisher}.
 *
 */
@JmxManageable
public interface JMXNotificationSystemEventPublisherMXBean extends ExposedApi {
	/**
	 * Get the count of events which have been emitted through the publisher.
	 * @return event count
	 */
	@JmxReadable
	public long getEventCount();
}
