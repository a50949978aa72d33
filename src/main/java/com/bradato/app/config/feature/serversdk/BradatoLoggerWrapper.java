/*
 * Implements the SDK's AieLogger interface by delegating each call to a BradatoLogger obtained for
 * the stage's class, passing messages, parameters, error codes and throwables through unchanged.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.server.util.AieLogger;
import com.bradato.util.BradatoLogger;

public class BradatoLoggerWrapper implements AieLogger{

	private final BradatoLogger log;

	/**
	 * The logger is looked up by the runtime class of stage, and setLoggedObject records the stage
	 * instance itself. stage must be non-null, since getClass is called on it.
	 */
	public BradatoLoggerWrapper(Object stage){
		log = BradatoLogger.getLogger(stage.getClass());
		log.setLoggedObject(stage);
	}

	@Override public void trace(String msg, Object... params) {
		log.trace(msg, params);
	}

	@Override public void debug(String msg, Object... params) {
		log.debug(msg, params);
	}

	@Override public void debug(Throwable t, String msg, Object... params) {
		log.debug(t, msg, params);
	}

	@Override public void info(String msg, Object... params) {
		log.info(msg, params);
	}

	@Override public void warn(ErrorCode logMessageType, Throwable t, String msg, Object... params) {
		log.warn(logMessageType, t, msg, params);
	}

	@Override public void warn(ErrorCode logMessageType, String msg, Object... params) {
		log.warn(logMessageType, msg, params);
	}

	@Override public void error(ErrorCode logMessageType, String msg, Object... params) {
		log.error(logMessageType, msg, params);
	}

	@Override public void error(ErrorCode logMessageType, Throwable t, String msg, Object... params) {
		log.error(logMessageType, t, msg, params);
	}

	/**
	 * These level checks let callers skip building costly arguments; only trace, info and debug
	 * have such checks here.
	 */
	@Override
	public boolean isTraceEnabled() {
	  return log.isTraceEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
	  return log.isInfoEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
	  return log.isDebugEnabled();
	}

}
