/*
 * Holds a router's map from routing values to workflow queues and writes it as XML. Each entry
 * becomes an if element carrying the key as its value attribute, and the default queue becomes an
 * else element when the map is a WorkflowQueueMap that has one.
 */
package com.bradato.sdk.property;

import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.sdk.esb.WorkflowQueue;

import java.util.Map;

import org.dom4j.Element;

/**
 * A property whose value maps routing values to the workflow queues a router sends messages to.
 */
public class WorkflowMapProperty extends AbstractProperty<Map<String, WorkflowQueue>> {

    private static final long serialVersionUID = 3526036848313702297L;

    public WorkflowMapProperty(String name) {
        // Starts with a null map, so toXml writes only the empty named element.
        super(name, null);
    }

    public WorkflowMapProperty(String name, Map<String, WorkflowQueue> value) {
        super(name, value);
    }

    @Override
    public Map<String, WorkflowQueue> getValue() {
        return super.getValue();
    }

    /**
     * Writes {@code <workflowQueueMap name="..."><if value="..." workflow="a,b"/>...<else .../>}.
     */
    @Override
    public Element toXml(Element parent) {
        Element el = parent.addElement("workflowQueueMap");
        el.addAttribute("name", getName());
        Map<String, WorkflowQueue> map = getValue();
        if (map != null) {
            for (Map.Entry<String, WorkflowQueue> e : map.entrySet()) {
                queueXml(el.addElement("if"), e.getValue()).addAttribute("value", e.getKey());
            }
            // A plain map has no default queue, so only a WorkflowQueueMap can add the else
            // element.
            if (map instanceof WorkflowQueueMap && ((WorkflowQueueMap) map).getDefaultWorkflowQueue() != null) {
                queueXml(el.addElement("else"), ((WorkflowQueueMap) map).getDefaultWorkflowQueue());
            }
        }
        return el;
    }

    private static Element queueXml(Element el, WorkflowQueue queue) {
        // Both if and else elements get all three attributes; a null queue here would throw when
        // its methods are called.
        el.addAttribute("workflow", queue.toString());
        el.addAttribute("routeImmediately", String.valueOf(queue.isRouteImmediately()));
        el.addAttribute("remote", String.valueOf(queue.isRemote()));
        return el;
    }
}
