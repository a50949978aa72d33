package com.bradato.lucene.session;

import com.bradato.util.SerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Message from the service to the engine to setup distributed session information.
 * It carries the local port number, the session id and uri for each port, and the
 * field statistics used for distributed IDF.
 * 
 * This message is read before the actual search executes.
 */
public class SessionSearchRequest implements SessionMessage {

    /**
     * Shared empty arrays let size() return 0 for a default request without allocating.
     */
    private static final String[] DEFAULT_PORTS = new String[0];
    private static final int[] DEFAULT_SESSIONS = new int[0];
    
    private int localPort;
    private String[] ports = DEFAULT_PORTS;
    private int[] sessions = DEFAULT_SESSIONS;
    
    private final SessionFieldStatistics fields = new SessionFieldStatistics();

    /**
     * Constructs a new SessionRequest 
     */
    public SessionSearchRequest() {
    }
    
    /**
     * Constructs a new SessionRequest with the given size.
     */
    public SessionSearchRequest(int size) {
        // This sizes the arrays for setPort. Indexes must be below size.
        this.ports = new String[size];
        this.sessions = new int[size];
    }
        
    /**
     * Gets the size of this request.
     */
    public int size() {
        return ports.length;
    }

    /**
     * Gets the local port number.
     */
    public int getLocalPort() {
        return localPort;
    }
    
    /**
     * Sets the local port number.
     */
    public void setLocalPort(int value) {
        localPort = value;
    }

    /**
     * Gets all of the ports.
     */
    public String[] getPorts() {
        return ports;
    }

    /**
     * Gets all of the session ids.
     */
    public int[] getSessionId() {
        return sessions;
    }

    /**
     * Adds statistics for this session.  Used for distributed idf sessions.
     */
    public void addStatistics(SessionFieldStatistics value) {
        fields.add(value);
    }

    /**
     * Gets the field statistics for this session.
     */
    public SessionFieldStatistics getFieldStatistics() {
        return fields;
    }

    /**
     * Sets the port and associated URI at the given postion.
     * 
     * @param port Index of the port.
     * @param sessionId Session id for the port.
     * @param uri URI of the port.
     */
    public void setPort(int port, int sessionId, String uri) {
        // Ports and sessions are parallel arrays. Index i in one matches index i in the other.
        this.sessions[port] = sessionId;
        this.ports[port] = uri;
    }

    @Override
    public FrameType getFrameId() {
        return FrameType.SESSION_SEARCH_REQUEST;
    }

    @Override
    public void readExternal(DataInput input) throws IOException {
        localPort = input.readInt();
        
        int portCount = input.readInt();
        // A negative count is rejected before any allocation.
        if (portCount < 0) {
            throw new IOException("Invalid port count: " + portCount);
        }
        
        // Grow with the data actually received rather than trusting the declared count.
        List<String> portList = new ArrayList<String>();
        List<Integer> sessionList = new ArrayList<Integer>();
        // On the wire, each port entry is a session id followed by its URI. A short stream fails
        // with an IOException here instead of leaving partly filled arrays.
        for (int i = 0; i < portCount; i++) {
            sessionList.add(input.readInt());
            portList.add(SerializationUtils.readString(input));
        }
        
        this.ports = portList.toArray(new String[portList.size()]);
        this.sessions = new int[sessionList.size()];
        for (int i = 0; i < sessions.length; i++) {
            sessions[i] = sessionList.get(i);
        }
        
        // Field statistics follow the port entries and are read into the existing object.
        this.fields.readExternal(input);
    }

    @Override
    public void writeExternal(DataOutput output) throws IOException {
        output.writeInt(localPort);
        
        output.writeInt(this.ports.length);
        for (int i = 0; i < ports.length; i++) {
            // Writing the session id before the URI matches the order that readExternal expects.
            output.writeInt(sessions[i]);
            SerializationUtils.writeString(output, ports[i]);
        }
        
        this.fields.writeExternal(output);
    }
}
