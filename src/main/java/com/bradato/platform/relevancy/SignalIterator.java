package com.bradato.platform.relevancy;

import au.com.bytecode.opencsv.CSVReader;

import com.bradato.sdk.search.relevancy.Signal;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.commons.lang.ArrayUtils;

/**
 * implements a read through iterator, passing through the files to return the
 * signals that pass the filter criteria. It implements an in memory priority
 * queue structure to compare through the inputs. It removes duplicates, and
 * returns the most recent instances of signal(s).
 */
public class SignalIterator implements Iterator<Signal>{
  /**
   * Merges the readers, assuming each is already sorted in Signal order; the queue holds at most
   * one pending signal per reader, tagged with that reader's index.
   */
  List<CSVReader> readers;
  PriorityQueue<Map.Entry<Integer, Signal>> pq;
  //watches to make sure we don't accept multiple duplicate signals
  Signal[] buffers;
  String modelName;
  Date startTime;
  Date endTime;
  Signal.SimpleSignalCompare signalCompare;
  
  public SignalIterator(List<CSVReader> readerList, String modelName, Date startTime, Date endTime) {
    this.modelName = modelName;
    this.startTime = startTime;
    this.endTime = endTime;
    this.signalCompare = new Signal.SimpleSignalCompare();
    
    this.readers = readerList;
    // PriorityQueue rejects a zero initial capacity, so an empty reader list gets the default
    // queue.
    if (!readers.isEmpty()) {
      pq = new PriorityQueue<Map.Entry<Integer, Signal>>(readers.size(), new SignalMapComparator());
    } else {
      pq = new PriorityQueue<Map.Entry<Integer, Signal>>();
    }
    buffers = new Signal[readers.size()];
    
    try {
      //we iterate through the readers, pulling the first signals into the 
      //priority queue.
      for (int i = 0; i < readers.size(); i++) {
        addToPriorityQueue(i);
      }
    }
    //we're only passing through this class to be able to extend
    //iterator without having to deal with checked exceptions
    catch (Exception e)  {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public boolean hasNext() {
    return !pq.isEmpty();
  }

  @Override
  public Signal next() {
    try {
      Map.Entry<Integer, Signal> nextSignalEntry = pq.poll();
      Map.Entry<Integer, Signal> comparisonSignalEntry = pq.peek();
      
      if (comparisonSignalEntry == null){
        //no other entry to compare against, so there can be no duplicates
        addToPriorityQueue(nextSignalEntry.getKey());
        return nextSignalEntry.getValue();
      }
      
      //we need to determine if there are any duplicates
      //if there are, verify which one is the most recent and return that one.
      while (comparisonSignalEntry != null && signalCompare.compare(nextSignalEntry.getValue(), comparisonSignalEntry.getValue()) == 0) {
        comparisonSignalEntry = pq.poll();
        if (nextSignalEntry.getValue().getSignalTimestamp() <= comparisonSignalEntry.getValue().getSignalTimestamp()) {
          //the most recent is the one from the comparison signal file
          //store the prior one in the buffer, and keep the next to compare.
          addToPriorityQueue(nextSignalEntry.getKey());
          nextSignalEntry = comparisonSignalEntry;
        }
        else {
          //the one in the next signal file is most recent.
          addToPriorityQueue(comparisonSignalEntry.getKey());
        }
        comparisonSignalEntry = pq.peek();          
      }
      // Refills the winner's reader last, so one signal per reader stays queued.
      addToPriorityQueue(nextSignalEntry.getKey());
      return nextSignalEntry.getValue();
    } catch (Exception e) {
      //we're only passing through this class to be able to extend
      //iterator without having to deal with checked exceptions
      throw new RuntimeException(e);
    }
  }

  class SignalMapComparator implements Comparator<Map.Entry<Integer, Signal>> {

    @Override
    public int compare(Map.Entry<Integer, Signal> o1, Map.Entry<Integer, Signal> o2) {
      return o1.getValue().compareTo(o2.getValue());
    }
    
  }
  /**
   * Adds the next signal to the priority queue, ensuring that any duplicate(s) of that signal
   * from the buffer are returned. In other words, the next signal from a specific file may 
   * have 2 duplicate(s) that are separate. We've buffered one of them, and place that into the
   * priority queue. We need to read the next signal from the file to determine if there are
   * any other duplicate(s).
   * 
   * @param fileIndex
   * @throws IOException
   */
  private void addToPriorityQueue(int fileIndex) throws IOException {
    Signal toAdd = extractSignal(fileIndex);
    if (toAdd != null) {
      pq.add(new AbstractMap.SimpleEntry<Integer, Signal>(fileIndex, toAdd));
    }
  }
  
  private Signal extractSignal(int fileIndex) throws IOException {
    //first, move the signal from the reader into the buffer to place in the priority queue.
    //we hold onto it to ensure that duplicate(s) aren't returned.
    if (buffers[fileIndex] == null) {
      buffers[fileIndex] = signalThroughFilter(readers.get(fileIndex));      
    }
    // When the lookahead comes back empty, the reader is exhausted and nothing is queued for it.
    if (buffers[fileIndex] == null) {
      return null;
    }
    Signal nextSignal = signalThroughFilter(readers.get(fileIndex));
    //check to see if there is a duplicate
    while (nextSignal != null && signalCompare.compare(buffers[fileIndex], nextSignal) == 0) {
      if (buffers[fileIndex].getSignalTimestamp() <= nextSignal.getSignalTimestamp()) {
        //place the most recent
        buffers[fileIndex] = nextSignal;
      }
      nextSignal = signalThroughFilter(readers.get(fileIndex));
    }
    //the signal to add to the priority queue
    Signal extractedSignal = buffers[fileIndex];
    buffers[fileIndex] = nextSignal;
    
    return extractedSignal;
  }
  
  private Signal signalThroughFilter(CSVReader reader) throws IOException {
    String[] signalFields = reader.readNext();
    if (signalFields == null) {
      return null;
    }
    Signal signal = SignalLog.decode(signalFields);
    // Skips records that fail the filter; a null from decode also counts as failing.
    while (!passesFilter(signal)) {
      signalFields = reader.readNext();
      if (signalFields == null) {
        return null;
      }
      signal = SignalLog.decode(signalFields);
    }
    return signal;
  }
  private boolean passesFilter(Signal signal) {
    if (signal == null) {
      return false;
    }
    
    // A null model name or time bound turns that test off; both time bounds are inclusive and
    // apply to the query timestamp, not the signal timestamp.
    return ((modelName == null || ArrayUtils.contains(signal.getRelevancyModelNames(), modelName))  &&
            (startTime == null || signal.getQueryTimestamp() >= startTime.getTime()) && 
            (endTime == null || signal.getQueryTimestamp() <= endTime.getTime()));
  }
}
