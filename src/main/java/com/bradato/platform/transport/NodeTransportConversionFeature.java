package com.bradato.platform.transport;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.InputEnabledConfigurationObject;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.feature.DependentModifier;
import com.bradato.app.config.feature.FeatureUtils;
import com.bradato.app.config.feature.postprocessor.AddDefaultEndpoints;
import com.bradato.app.config.feature.postprocessor.HandleMultinodeDispatch;
import com.bradato.app.config.feature.postprocessor.ProcessWorkflows;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.base.PropertyType;
import com.bradato.configuration.features.core.FeaturePostProcessor;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.util.BradatoLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Dependencies make it run after default endpoints, workflow processing and multinode dispatch
 * handling.
 */
public class NodeTransportConversionFeature implements NodeTransportUriConverter, ConfigurationModifier<FeaturePostProcessor>, DependentModifier<FeaturePostProcessor> {

    public static final String CONVERTER_CLASS = "converterClass";

    private static final BradatoLogger log = BradatoLogger.getLogger(NodeTransportConversionFeature.class);
    /**
     * Starts with this instance; each modify call appends the metadata converters again.
     */
    private final List<NodeTransportUriConverter> converters = new ArrayList<>();

    /**
     * Set by modify and read by addInputs, so addInputs gives useful output only after modify has
     * run.
     */
    private String rmtProtocol;
    private int rmtPort;

    public NodeTransportConversionFeature() {
        converters.add(this);
    }

    @Override
    public void modify(FeaturePostProcessor fpp, final Configuration cfg, Node currentNode) throws BradatoException {

        if (cfg.getSecurityInfo().isUseSSL()) {
            rmtProtocol = "https";
            // The port is the node's base port plus the receiver offset, e.g. base 8000 plus the
            // secure offset when SSL is on.
            rmtPort = currentNode.getBasePort() + DefaultEndpoints.Ports.SECURE_RECEIVER_PORT_OFFSET.getOffset();
        } else {
            rmtProtocol = "http";
            rmtPort = currentNode.getBasePort() + DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET.getOffset();
        }

        // add any additional converters
        if (fpp.isSetMetadata()) {
            for (PropertyType ptype : fpp.getMetadata()) {
                if (CONVERTER_CLASS.equals(ptype.getName())) {
                    try {
                        // The metadata value is a class name instantiated reflectively; a wrong
                        // type or a failed creation becomes a TransportException.
                        converters.add((NodeTransportUriConverter) ReflectionUtils.newInstance(ptype.getValue()));
                    } catch (ClassCastException | BradatoException e) {
                        throw new TransportException(PlatformError.UNHANDLED_EXCEPTION, e,
                                "Could not create instance of converter class %s", ptype.getValue());
                    }
                }
            }
        }

        // convert all workflows / templates with node type transports
        for (final Workflow wf : cfg.getWorkflows()) {

            // An IllegalArgumentException, such as from URI.create or an unhandled URI shape, is
            // reported as an invalid workflow name; template conversion below is not wrapped this
            // way.
            try {
                // converts all endpoints for this Workflow
                convertEndpoints(fpp, cfg, currentNode, wf);

            } catch (IllegalArgumentException ae) {
                throw new BradatoException(ConfigurationError.INVALID_COMPONENT_NAME, ae, "Workflow %s has an invalid name",
                        wf.getName());
            }

            for (ConfigurationReference ref : wf.getReferences()) {
                // A template referenced by several workflows is visited each time, but after the
                // first pass its node inputs are gone, so later passes change nothing.
                final Component cc = cfg.getTemplate(ref.getName());

                // converts all endpoints for this Component
                convertEndpoints(fpp, cfg, currentNode, cc);
            }
        }

    }

    private void convertEndpoints(
            FeaturePostProcessor fpp,
            final Configuration cfg,
            Node currentNode,
            final Workflow wf) throws TransportException {
        
        convertEndpoints(fpp, cfg, currentNode, wf, wf.getInputUris());
        
    }
    
    private void convertEndpoints(
            FeaturePostProcessor fpp,
            final Configuration cfg,
            Node currentNode,
            final Component cc) throws TransportException {
        
        convertEndpoints(fpp, cfg, currentNode, cc, cc.getInputUris());
        
    }
    
    private void convertEndpoints(
            FeaturePostProcessor fpp,
            final Configuration cfg,
            Node currentNode,
            final InputEnabledConfigurationObject target,
            final List<String> uris) throws TransportException {
        
        // first gather node uris to be removed and added
        final ArrayList<String> toRemove = new ArrayList<>();
        final ArrayList<String> toAdd = new ArrayList<>();

        // Changes are deferred until after the scan, so the list being iterated is not modified
        // during iteration.
        for (final String uri : uris) {

            if (uri.startsWith("node://")) {
                // a node uri, to be replaced by the converted ones
                toRemove.add(uri);

                // The target is passed as context, so the parse uses it directly instead of
                // looking it up, and workflowName stays null.
                NodeTransport.ParsedNodeUri parsedUri = NodeTransport.getRealComponentAndReceiver(cfg,  target, URI.create(uri));

                // invoke all the converters
                for (NodeTransportUriConverter converter : converters) {
                    converter.addInputs(currentNode, uri, parsedUri, toAdd);
                }

            }
        }

        // add or remove the uri's found above
        for (String add : toAdd) {
            // An addition already present in the input list is skipped.
            boolean alreadyThere = false;
            for (String uri : uris) {
                if (uri.equals(add)) {
                    alreadyThere = true;
                }
            }

            if (!alreadyThere && target.addInputUri(add)) {
                log.debug("added uri %s", add);
            }

        }

        // Originals are removed only after all replacements were added.
        for (String uri : toRemove) {
            if (target.removeInput(uri)) {
                log.debug("removed uri %s", uri);
            }
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addInputs(Node currentNode, String uri, NodeTransport.ParsedNodeUri parsedUri, ArrayList<String> urisToAdd) {
        String wfname = parsedUri.workflowName;
        // Fills the workflow name when the workflow itself was the context target, since the parse
        // left workflowName null.
        if (wfname == null && parsedUri.target instanceof Workflow) {
            wfname = ((Workflow) parsedUri.target).getName();
        }

        
        // add an additional http endpoint for calls from other nodes
        urisToAdd.add(String.format("%s://%s:%d/%s", rmtProtocol, currentNode.getHost(), rmtPort, parsedUri.receiverName));

        // local queue endpoint
        urisToAdd.add(MuleDynamicModifier.queueURI(wfname, parsedUri.receiverName));
    }

    @Override
    public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
        // These modifiers are listed as dependencies so that they are applied before this one.
        return FeatureUtils.getDependencyList(
                AddDefaultEndpoints.class,
                ProcessWorkflows.class,
                HandleMultinodeDispatch.class);
    }

    @Override
    public void setRealizedDependencies(FeaturePostProcessor model, List<ConfigurationModifier<?>> realizedDeps) {
        // ignored.
    }

    @Override
    public boolean isSingleton() {
        // A single instance serves all configurations.
        return true;
    }

}
