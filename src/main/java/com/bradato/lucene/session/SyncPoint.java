package com.bradato.lucene.session;

/**
 * State for handling of sync markers on several I/O ports.
 */
final class SyncPoint
  {
    /**
     * Per-port count of sync markers received; the local port is set directly by start.
     */
    private final int ports[];
    private final int local;
    private int id = 0;
    private int count = 0;
    private boolean closed = false;
    /**
     * Create a sync point, marker position/id assignment will begin at 1.
     * @param local Local port of this sync point.
     * @param count Number of ports.
     */
    public SyncPoint(final int local, final int count) 
      { this.local = local; this.ports = new int[count]; }
    /**
     * Generate the next marker id and resume normal processing.
     * @return marker id.
     */
    public int start()
      { id++; ports[local]  = id; count = 0;
        // Count the ports that have already reached the new marker.
        for(int i=0; i < ports.length; i++)
          {  if (ports[i] >= id) count++; }
        return id; }
    /**
     * Received a sync marker on the port with the given id. Increment the reached count on the marker
     * position assuming it advances monotonically.
     *
     * @param port id.
     */
    public void receive(final int port)
      { int syncPoint = ports[port] + 1; ports[port] = syncPoint;
        // Only reaching exactly the current id counts, so a port that runs further ahead is not
        // counted twice.
        if (syncPoint == id)
          { count++; } }
    /**
     * Port has disconnected. Marks this sync point closed if the port had not yet reached the
     * current sync marker at the time of disconnect.
     *
     * @param port disconnected port id.
     */
    public void disconnect(final int port)
      { 
        // A port that already reached the current marker before leaving does not fail the sync.
        if (ports[port] < id) 
          { closed = true; }
      }
    /**
     * Determine if sync marker reached on all ports. Requires {@link #receive} and {@link #disconnect}
     * to have been called as appropriate on all ports.
     * @throws ChannelException If a port disconnected before reaching the current position.
     * @return true if sync marker consistent on all inputs, false if not complete yet.
     */
    public boolean finish() throws ChannelException { if (closed) throw new ChannelClosedException(); return count == ports.length; }
  }
