package com.bradato.mule;

import static org.junit.Assert.assertEquals;

import com.bradato.admin.api.model.TransportDefinition;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationProcessor;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.serversdk.DocumentModifyingTransformerWrapper;
import com.bradato.bus.PsbProperties;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.transformer.ingest.Sink;
import com.bradato.platform.transport.AVMTransport;
import com.bradato.sdk.esb.MessageHistory;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;
import com.bradato.service.ServiceFactory;
import com.bradato.transport.ClientTransportRegistry;
import com.bradato.util.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mule.MuleManager;

/**
 * The ingest job of a node: a workflow set up on the embedded bus as the node does it, a document
 * list sent into it over the avm transport, through a hosted document transformer and the sink.
 */
public class MuleWorkflowTest {

    /** A user's document transformer: tags every document, drops those named "skip". */
    public static class Tagger implements DocumentModifyingTransformer {
        @Override
        public boolean processDocument(IngestDocument doc) {
            doc.setField("tag", "seen");
            return !"skip".equals(doc.getId());
        }
    }

    /** The end of the line: keeps what reaches it. */
    public static class Collector extends PlatformComponent {
        static final BlockingQueue<PlatformMessage> GOT = new LinkedBlockingQueue<PlatformMessage>();

        @Override
        protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) {
            GOT.add(msg);
            return null;
        }
    }

    @Test
    public void documentsPassTheStagesInOrder() throws Exception {
        Configuration cfg = new Configuration("test");
        cfg.addTransportClass(new TransportDefinition(AVMTransport.class, new ArrayList<AbstractProperty<?>>()));
        Component tagger = cfg.addTemplate("tagger", Tagger.class);
        tagger.setHostingClassName(DocumentModifyingTransformerWrapper.class.getName());
        cfg.addTemplate("sink", Sink.class);
        Workflow wf = cfg.addWorkflow("ingest", Workflow.WorkflowUse.INGEST);
        wf.add("tagger", StageType.DOCUMENT_TRANSFORMER);
        wf.add("sink", StageType.STAGE);
        cfg.addTemplate("collector", Collector.class);
        cfg.addWorkflow("done", Workflow.WorkflowUse.INGEST).add("collector", StageType.STAGE);
        cfg.setRemoteJmxEnabled(false);
        ConfigurationProcessor.initializeApplicationContext(cfg);
        // no audit store runs here: the stages' audit records are given up at once
        PsbProperties.setProperty(ServiceFactory.PROP_TIMEOUT, "0");
        try {
            MuleUtils.initializeMuleInstance(cfg, "node1");
            MuleManager.getInstance().start();
            MuleUtils.triggerPostStartActions(cfg);

            // as the ingest service does: take the workflow off the queue and hand the list over
            DocumentList docs = new DocumentList(UUID.randomUUID(), "ingest", "done");
            docs.add(new IngestDocument("d1"));
            docs.add(new IngestDocument("skip"));
            String first = docs.getWorkflowQueue().removeFirst();
            MessageUtils.dispatch(docs, MuleDynamicModifier.queueURI(first, first));
            assertPassedBothStages(Collector.GOT.poll(10, TimeUnit.SECONDS));

            // a query-like send waits for the reply of the last stage
            DocumentList more = new DocumentList(UUID.randomUUID());
            more.add(new IngestDocument("d2"));
            assertPassedBothStages(MessageUtils.send(more, MuleDynamicModifier.queueURI("ingest", "ingest")));
        } finally {
            if (MuleManager.isInstanciated()) {
                MuleManager.getInstance().stop();
                MuleManager.getInstance().dispose();
            }
            BradatoConnector.clearTransports();
            ClientTransportRegistry.resetTransports();
            cfg.getApplicationContext().close();
            PsbProperties.setProperty(ServiceFactory.PROP_TIMEOUT, null);
        }
    }

    private static void assertPassedBothStages(PlatformMessage msg) {
        if (msg instanceof MessageList) {
            assertEquals(1, ((MessageList) msg).size());
            msg = ((MessageList) msg).get(0);
        }
        DocumentList out = (DocumentList) msg;
        assertEquals(1, out.size());
        assertEquals("seen", out.get(0).getField("tag").getFirstValue().getValue());
        List<String> stages = new ArrayList<String>();
        for (MessageHistory h : out.getMessageHistory()) {
            stages.add(h.getComponent());
        }
        assertEquals(Arrays.asList("ingest.tagger", "ingest.sink"), stages);
    }
}
