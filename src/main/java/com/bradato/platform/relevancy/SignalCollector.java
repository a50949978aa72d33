/*
 * Declares a sink that takes signals one by one and can be flushed.
 */
package com.bradato.platform.relevancy;

import com.bradato.sdk.search.relevancy.Signal;

import java.io.IOException;

public interface SignalCollector {

  void addSignal(Signal signal) throws IOException;

  void flush() throws IOException;
}
