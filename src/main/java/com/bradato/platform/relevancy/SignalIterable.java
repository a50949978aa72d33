/*
 * Wraps a set of CSV signal readers with an optional model-name and query-time filter. Each
 * iterator() call builds a new SignalIterator on the same reader objects, so a new iteration
 * continues from where the readers stand rather than restarting.
 */
package com.bradato.platform.relevancy;

import au.com.bytecode.opencsv.CSVReader;

import com.bradato.sdk.client.audit.CloseableIterable;
import com.bradato.sdk.search.relevancy.Signal;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Iterable implementation for the signal iterator. The signals are streamed
 * from the readers, so there is no caching.
 */
public class SignalIterable implements CloseableIterable<Signal> {
  List<CSVReader> readers;
  String modelName;
  Date startTime;
  Date endTime;
  public SignalIterable(List<CSVReader> readers, String modelName, Date startTime, Date endTime) {
    this.readers = readers;
    this.modelName = modelName;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public Iterator<Signal> iterator() {    
    return new SignalIterator(readers, modelName, startTime, endTime);
  }
  
 /**
  * Closes every reader, including any that an iterator has not yet drained.
  */
 @Override
  public void close() throws IOException {
   for (CSVReader reader: readers) {
     reader.close();
   }
  }

}
