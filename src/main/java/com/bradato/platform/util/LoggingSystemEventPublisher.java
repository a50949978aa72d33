/*
 * Writes each system event to a logger named after this class, choosing info, warn or error from
 * the event's severity. Warning and fatal entries carry a fixed error code with category
 * "SystemEvent" and code 1.
 */
package com.bradato.platform.util;

import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.util.BradatoLogger;

/**
 * {@link SystemEventPublisher} which sends events to the local logging system.
 *
 */
public class LoggingSystemEventPublisher implements SystemEventPublisher {

	public static final String LOG_NAME = LoggingSystemEventPublisher.class.getName();
	private static final BradatoLogger log = BradatoLogger.getLogger(LOG_NAME);

    private static final class SystemEventErrorCode extends ErrorCode {
        
		private static final long serialVersionUID = -6472199357747306202L;

		protected SystemEventErrorCode(String category, long code) {
            super(category, code);
        }

        private static SystemEventErrorCode SYSTEM_EVENT     = new SystemEventErrorCode("SystemEvent", 1);
    }
    
	/* (non-Javadoc)
	 * @see com.bradato.platform.util.SystemEventPublisher#publishSystemEvent(com.bradato.sdk.event.SystemEvent)
	 */
	@Override
	public void publishSystemEvent(SystemEvent event) {
		// Each known severity maps to one log level. An event with any other severity makes
		// publishing fail with UnsupportedOperationException instead of being dropped silently.
		switch (event.getSeverity()) {
        case SYS_INFO:
            // The "%s" format renders the whole event through its toString.
            log.info("%s", event);
            break;            
        case SYS_WARN:
            log.warn(SystemEventErrorCode.SYSTEM_EVENT, "%s", event);
            break;            
        case SYS_FATAL:
            log.error(SystemEventErrorCode.SYSTEM_EVENT, "%s", event);
            break;
        default:
            throw new UnsupportedOperationException("unknown level: " + event);
    }
	}
}
