/*
 * Carries a session id, a searcher id and per-field term statistics, and transfers them over
 * DataInput/DataOutput in that order: session id, searcher id, then the statistics.
 */
package com.bradato.lucene.session;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;

public class SessionEngineResponse {
    private int sessionId;
    private int searcherId;
    /**
     * Never null: it starts empty, and setFieldStatistics replaces null with an empty instance.
     */
    private SessionFieldStatistics fields = new SessionFieldStatistics();

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(final int value) {
        this.sessionId = value;
    }

    public int getSearcherId() {
        return searcherId;
    }

    public void setSearcherId(final int value) {
        this.searcherId = value;
    }

    public SessionFieldStatistics getFieldStatistics() {
        return fields;
    }

    public void setFieldStatistics(SessionFieldStatistics value) {
        this.fields = value != null ? value : new SessionFieldStatistics();
    }

    public void addTerm(CollectionStatistics field, TermStatistics term) {
        this.fields.addTerm(field, term);
    }

    /**
     * Reads the header, then calls readExternalContinue until it returns true.
     */
    public void readExternal(DataInput in) throws IOException {
        this.readExternalHeader(in);
        while (!this.readExternalContinue(in)) {
        }
    }

    /**
     * Split from the continuation so callers can read the header and then read the statistics in
     * steps.
     */
    public void readExternalHeader(DataInput in) throws IOException {
        this.sessionId = in.readInt();
        this.searcherId = in.readInt();
        this.fields.readExternalHeader(in);
    }

    public boolean readExternalContinue(DataInput in) throws IOException {
        return this.fields.readExternalContinue(in);
    }

    public void writeExternal(DataOutput out) throws IOException {
        // Write order mirrors readExternalHeader followed by the statistics body.
        out.writeInt(sessionId);
        out.writeInt(searcherId);
        fields.writeExternal(out);
    }

}
