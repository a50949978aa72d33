/*
 * Routes document lists and bulk updates to workflow branches: a subclass returns (message, queue)
 * pairs, and the shared route method checks each queue against the workflow map, gives each output
 * ids, history and metadata, prepends its destination, and adds the expected joiner. For each
 * routed message it also creates NullMessages for the branches that did not get it, so a matching
 * joiner can treat them as done, unless the destination forms a cycle or sendNullMessages returns
 * false. Messages that are not document lists are cloned to every branch and also sent on the
 * default branch. During startup, allLocalInstancesStarted checks that each destination on the
 * default transport resolves to a sender. The workflow map, expected joiner, rejoin flag and cycle
 * detector come from setters and are read on every routing call.
 */
package com.bradato.platform.transformer.ingest.routing;

import com.bradato.app.Bradato;
import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.CycleDetector;
import com.bradato.app.config.RoutingComponent;
import com.bradato.bus.transport.Transport;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.PlatformLevelProperty;
import com.bradato.platform.messages.NullMessage;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.platform.transformer.ingest.AbstractDocumentTransformer;
import com.bradato.platform.util.Pair;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.IndexWorkflowError;
import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.MessageHistory;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.MessageMetadata;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.util.MessageUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for document routers. Extenders of this class should implement {@link #routeDocumentList(DocumentList)}.
 *
 */
@ComponentDescription(groups = "ROUTER", description = "Abstract class.")
@ConfigurationOptionInfo(groups = {@ConfigurationOptionInfo.Group(path="Advanced", propertyNames={"rejoin"}),
		    							@ConfigurationOptionInfo.Group(path="Hidden", propertyNames={"expectedJoiner"})})
public abstract class AbstractDocumentRouter extends AbstractDocumentTransformer implements PlatformComponent.AllStarted, RoutingComponent {
	// Maps keys chosen by subclasses to branch queues, plus an optional default branch name; route
	// rejects a destination queue that is neither one of the map's values nor starts with the
	// default branch name.
	protected WorkflowQueueMap workflowMap = new WorkflowQueueMap();
	// When set, route inserts this name into routed messages' queues and tags null messages and
	// branch copies with it as "join.component", so a JoinBranches with the same name drops them.
	protected String expectedJoiner = null;

    // Set by injection; route calls it for every message sent to a named branch or to a configured
    // default branch, so it must be set before such messages arrive.
    private CycleDetector cycleDetector = null;

    // One pair per outgoing list; a null queue means the list continues on the default path, a
    // null or empty result sends the input on unchanged, and more than one pair is accepted only
    // from a SplitDocumentList.
    public abstract List<Pair<DocumentList, WorkflowQueue>> routeDocumentList(DocumentList docs);

    public abstract List<Pair<BulkUpdate, WorkflowQueue>> routeBulkUpdate(BulkUpdate message);

    @Override
    public MessageList processBulkUpdate(BulkUpdate message) throws BradatoException {
        // A null input yields no message list, and the subclass routing method is not called.
        if (message == null) {
            return null;
        }
        return route(message, routeBulkUpdate(message));
    }

    @Override
    public MessageList processDocumentList(DocumentList input) throws BradatoException {
        if (input == null) {
            return null;
        }

        return route(input, routeDocumentList(input));
    }

    // Builds the result in route order: each output followed by the NullMessages created for it.
    // The first output becomes the parent and keeps the input's message id; later outputs get
    // child ids of the parent.
    private <PM extends PlatformMessage> MessageList route(final PM input, List<Pair<PM, WorkflowQueue>> routes) throws BradatoException {
        MessageList res = new MessageList(input.getClientId());
        PM parent = null;

        if (routes == null) {
            routes = new ArrayList<>();
        }

        // No routing decision means the input itself goes down the default path, as a pair with a
        // null queue.
        if (routes.size() == 0) {
            routes.add(new Pair<>(input, null));
        }

        if (routes.size() > 1 && ! (this instanceof SplitDocumentList)) {
            throw new BradatoException(IndexWorkflowError.TOO_MANY_BRANCHES, "Splitter must derive from SplitDocumentList " +
                    "in order split a document into multiple lists.");
        }

        // Validate that all destinations are legal routes
        for (Pair<PM, WorkflowQueue> pair : routes) {
            WorkflowQueue dest = pair.getSecond();
            if (dest == null) {
                // This is a first leg of a default branch split
                continue;
            }
            // First test to see if the queue lines up or not
            if (!workflowMap.values().contains(dest)) {
                // A queue outside the map passes only if a default branch exists and the queue's
                // first entry names it; with default branch "b", a queue starting "b" passes and
                // one starting "c" throws INVALID_BRANCH.
                if (workflowMap.getDefaultBranch() == null) {
                    throw new BradatoException(IndexWorkflowError.INVALID_BRANCH, "Branch %s was not declared as the defaultBranch or as a one of the splitter's workflows.", dest.getFirst());
                } else if (!dest.getFirst().equals(workflowMap.getDefaultBranch())) {
                    throw new BradatoException(IndexWorkflowError.INVALID_BRANCH, "Branch %s was not declared as the defaultBranch or as a one of the splitter's workflows.", dest.getFirst());
                }
            }

        }

        // Do the routing
        for (Pair<PM, WorkflowQueue> pair : routes) {
            // creatingCycle suppresses the joiner and all NullMessages for this output;
            // defaultEndpointGotDocList marks the default-path case.
            boolean creatingCycle = false;
            boolean defaultEndpointGotDocList = false;
        	PM output = pair.getFirst();
            WorkflowQueue outputQueue = pair.getSecond();

        	res.add(output);

        	// Only outputs built anew by the subclass take the input's client id, history and
        	// metadata; the input passed through already carries them.
        	if (output != input) {
        		output.setClientId(input.getClientId());
            	output.addMessageHistory(input.getMessageHistory());

            	// With rejoin set, branch-bound new outputs also take the input's workflow queue
            	// before their destination is prepended below.
            	if (outputQueue == null || this.rejoin) {
            	    // The destination queue may be null in the case of sending the
            	    // unchanged doclist through on the default path
            	    output.setWorkflowQueue(input.getWorkflowQueue());
            	}

            	// Copy over yet-to-be-set instance-global metadata
                MessageMetadata metadata = output.getMetadata();
                // Input metadata fills only keys the output lacks and skips null values, so
                // subclass values win: input {a:1, b:null, c:3} onto output {c:9} gives {a:1,
                // c:9}.
                for (Map.Entry<String, Object> entry : input.getMetadata().entrySet()) {
                    if (metadata.containsKey(entry.getKey())) {
                        continue;
                    }
                    if (entry.getValue() == null) {
                        continue;
                    }
                    metadata.put(entry.getKey(), entry.getValue());
                }
        	}

        	if (parent == null) {
        		parent = output;
        		// The first routed message keeps the input's id
        		parent.setMessageId(input.getMessageId());

                // The parent keeps the input's group id so later outputs can be added to that
                // group.
                if (parent instanceof GroupedMessage) {
                    GroupedMessage gm = (GroupedMessage)parent;
                    gm.setGroupedMessageId(((GroupedMessage)input).getGroupedMessageId());
                }

        	} else if (parent.getMessageId() != null) {
                // Later outputs get a child of the parent's id and, when both are grouped and the
                // parent has a group id, join the parent's group.
                output.setMessageId(parent.getMessageId().addChild());

                log.trace("creating child doclist id:%s", output.getMessageId());

                if (parent instanceof GroupedMessage) {
                    GroupedMessage parentgm = (GroupedMessage) parent;
                    if (output instanceof GroupedMessage) {
                        GroupedMessage outputgm = (GroupedMessage) output;
                        if (parentgm.getGroupedMessageId() != null) {
                            parentgm.addMessageToGroup(outputgm);
                        }
                    }
                }
            }
        	// Remember where we started so we can be aware if a workflow queue branch was added
        	int origWorkflowCount = output.getWorkflowQueue(true).size();
        	
        	// Default path: with a default branch, its name is prepended, the message routes
        	// immediately, and outputQueue becomes the default queue for the steps below; with
        	// none, nothing is prepended and the message keeps its own queue.
        	if (outputQueue == null) {
        		defaultEndpointGotDocList = true;
        		// This message will continue on the default endpoint
                if (workflowMap.getDefaultBranch() != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("routing id:%s immediately to %s", output.getMessageId(), StringUtils.isEmpty(workflowMap.getDefaultBranch()) ? getDefaultEndpoint() : workflowMap.getDefaultBranch());
                    }
                    output.getWorkflowQueue().setRouteImmediately(true);
                    output.getWorkflowQueue().prepend(workflowMap.getDefaultBranch());
                    outputQueue = workflowMap.getDefaultWorkflowQueue();
                    // check for cycle
                    if (cycleDetector.checkForCycles(getQualifiedComponentName(), workflowMap.getDefaultBranch())) {
                        // A cycle from this component to the default branch is recorded under
                        // "cyclicDest" on the message.
                        output.setProperty("cyclicDest", workflowMap.getDefaultBranch());
                        if (log.isTraceEnabled()) {
                            log.trace("creates cycle (%s->%s), null messages will not be generated for id:%s", this.getQualifiedComponentName(), workflowMap.getDefaultBranch(), output.getMessageId());
                        }
                        creatingCycle = true;
                    }
                }
        	} else {
        	    // This message will be split off for a special branch
        		
        		output.getWorkflowQueue().prepend(outputQueue);
                if (log.isTraceEnabled()) {
                    log.trace("routing id:%s to %s", output.getMessageId(), outputQueue);
                }
                // check for cycle
                if (cycleDetector.checkForCycles(getQualifiedComponentName(), outputQueue.getFirst())) {
                    // Same cycle recording for a named branch, keyed by the queue's first
                    // destination.
                    output.setProperty("cyclicDest", outputQueue.getFirst());
                    if (log.isTraceEnabled()) {
                        log.trace("creates cycle (%s->%s), null messages will not be generated for id:%s", this.getQualifiedComponentName(), outputQueue.getFirst(), output.getMessageId());
                    }
                    creatingCycle = true;
                }
        	}
        	
        	// If we have a joiner working closely with this router, then we should set
        	// the joiner on this message

        	if (expectedJoiner != null && (! defaultEndpointGotDocList || workflowMap.getDefaultBranch() != null)) {
        	    // The joiner is added unless the message took the default path with no default
        	    // branch; an empty queue is marked to route immediately first.
        	    if(output.getWorkflowQueue().size()==0) {
        	        //We couldn't leverage any instructions in the workflowQueue
        	        output.getWorkflowQueue().setRouteImmediately(true);

        	    }
        	    if (!creatingCycle) {
        	        // The insert index is the number of entries added since origWorkflowCount was
        	        // read; an original size of 2 that grew to 3 gives index 1.
        	        output.getWorkflowQueue().insert(expectedJoiner, output.getWorkflowQueue().size()-origWorkflowCount);
        	        if (log.isTraceEnabled()) {
        	            log.trace("id:%s routing to %s, joiner set to %s", output.getMessageId(), outputQueue, expectedJoiner);
        	        }
        	    }
        	}
            
        	// A branch-bound message with no default branch gets one NullMessage named for the
        	// default endpoint; nothing is prepended to its queue here.
        	if (! defaultEndpointGotDocList && workflowMap.getDefaultBranch() == null && !creatingCycle && sendNullMessages()) {
        		// send along a NullMessage so the join component knows this branch
        		// should be considered 'complete'
        		String ep = getDefaultEndpoint();
                NullMessage nm = createNullMessage(output, ep);
                nm.setProperty("join.component", expectedJoiner);
                res.add(nm);
                if (log.isTraceEnabled()) {
                    log.trace("created NullMessage id:%s for defaultEndpoint %s", nm.getMessageId(), ep);
                }
        	}
        	
            // With a default branch, a branch-bound message leaves that branch without data, so a
            // NullMessage goes there immediately, with the joiner appended behind it.
            if (! defaultEndpointGotDocList && workflowMap.getDefaultBranch() != null && !creatingCycle && sendNullMessages()) {
                String nullDest = workflowMap.getDefaultBranch();
                NullMessage nm = createNullMessage(output, nullDest);
                nm.setProperty("join.component", expectedJoiner);
                
                nm.getWorkflowQueue(true).setRouteImmediately(true);
                nm.getWorkflowQueue().prepend(nullDest);
                res.add(nm);
                if (expectedJoiner != null) {
                    nm.getWorkflowQueue().append(expectedJoiner);
                }
                if (log.isTraceEnabled()) {
                    log.trace("created NullMessage id:%s for defaultBranch %s, joining back to %s", nm.getMessageId(), nullDest, expectedJoiner);
                }
            }
            
            // Each other mapped branch gets a NullMessage carrying that branch's queue; the branch
            // equal to outputQueue is skipped. With map {en, fr} and an output sent to en, only fr
            // gets one here, and when outputQueue is null every branch does.
            if (!creatingCycle && sendNullMessages()) {
                for (WorkflowQueue wfq : workflowMap.values()) {
                    if (wfq.equals(outputQueue)) {
                        continue;
                    }
                    final String nullDest = wfq.getFirst();
                    NullMessage nm = createNullMessage(output, nullDest);
                    nm.setProperty("join.component", expectedJoiner);
                    nm.setWorkflowQueue(wfq);
                    nm.getWorkflowQueue().setRouteImmediately(true);
                    res.add(nm);
                    if (expectedJoiner != null) {
                        nm.getWorkflowQueue().append(expectedJoiner);
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("created NullMessage id:%s for branch %s, joining back to %s", nm.getMessageId(), nullDest, expectedJoiner);
                    }
                }
            }
        }
        
        return res;
    }

	/**
	 * Determines whether to send NullMessages when routing documents. This value defaults to true and may
	 * be overridden if desired.
	 *
	 * @return whether or not to send NullMessages
	 */
	protected boolean sendNullMessages() {
	    return true;
	}

	// The NullMessage is built from the routed message and flagged cyclic-proof only if that
	// message carries "cyclicDest" and the detector also reports a cycle toward dest.
	private NullMessage createNullMessage(PlatformMessage docs, String dest) {
	    NullMessage nm = null;
        String expectedCyclicDest = (String) docs.getProperty("cyclicDest");
        if (expectedCyclicDest != null) {
            if (cycleDetector.checkForCycles(getQualifiedComponentName(), dest)) {
                log.trace("creating cyclic proof null message [id:%s] [dest:%s]", docs.getMessageId(), dest);
                nm = new NullMessage(docs);
                nm.setCyclicProof(true);
            }
        }
        if (nm == null) {
            nm = new NullMessage(docs);
        }
        return nm;
    }

    // Non-document messages are never split: unless it is a NullMessage, a clone goes to each
    // mapped branch and is reported as created, and the original follows with the joiner and then
    // the default branch prepended in that order.
    private MessageList handleNonDocumentListMessage(final PlatformMessage msg) {
        if (msg == null) {
            return null;
        }
        MessageList messageList = new MessageList(msg.getClientId());
        // Send the message out the other branches which are getting the doclist, so that the joiner closest to the message will join properly
        if (!(msg instanceof NullMessage)) {
            for (WorkflowQueue queue : workflowMap.values()) {
                PlatformContext.get().getProcessingResult().created(copyToBranch(msg, messageList, queue));
                if (log.isTraceEnabled()) {
                    log.trace("broadcasting id:%s type:%s sending to %s", msg.getMessageId(), msg.getClass().getSimpleName(), queue);
                }
            }
        }
        // The original comes after all branch copies in the returned list.
        messageList.add(msg);
        if (expectedJoiner != null) {
            msg.getWorkflowQueue(true).prepend(expectedJoiner);
            msg.getWorkflowQueue().setRouteImmediately(true);
        }
        
        if (workflowMap.getDefaultBranch() != null) {
            msg.getWorkflowQueue(true).prepend(workflowMap.getDefaultBranch());
            msg.getWorkflowQueue().setRouteImmediately(true);
        }
        return messageList;
    }

    /**
     * The default handler for a non-document-list IndexMessage is to send it to all of the workflow map branches. Override
     * this method if you want to change this behavior and do your own non-document-list IndexMessage handler.
     */
    @Override
    public MessageList handleNonDocumentMessage(IndexMessage msg) throws BradatoException {
        return handleNonDocumentListMessage(msg);
    }

    /**
     * The default handler for a non-IndexMessage is to send it to all of the workflow map branches. Override
     * this method if you want to change this behavior and do your own non-IndexMessage handler.
     */
    @Override
    protected PlatformMessage handleNonIndexMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
        return handleNonDocumentListMessage(msg);
    }

    // Clones the message, prepends the branch queue and clones each history entry into the copy;
    // with a joiner it tags the copy and inserts the joiner using the same size arithmetic as
    // route. The copy is added to messageList and returned so the caller can record it.
    private PlatformMessage copyToBranch(final PlatformMessage msg, MessageList messageList, WorkflowQueue branchQueue) {
        final PlatformMessage dup = msg.clone();
        int origWorkflowCount = dup.getWorkflowQueue(true).size();
        dup.getWorkflowQueue().prepend(branchQueue);

        for (MessageHistory loc : msg.getMessageHistory()) {
            dup.addMessageHistory(loc.clone());
        }
        
        if (expectedJoiner != null) {
            dup.setProperty("join.component", expectedJoiner);
            if (dup.getWorkflowQueue().size()==0) {
                dup.getWorkflowQueue().setRouteImmediately(true);
            }
            dup.getWorkflowQueue().insert(expectedJoiner, dup.getWorkflowQueue().size()-origWorkflowCount);
        }

        messageList.add(dup);
        return dup;
    }

    /**
	 * Gives the component an opportunity to check that it's workflow map is sane
	 */
    @Override
    public void allLocalInstancesStarted() throws BradatoException {
        // Validation runs only while the application is starting; at any other time this method
        // does nothing.
        if (Bradato.isStarting()) {
            for (WorkflowQueue wfq : workflowMap.values()) {
                for (String destination : wfq) {
                    // Destinations on another scheme are skipped; a bare name such as "branchA"
                    // gets the default protocol plus "://" prefixed, is parsed as a URI, and must
                    // resolve to a sender on that scheme's transport or startup fails with
                    // INVALID_PROPERTY_VALUE.
                    if (destination.contains("://") && !destination.contains(MessageUtils.getDefaultTransportProtocol() + "://")) {
                        // Non-avm protocol, assume good
                        continue;
                    }

                    if (!destination.startsWith(MessageUtils.getDefaultTransportProtocol() + "://")) {
                        destination = MessageUtils.getDefaultTransportProtocol() + "://" + destination;
                    }
                    URI uri;
                    try {
                        uri = new URI(destination);
                    } catch (URISyntaxException e) {
                        // A destination that does not parse as a URI also fails startup as an
                        // invalid property value.
                        throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, e, "Invalid workflow uri %s", destination);
                    }
                    Transport<?, ?> avmTransport = BradatoConnector.getTransport(uri.getScheme());
                    Object sender = avmTransport.getSender(uri);
                    if (sender == null) {
                        throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "Workflow %s does not exist", destination);
                    }
                }
            }
        }
    }

    @ConfigurationOption(displayName = "Expected Joiner", hidden=true)
    public String getExpectedJoiner() {
        return expectedJoiner;
    }

    @PlatformLevelProperty
    public void setExpectedJoiner(String expectedJoiner) {
        this.expectedJoiner = expectedJoiner;
    }

    @ConfigurationOption(displayName = "Workflow Map", hidden=false)
    public WorkflowQueueMap getWorkflowMap() {
        return workflowMap;
    }

    public void setWorkflowMap(WorkflowQueueMap workflowMap) {
        this.workflowMap = workflowMap;
    }

    public CycleDetector getCycleDetector() {
        return cycleDetector;
    }

    @Autowired
    @PlatformLevelProperty
    public void setCycleDetector(CycleDetector cycleDetector) {
        this.cycleDetector = cycleDetector;
    }

    // When true, route gives branch-bound new outputs the input's workflow queue before prepending
    // their destination; default-path outputs get it regardless.
    private boolean rejoin = false;

    public final boolean getRejoin() {
        return rejoin;
    }

    @PlatformLevelProperty
    public void setRejoin(boolean rejoin) {
        this.rejoin = rejoin;
    }
    
    /***
     * Accepts a "routingMap" property; always returns null.
     */
    public Map<String, String> getRoutingMap() {
        return null;
    }
    /***
     * Accepts a "routingMap" property; the value is ignored.
     */
    public void setRoutingMap(Map<String, String> simpleWorkflowMap) {        
    }
    /***
     * Accepts a "routingMapElse" property; always returns null.
     */
    public String getRoutingMapElse() {
        return null;
    }
    /***
     * Accepts a "routingMapElse" property; the value is ignored.
     */
    public void setRoutingMapElse(String simpleWorkflowMapElse) {        
    }
}
