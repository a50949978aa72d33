/*
 * Routes Lucene's InfoStream diagnostics to the logger at trace level, tagged with engine, zone
 * and role. isEnabled reports whether trace logging is on, for every component, and message checks
 * the same flag again before logging. close only writes a debug line.
 */
package com.bradato.lucene.index;

import com.bradato.util.BradatoLogger;

import org.apache.lucene.util.InfoStream;

/**
 * Info stream for BradatoBus
 *
 */
public final class BradatoInfoStream extends InfoStream {
  
  protected final BradatoLogger log = BradatoLogger.getLogger(Indexer.class);

  private final String engine;
  private final String zone;
  private final IndexRole role;

  public BradatoInfoStream(String engine, String zone, IndexRole role) {
    this.engine = engine;
    this.zone = zone;
    this.role = role;
  }
  
  @Override
  public void message(String component, String message){
    // only bother with the message if trace logging is enabled
    if ( log.isTraceEnabled() ) {
      // Output looks like "[engine.zone.role] component: message", using the role's getName().
      log.trace("[%s.%s.%s] %s: %s", engine, zone, role.getName(), component, message);
    }
  }

  @Override
  public boolean isEnabled(String component){
    // The answer is the same for every component, so Lucene skips building messages whenever trace
    // is off.
    return log.isTraceEnabled();
  }

  @Override
  public void close(){
    log.debug("Closing Info Stream");
  }

}
