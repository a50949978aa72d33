/*
 * Works out where a message for a workflow or component on another node should be sent over HTTP.
 * pickUri finds the target's http or https input URI whose path equals the receiver or component
 * name. getFinalURI then moves that URI onto the destination node: it keeps the port's offset from
 * the node's base port and puts in the destination host.
 */
package com.bradato.platform.transport;

import com.bradato.app.config.Component;
import com.bradato.app.config.ConfigurationObject;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.util.BradatoLogger;

import java.net.URI;
import java.util.List;

public class DefaultPortSelector implements NodeTransportPortSelector {
    private final BradatoLogger log = BradatoLogger.getLogger(DefaultPortSelector.class);

    @Override
    public URI pickUri(ConfigurationObject target, String receiverName, String componentName, URI uri, boolean synchronous) {
        URI matchingUri = null;
        // Every input URI is checked, so when several match the last one wins, and null means none
        // matched.
        for (String inputUri: getInputUris(target)) {
            URI portUri = URI.create(inputUri);
            if ((portUri.getScheme().equalsIgnoreCase("http") || portUri.getScheme().equalsIgnoreCase("https")) &&
                    (portUri.getPath().equals(receiverName) || portUri.getPath().equals(componentName))) {
                matchingUri = portUri;
            }
        }
        return matchingUri;
    }

    @Override
    public String getFinalURI(URI matchingUri, Node currentNode, Node destNode, String cgi) {
        // Example of the fallback guess: a current base port of 8000 and a URI port of 8005 give
        // an offset of 5, so a destination base port of 9000 yields port 9005.
        int offset = 0;
        if ("http".equalsIgnoreCase(matchingUri.getScheme())) {
            offset = DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET.getOffset();
        } else if ("https".equalsIgnoreCase(matchingUri.getScheme())) {
            offset = DefaultEndpoints.Ports.SECURE_RECEIVER_PORT_OFFSET.getOffset();
        } else {
            // we don't actually know anything about the source node's transport, so just guess and give a warning
            offset = matchingUri.getPort() - currentNode.getBasePort();
            log.warn(
                    TransportError.DANGEROUS_ENDPOINT_CONFIGURATION,
                    "Had to guess port offset for uri %s because transport %s is unknown to the node transport; guess was %d",
                    matchingUri,
                    matchingUri.getScheme(),
                    offset);
        }

        // now that we have the correct offset for the protocol, add it to the destination node's base port
        int port = destNode.getBasePort() + offset;
        String host = destNode.getHost();
        // A destination on the same host is reached over the loopback address.
        if (destNode.getHost().equals(currentNode.getHost())) {
            host = "127.0.0.1";
        }

        // cgi is appended unchanged right after the path, so any separator it needs must already
        // be part of it.
        String path = String.format("%s://%s:%d%s%s",
                matchingUri.getScheme(),
                host,
                port,
                matchingUri.getPath(),
                cgi);
        return path;
    }

    /**
     * Throws for any target that is neither a Workflow nor a Component, and that exception also
     * ends pickUri.
     */
    public static List<String> getInputUris(ConfigurationObject target) {
        if (target instanceof Workflow) {
            return ((Workflow) target).getInputUris();
        } else if (target instanceof Component) {
            return ((Component) target).getInputUris();
        } else {
            throw new BradatoRuntimeException(PlatformError.CODE_ERROR, "ConfigurationObject type %s is not a Workflow or Component", target.getClass().getName());
        }
    }

}
