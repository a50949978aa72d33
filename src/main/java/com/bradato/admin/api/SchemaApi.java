package com.bradato.admin.api;

import com.bradato.sdk.server.util.SchemaUtil;

/**
 * The schemas of the running configuration, as a service of the node.
 */
public interface SchemaApi extends SchemaUtil {
}
