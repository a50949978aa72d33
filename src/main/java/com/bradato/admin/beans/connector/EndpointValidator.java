/*
 * Rejects a connector whose feeder properties point at default-transport URIs whose queues are not
 * present on this node. Three named URI properties are checked, every failing one is collected,
 * and a single error lists them all. Definitions without feeder properties pass.
 */
package com.bradato.admin.beans.connector;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.AbstractPropertyFactory;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.MessageUtils;
import com.bradato.util.ModelStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Validates local endpoint connections when the relevant services are present.
 * If the connector references services that will be available on the same node
 * then the connector must run on the same node as the services.
 */
public class EndpointValidator implements ConnectorValidator {
    
    /**
     * These are the only feeder properties that are inspected; any other URI property is ignored.
     */
    private static final String[] PROPERTY_NAME = new String[]{"contentStoreUri","messageResultUri","ingestUri"};
    /**
     * @see com.bradato.admin.beans.connector.ConnectorValidator#validate(com.bradato.admin.api.model.ConnectorDefinition, boolean)
     */
    @Override
    public void validate(ConnectorDefinition connector, boolean isNew) throws BradatoException {
        BaseTypesMap<String, Object> feederProperties = AbstractPropertyFactory.convertProperties(connector.getFeederProperties());
        // When the feeder properties convert to null there is nothing to check, and the connector
        // passes.
        if (feederProperties != null) {
            List<String> missing = new ArrayList<>();
            for (String prop : PROPERTY_NAME) {
                if (isLocalUriMissing(feederProperties, prop)) {
                    missing.add(prop);
                }
            }
            // All offending names are joined with ", ", so for example a missing ingestUri queue
            // together with a missing messageResultUri queue yields one error naming both.
            if (missing.size() > 0) {
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Connector %s references local services that are not present: %s", 
                        connector.getName(), ModelStringUtils.join(missing, ", "));
            }
        }
    }

    private boolean isLocalUriMissing(BaseTypesMap<String, Object> props, String propertyName) {
        Object o = props.get(propertyName);
        // A value that is absent, not a String, or blank never counts as missing.
        if (o == null) {
            return false;
        }
        if (!(o instanceof String)) {
            return false;
        }
        String uri = (String) o;
        if (StringUtils.isBlank(uri)) {
            return false;
        }
        // Only URIs on the default transport are checked, and one of these fails only when its
        // queue is absent.
        if (!MessageUtils.usesDefaultTransport(uri)) {
            return false;
        }
        return !MessageUtils.isDefaultTransportQueuePresent(uri);
    }
}
