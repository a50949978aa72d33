package com.bradato.sdk.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A query for system events, read page by page: the event store answers with the same query
 * holding the next page of events and the position to go on from, and marks it done after the last
 * page.
 */
public class EventQuery implements Serializable {

    private static final long serialVersionUID = 2937087566713452493L;

    /** Only events of this subsystem; null for all. */
    private String subsystem;
    private Date start;
    private Date end;
    /** The most events one page holds. */
    private int maxFetchSize = 100;
    private boolean getAlreadyAcknowledged = false;
    /** How many events the pages so far held. */
    private long offset = 0;
    private boolean done = false;
    private ArrayList<SystemEvent> eventList = new ArrayList<SystemEvent>();

    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public int getMaxFetchSize() {
        return maxFetchSize;
    }

    public void setMaxFetchSize(int maxFetchSize) {
        this.maxFetchSize = maxFetchSize;
    }

    /**
     * @return whether events already acknowledged are read too
     */
    public boolean isGetAlreadyAcknowledged() {
        return getAlreadyAcknowledged;
    }

    public void setGetAlreadyAcknowledged(boolean getAlreadyAcknowledged) {
        this.getAlreadyAcknowledged = getAlreadyAcknowledged;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * @return the events of the current page
     */
    public List<SystemEvent> getEventList() {
        return eventList;
    }

    /**
     * Sets the page of events just read: moves the offset past them, and marks the query done when
     * the page is not full.
     */
    public void setEventList(List<SystemEvent> events) {
        // The events are copied, so later changes to the given list don't reach the query; a null
        // list throws.
        this.eventList = new ArrayList<SystemEvent>(events);
        this.offset += events.size();
        // E.g. with maxFetchSize 100, a page of 37 ends the query but a page of 100 does not, so a
        // last full page needs one more, empty read to end it.
        this.done = events.size() < maxFetchSize;
    }
}
