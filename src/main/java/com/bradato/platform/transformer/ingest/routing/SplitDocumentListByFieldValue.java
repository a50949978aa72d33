/*
 * Picks a document's workflow queue by taking the first value of one configurable field, mimetype
 * by default, and looking it up as a string key in the workflow map.
 */
package com.bradato.platform.transformer.ingest.routing;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.transformer.util.HasInput;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.server.annotation.ConfigurationOption;

@ComponentDescription(
        groups = {"ROUTER"},
        description = "Route a document based on a field value."
)
public class SplitDocumentListByFieldValue extends SplitDocumentList implements HasInput {
    private String input = "mimetype";

    public SplitDocumentListByFieldValue() {
    }

    // Returns null for a null document or for one with no value in the field; otherwise it returns
    // whatever the workflow map holds for that string, which the base router uses as the
    // document's queue.
    protected WorkflowQueue getWorkflowQueue(IngestDocument doc) {
        if (doc != null) {
            IngestFieldValue val = doc.getFirstValue(this.input);
            if (val != null) {
                return this.workflowMap.get(val.stringValue());
            }
        }

        return null;
    }

    @ConfigurationOption(
            displayName = "Input Field",
            description = "Field whose value will be used to route the document"
    )
    public String getInput() {
        return this.input;
    }

    public void setInput(String input) {
        this.input = input;
    }
}
