/*
 * Splits document lists by each document's locale: the locale's toString value, such as "en_US",
 * is the key looked up in the workflow map. Documents with no locale, or with an unmapped key, get
 * a null queue.
 */
package com.bradato.platform.transformer.ingest.routing;

import com.bradato.app.config.ComponentDescription;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.Locale;

/**
 * A Document list router used to route documents by locale.
 *
 */
@ComponentDescription(groups="ROUTER", description="Route documents based on the document's Locale.  The value matched by the " +
        "workflowMap property of AbstractDocumentRouter is the value returned by Locale.toString()")
public class RouteDocumentByLocale extends SplitDocumentList{
    @Override
    protected WorkflowQueue getWorkflowQueue(IngestDocument doc){
        Locale loc = doc.getLocale();
        if(loc != null){
            String val = doc.getLocale().toString();
            WorkflowQueue queue = this.workflowMap.get(val);
            return queue;
        }
        return null;
    }
}
