package com.bradato.app.config;

/**
 * Marks components that route messages to workflows by key: a component of such a class may be
 * given a "routingMap" property (key to workflow name) and a "routingMapElse" default, which are
 * turned into its workflow map.
 */
public interface RoutingComponent {
}
