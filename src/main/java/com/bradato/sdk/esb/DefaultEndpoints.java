package com.bradato.sdk.esb;

/**
 * The ports a node listens on, as offsets from its base port, and the properties that name them.
 */
public final class DefaultEndpoints {

    /**
     * Never instantiated; the class only holds constants.
     */
    private DefaultEndpoints() {
    }

    /**
     * Offsets from a node's base port.
     */
    public enum Ports {
        /** The base port itself. */
        BASEPORT_OFFSET(0, "baseport.port.offset"),
        /** The web applications (admin UI). */
        WEBAPPS_PORT_OFFSET(0, "webapps.port.offset"),
        /** The HTTP message receiver. */
        RECEIVER_PORT_OFFSET(1, "receiver.port.offset"),
        /** The HTTPS message receiver. */
        SECURE_RECEIVER_PORT_OFFSET(2, "secure.receiver.port.offset"),
        /** The node's control listener, used by the agent and local tools to stop it. */
        ADMIN_PORT_OFFSET(3, "admin.port.offset"),
        /** The profiler agent. */
        PROFILER_OFFSET(4, "profiler.port.offset"),
        /** The performance monitor client's remoting server. */
        PERFMON_REMOTE_CLIENT_OFFSET(5, "perfmon.remote.client.port.offset"),
        /** The performance monitor server's remoting server. */
        PERFMON_REMOTE_SERVER_OFFSET(6, "perfmon.remote.server.port.offset"),
        /** The store's REST interface. */
        STORE_REST_PORT(7, "store.rest.port.offset"),
        /** The RMI registry of the JDBC driver container. */
        JDBC_DRIVER_CONTAINER(8, "jdbc.driver.container.port.offset");

        /**
         * Offsets run from 0 to 8, and the base port and web applications share offset 0, so each
         * node takes nine consecutive ports; nodes on one host need base ports at least 9 apart.
         */
        private final int offset;
        private final String propertyName;

        private Ports(int offset, String propertyName) {
            this.offset = offset;
            this.propertyName = propertyName;
        }

        public int getOffset() {
            return offset;
        }

        /**
         * String form of the offset, e.g. "3" for ADMIN_PORT_OFFSET.
         */
        public String getOffsetAsString() {
            return Integer.toString(offset);
        }

        /**
         * @return the name of the property that holds this offset
         */
        public String getPropertyName() {
            return propertyName;
        }
    }

    /**
     * @return the port of the endpoint for a node with the given base port
     */
    public static int getPort(int baseport, Ports port) {
        // Example: base port 8000 with RECEIVER_PORT_OFFSET gives 8001. There is no range check
        // here; the caller keeps baseport + 8 at or below 65535.
        return baseport + port.getOffset();
    }
}
