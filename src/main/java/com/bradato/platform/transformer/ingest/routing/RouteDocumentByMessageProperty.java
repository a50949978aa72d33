/*
 * Routes a whole document list or bulk update, never splitting it, to the workflow-map branch
 * keyed by the string value of the message property named by inputPropertyName. A missing property
 * or an unmapped value gives a null queue, which route in AbstractDocumentRouter sends down the
 * default path.
 */
package com.bradato.platform.transformer.ingest.routing;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.util.Pair;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;

import java.util.ArrayList;
import java.util.List;

@ComponentDescription(groups="ROUTER", description="Route all documents insinde a message by message property.")
@ConfigurationOptionInfo(groups=@ConfigurationOptionInfo.Group(path="Platform Component", propertyNames={"inputPropertyName"}))
public class RouteDocumentByMessageProperty extends AbstractDocumentRouter {
	private String inputPropertyName = null;

	@ConfigurationOption(displayName = "Input Property", description = "Name of platform message property to use as input")
	public String getInputPropertyName() {
		return inputPropertyName;
	}

	public void setInputPropertyName(String inputPropertyName) {
		this.inputPropertyName = inputPropertyName;
	}

	private WorkflowQueue getWorkflowQueue(PlatformMessage message) {
		Object val = message.getProperty(inputPropertyName);

		// The value is converted with toString, so an Integer 3 looks up key "3"; a missing
		// property passes null to the lookup.
		return getWorkflowMap().get(val == null ? null : val.toString());
	}

	@Override
	public List<Pair<DocumentList, WorkflowQueue>> routeDocumentList(DocumentList docs) {
		List<Pair<DocumentList, WorkflowQueue>> res = new ArrayList<>();

		// A null list yields an empty route list, which route would turn into the default path.
		if (docs == null) {
			return res;
		}

		res.add(new Pair<>(docs, getWorkflowQueue(docs)));

		return res;
	}

	@Override
	public List<Pair<BulkUpdate, WorkflowQueue>> routeBulkUpdate(BulkUpdate message) {
		List<Pair<BulkUpdate, WorkflowQueue>> res = new ArrayList<>();

		if (message == null) {
			return res;
		}

		// Bulk updates use the same property lookup, so both message types follow one mapping.
		res.add(new Pair<>(message, getWorkflowQueue(message)));

		return res;
	}
}
