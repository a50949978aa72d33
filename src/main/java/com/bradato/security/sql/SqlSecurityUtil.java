package com.bradato.security.sql;

public final class SqlSecurityUtil {

    /** We store the MVF that contains the list of virtual tables, in the zone data  */
    public static final String AISQL_ZONE_NAMESPACE = "aisql";
    /**
     * Zone name under the aisql namespace that holds the multi-valued field listing virtual
     * tables.
     */
    public static final String AISQL_MVF_ZONE_NAME = "virtual_tables";
}
