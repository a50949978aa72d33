package com.bradato.sdk.esb;

import java.io.Serializable;

/**
 * Limit on the messages of a message domain that may be in flight at a time.
 */
public class MaxMessagesInFlight implements Serializable {

    private static final long serialVersionUID = 7424962312788463551L;

    /** Messages in flight per component; -1 for no limit. */
    private int perComponent = -1;

    public int getPerComponent() {
        return perComponent;
    }

    /**
     * No check on the value; -1 lifts the limit.
     */
    public void setPerComponent(int perComponent) {
        this.perComponent = perComponent;
    }

    @Override
    public String toString() {
        // Prints e.g. "perComponent=-1" when there is no limit.
        return "perComponent=" + perComponent;
    }
}
