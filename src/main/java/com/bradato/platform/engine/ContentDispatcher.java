/*
 * Forwards index messages from an ingest workflow to a set of engines through a ContentRouter, and
 * returns each message in a one-item MessageList. The router has to be set before setEngines,
 * setClient and startComponent are called. startComponent starts the router, and when an index
 * feature is set it also registers the router on a Curator PathChildrenCache and resolves a commit
 * data node. For each commit or optimize message, handleIndexMessage writes a notification string
 * to that node after routing.
 */
package com.bradato.platform.engine;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.DefaultInstances;
import com.bradato.app.config.ThreadSafe;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.MessageContext;
import com.bradato.platform.engine.content.ContentRouter;
import com.bradato.platform.engine.content.ContentRouterContext;
import com.bradato.platform.messages.NullMessage;
import com.bradato.platform.transformer.ingest.IngestWorkflowComponent;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.Optimize;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A workflow component that routes commands/documents to a configurable set of engines.
 * 
 */
@ComponentDescription(groups="ENGINE",
description="Routes documents and messages to a configured set of engines")
@DefaultInstances(DefaultInstances.Type.INGEST)
@ThreadSafe
public class ContentDispatcher extends IngestWorkflowComponent  {

    /**
     * Does the actual routing and receives the cache events once startComponent registers it.
     */
    private ContentRouter router;
    /**
     * Feature name used to look up the commit node and the cache; when null, no cache is started
     * and no commit notification is sent.
     */
    private String indexFeature = null;
    private PathChildrenCache listener = null;
    /**
     * Set only by startComponent when indexFeature is non-null; handleIndexMessage writes to it.
     */
    private EngineDef.DataNode commitNotification = null;
    private SystemEventPublisher events;

    /** Property setters */
    public void setEngines(BradatoEngine[] value) { if (router != null) router.setEngines(value); }
    public void setClient(EngineClient value) { if (router != null) router.setClient(value); }

    public String getIndexFeature() { return indexFeature; }
    public void setIndexFeature(String value) { indexFeature = value; }

    @Autowired
    public void setSystemEventPublisher(SystemEventPublisher value)
    {
        events = value;
    }

    /**
     * The router used to manage the connections to the engines.
     */
    public ContentRouter getContentRouter() { return router; }
    public void setContentRouter(ContentRouter value) { router = value; }

    /** 
     * Initialize the router and its engines.
     * @throws BradatoException If an error occurs.
     */
    @Override
	public void startComponent() throws BradatoException {
        // The superclass is started before the router.
        super.startComponent();
        router.start(getComponentName());
        if (indexFeature != null) {
            commitNotification = EngineDef.getAttribute(indexFeature, EngineDef.Attribute.commit);
            listener = EngineDef.indexerListener(indexFeature);
            // The router is added as a listener before the cache is started.
            listener.getListenable().addListener(router);
            EngineDef.start(listener);
        }

    }


    @Override
	public void stopComponent() throws BradatoException {
        Closeables.close(listener);
        // Cleared so that a later start builds a new cache.
        listener = null;
        super.stopComponent();
    }

    /**
     * Determine if the message is a commit or an optimize.
     */
    private boolean isCommitMessage(IndexMessage message) {
        if (message instanceof Commit) return true;
        if (message instanceof Optimize) return true;
        return false;
    }

    @Override
    protected MessageList handleWorkflowMessage(MessageContext context, IndexMessage msg) throws BradatoException {
        return handleIndexMessage(msg);
    }

    /**
     * Routes all {@link IndexMessage}s even {@link DocumentList}s.
     * @param msg {@link IndexMessage} to route
     */
    public MessageList handleIndexMessage(IndexMessage msg) throws BradatoException {
        // A fresh router context is made for each message and carries this component's qualified
        // name.
        final ContentRouterContext routerContext = new ContentRouterContext(getQualifiedComponentName(), msg);
        final MessageList ml = new MessageList(msg.getClientId());
        // The event is only published when a publisher has been injected; its IndexFeature
        // metadata may be null.
        if(events != null && msg instanceof Optimize) {
            final SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN,"Index", "Optimizing Index");
            event.addMetadata("IndexFeature", indexFeature);
            events.publishSystemEvent(event);
        }
        
        if (msg instanceof DocumentList) {
        	DocumentList docs = (DocumentList)msg;
        	// A grouped list is always routed, and an empty one is routed as a NullMessage built
        	// from the list. An ungrouped empty list is not routed at all.
        	if(docs.getGroupedMessageId() != null) {
        		if(docs.size() == 0) {
        			router.route(routerContext, new NullMessage(docs));
        		} else {
        			router.route(routerContext, docs);
        		}
        	} else {
        		// if there are no documents in this list, forget about it.
        		if(docs.size() != 0) {
        			router.route(routerContext, msg);	
        		}
        	}
        } else if (msg instanceof NullMessage) {
        	NullMessage nullMessage = (NullMessage)msg;
        	// Only grouped NullMessages are routed; the others are just passed on.
        	if(nullMessage.getGroupedMessageId() != null) {
        		router.route(routerContext, msg);
        	}
        } else {
        	router.route(routerContext, msg);
        }
        // The message is added whether or not it was routed.
        ml.add(msg);
        if (isCommitMessage(msg) && commitNotification != null) {
            // Example: a Commit with zones ["a","b"] produces the qualified name, then
            // "com.bradato.sdk.ingest.Commit a,b", then a random UUID, separated by spaces. The
            // UUID makes each write distinct.
            String notification = getQualifiedComponentName()+" "+msg.getClass().getName()+" "+getZoneNames(msg)+" "+UUID.randomUUID().toString();
            // notify that this component has received and sent the message
            // along to the engines
            try {
                commitNotification.setValue(notification);
            } catch (Exception e) {
                // A failed write is only logged, so the message is still returned.
                log.warn(IndexEngineError.EVENT_HANDLER_ERROR, e, "Failed to issue commit notification: %s", notification);
            }
        }
        return ml;
    }

    /**
     * Commit and Optimize supply their own zone lists; any other type gives "*".
     */
    private String getZoneNames(IndexMessage message) {
        if(message instanceof Commit) {
            return getZoneNames(((Commit)message).getZones());
        } else if(message instanceof Optimize) {
            return getZoneNames(((Optimize)message).getZones());
        } else {
            return "*";
        }
    }

    /**
     * Generate a single comma separated string from a collection of zones.
     */
    private String getZoneNames(List<String> zones) {
        // Both a null list and an empty list give "*", while ["a","b","c"] gives "a,b,c".
        if(zones == null) {
            return "*";
        }
        Iterator<String> iter = zones.iterator();
        if(iter.hasNext()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(iter.next());
            while (iter.hasNext()) {
                buffer.append(",").append(iter.next());
            }
            return buffer.toString();
        }
        return "*";

    }
}
