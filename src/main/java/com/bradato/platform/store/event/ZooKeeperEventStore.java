package com.bradato.platform.store.event;

import com.bradato.platform.store.ZooKeeperStoreUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.event.EventQuery;
import com.bradato.sdk.event.SystemEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The system events of the project, shared by its nodes: each event is a sequential node below
 * <code>stores/events</code> in the project's ZooKeeper path, so events are read in the order they
 * were added.
 */
public class ZooKeeperEventStore implements EventStoreApi {

  static final String PATH = "/stores/events";

  @Override
  public void addEvent(SystemEvent event) throws BradatoException {
    ZooKeeperStoreUtils.append(PATH, "e-", event);
  }

  /**
   * Reads the page of events matching the query (subsystem, and dates from start to end, both
   * included) that follows the events of the pages read so far.
   */
  @Override
  public EventQuery getEvents(EventQuery query) throws BradatoException {
    List<SystemEvent> page = new ArrayList<SystemEvent>();
    // The offset counts matching events only. For example, offset 20 with a max fetch size of 10
    // returns matching events 21 to 30.
    long skip = query.getOffset();
    for (String name : ZooKeeperStoreUtils.children(PATH)) {
      // Stops reading once the page is full. Every child before that point, skipped ones included,
      // is still read from ZooKeeper.
      if (page.size() >= query.getMaxFetchSize()) {
        break;
      }
      SystemEvent event = ZooKeeperStoreUtils.get(PATH + "/" + name);
      // A null event was removed between listing and reading.
      if (event == null || !matches(query, event)) {
        continue;
      }
      if (skip > 0) {
        skip--;
      } else {
        page.add(event);
      }
    }
    query.setEventList(page);
    return query;
  }

  private static boolean matches(EventQuery query, SystemEvent event) {
    // Both bounds are inclusive and compared as milliseconds; a null bound or subsystem does not
    // filter.
    return (query.getSubsystem() == null || query.getSubsystem().equals(event.getSubsystem()))
        && (query.getStart() == null || event.getDate() >= query.getStart().getTime())
        && (query.getEnd() == null || event.getDate() <= query.getEnd().getTime());
  }
}
