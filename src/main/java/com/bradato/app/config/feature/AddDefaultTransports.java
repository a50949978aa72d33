/*
 * Makes sure the configuration has a definition for each transport class in a configurable list.
 * The default list holds six classes. modify creates an empty definition for each class that has
 * none, then gives each definition a defaultQueueSize property from the configuration's default
 * message queue size, unless it already has one.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.TransportDefinition;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.bus.transport.Transport;
import com.bradato.platform.transport.AVMTransport;
import com.bradato.platform.transport.HttpTransport;
import com.bradato.platform.transport.HttpsTransport;
import com.bradato.platform.transport.MemoryCappedTransport;
import com.bradato.platform.transport.NodeTransport;
import com.bradato.platform.transport.loadbalance.LoadBalancingTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.IntegerProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds various transports that will be used if they have no replacement. 
 *
 */
public class AddDefaultTransports extends NonModeledConfigurationModifier {
    
    /**
     * Filled by the constructor; setTransports replaces the whole list.
     */
    private List<Class<? extends Transport<?,?>>> transports = new ArrayList<Class<? extends Transport<?,?>>>();
    
    public AddDefaultTransports() {
        transports.add(AVMTransport.class);
        transports.add(HttpTransport.class);
        transports.add(HttpsTransport.class);
        transports.add(NodeTransport.class);
        transports.add(LoadBalancingTransport.class);
        transports.add(MemoryCappedTransport.class);
    }

    public void modify(Configuration cfg, Node currentNode) throws BradatoException {
        for (Class<? extends Transport<?,?>> clazz : transports) {
            // Definitions are keyed by transport class, so one supplied earlier by the
            // configuration is kept and only extended.
            TransportDefinition tdef = cfg.getTransportClasses().get(clazz);
            if (tdef == null) {
                tdef = new TransportDefinition(clazz, new ArrayList<AbstractProperty<?>>());
                cfg.addTransportClass(tdef);
            }
            // A defaultQueueSize that is already set is left untouched; the configuration default
            // applies only when the property is absent.
            AbstractProperty<?> defaultQueueSize = null;
            for (AbstractProperty<?> prop : tdef.getProperties()) {
                if (prop.getName().equals("defaultQueueSize")) {
                    defaultQueueSize = prop;
                }
            }
            if (defaultQueueSize == null) {
                tdef.getProperties().add(new IntegerProperty("defaultQueueSize", cfg.getDefaultMessageQueueSize()));
            }
        }
    }

    /**
     * @return the transports
     */
    public List<Class<? extends Transport<?, ?>>> getTransports() {
        // Returns the live list, so changes made through it affect later modify calls.
        return transports;
    }

    /**
     * @param transports the transports to set
     */
    public void setTransports(List<Class<? extends Transport<?, ?>>> transports) {
        this.transports = transports;
    }

}
