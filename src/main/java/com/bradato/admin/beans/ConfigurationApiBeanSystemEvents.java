package com.bradato.admin.beans;

import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.event.SystemEvent.CorrelationState;
import com.bradato.sdk.event.SystemEvent.Severity;

import java.util.UUID;

/**
 * Class for managing system events.
 */
public class ConfigurationApiBeanSystemEvents {

	private final SystemEventPublisher systemEventPublisher;
	private final String correlationId;
	private final long startTime;
	private final String description;
	
	/**
	 * Constructor
	 */
	public ConfigurationApiBeanSystemEvents(final SystemEventPublisher systemEventPublisher, final String description) {
		this.systemEventPublisher = systemEventPublisher;
		this.description = description;
		// The id is fixed per instance, so every START and END event emitted by this object shares
		// it and can be paired.
		this.correlationId = UUID.randomUUID().toString();
		// Start time is taken once at construction; START events reuse it as their date and END
		// events measure elapsed time from it.
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Emit a fatal end event
	 * @param e the exception that caused the failure, may be null
	 */
	public void emit(Exception e) {
		// Always an END event at fatal severity, whatever state was emitted before.
		final SystemEvent event = create(CorrelationState.END, Severity.SYS_FATAL, System.currentTimeMillis());
		event.addMetadata("elapsed.time", System.currentTimeMillis() - startTime);
		if (null != e) {
			event.addMetadata("exception", e.toString());
		}
		this.systemEventPublisher.publishSystemEvent(event);
	}
	/**
	 * Emit another state if required as the process proceeds
	 * @param state the correlation state; anything other than START emits an end event
	 * @param severity
	 */
	public void emit(CorrelationState state, Severity severity) {
		SystemEvent event = null;
		if (state ==  CorrelationState.START) {
			event = create(CorrelationState.START, severity, this.startTime);
		} else {
			// Any state other than START, including null, is reported as END with elapsed
			// milliseconds since construction.
			event = create(CorrelationState.END, severity, System.currentTimeMillis());
			event.addMetadata("elapsed.time", System.currentTimeMillis() - this.startTime);
		}
		this.systemEventPublisher.publishSystemEvent(event);
	}
	
	private SystemEvent create(final CorrelationState state, final Severity severity, final long date) {
		SystemEvent event = new SystemEvent(severity, "Configuration", description);
		// add correlation ID so start and end can be identified
		event.setCorrelationId(this.correlationId);
		event.setDate(date);
		event.setCorrelationState(state);
		return event;
	}
}
