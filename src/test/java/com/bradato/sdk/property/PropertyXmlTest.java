/*
 * Tests how configuration properties are written to XML with dom4j, and how
 * AbstractPropertyFactory turns them into plain values or Spring bean values. Each property
 * appends its own element to the parent it is given, so the expected XML lists the elements in
 * call order.
 */
package com.bradato.sdk.property;

import static org.junit.Assert.assertEquals;

import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.util.BaseTypesMap;

import java.util.ArrayList;
import java.util.Map;

import org.dom4j.Element;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.dom4j.tree.DefaultElement;
import org.junit.Test;

public class PropertyXmlTest {

    @Test
    public void propertiesAreWrittenInTheFormTheConfigurationReads() {
        Element props = new DefaultElement("properties");
        new StringProperty("name", "value").toXml(props);
        // A container property writes a reference attribute instead of a value.
        new ContainerProperty("router", "routerBean").toXml(props);
        MapProperty<AbstractProperty<?>> map = new MapProperty<AbstractProperty<?>>("staticFields");
        map.getValue().put("a", new StringProperty("a", "1"));
        map.toXml(props);
        ListProperty<AbstractProperty<?>> list = new ListProperty<AbstractProperty<?>>("names", new ArrayList<AbstractProperty<?>>());
        // A list entry has no name, so its element carries only the value.
        list.getValue().add(new StringProperty(null, "x"));
        list.toXml(props);
        WorkflowQueueMap wfm = new WorkflowQueueMap();
        // Map keys become if elements with the key in the value attribute and the queue's
        // workflows joined by commas. The default queue becomes the closing else element, and both
        // write routeImmediately and remote as false when not set.
        wfm.put("en", new WorkflowQueue("english", "common"));
        wfm.setDefaultWorkflowQueue(new WorkflowQueue("other"));
        new WorkflowMapProperty("workflowMap", wfm).toXml(props);

        assertEquals("<properties><property name=\"name\" value=\"value\"/>"
                + "<container-property name=\"router\" reference=\"routerBean\"/>"
                + "<map name=\"staticFields\"><property name=\"a\" value=\"1\"/></map>"
                + "<list name=\"names\"><entry value=\"x\"/></list>"
                + "<workflowQueueMap name=\"workflowMap\">"
                + "<if workflow=\"english,common\" routeImmediately=\"false\" remote=\"false\" value=\"en\"/>"
                + "<else workflow=\"other\" routeImmediately=\"false\" remote=\"false\"/></workflowQueueMap></properties>",
                props.asXML());
    }

    @Test
    public void convertPropertiesGivesPlainValues() {
        MapProperty<AbstractProperty<?>> fields = new MapProperty<AbstractProperty<?>>("staticFields");
        fields.getValue().put("source", new StringProperty("source", "web"));
        Map<String, AbstractProperty<?>> feeder = new BaseTypesMap<String, AbstractProperty<?>>();
        feeder.put("staticFields", fields);
        feeder.put("prefix", new StringProperty("prefix", "p-"));

        // Nested map properties are converted too, so staticFields comes back as a map of plain
        // strings; a null input gives null.
        BaseTypesMap<String, Object> plain = AbstractPropertyFactory.convertProperties(feeder);
        assertEquals("p-", plain.get("prefix"));
        assertEquals("web", ((Map<?, ?>) plain.get("staticFields")).get("source"));
        assertEquals(null, AbstractPropertyFactory.convertProperties(null));
    }

    @Test
    public void beanValuesReferToContainerBeansInsideMaps() {
        MapProperty<AbstractProperty<?>> map = new MapProperty<AbstractProperty<?>>("routers");
        map.getValue().put("a", new ContainerProperty("a", "routerA"));
        map.getValue().put("b", new StringProperty("b", "plain"));
        // Inside a map, a ContainerProperty becomes a Spring RuntimeBeanReference to the named
        // bean, while other entries become their plain values; the first argument is passed as
        // null here.
        Map<?, ?> value = (Map<?, ?>) AbstractPropertyFactory.propertyValue(null, map, "comp");
        assertEquals("routerA", ((RuntimeBeanReference) value.get("a")).getBeanName());
        assertEquals("plain", value.get("b"));
        // A boolean property gives a Boolean.
        assertEquals(Boolean.TRUE, AbstractPropertyFactory.propertyValue(null, new BooleanProperty("on", true), "comp"));
    }
}
