/*
 * Loads small Spring XML snippets into a bean factory through PsbBeanDefinitionDocumentReader and
 * checks that the registrations match what Spring's standard reader produces. The load helper
 * wraps each snippet in a beans root, turns off overriding and parses it. Each test then asserts
 * either on aliases or on how many beans of one type exist.
 */
package com.bradato.app.config.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

/**
 * Spring XML read through the platform's document reader registers what Spring's own reader does.
 */
public class PsbBeanDefinitionDocumentReaderTest {

    /**
     * Declares both the beans and the security namespaces on the root, so either kind of element
     * may appear in body, and reads the document from bytes rather than from a file.
     */
    private static DefaultListableBeanFactory load(String body) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        // As the node's context: a name registered twice is an error.
        factory.setAllowBeanDefinitionOverriding(false);
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
        // Without this line the factory would be filled by Spring's default document reader, and
        // the tests would no longer cover PsbBeanDefinitionDocumentReader.
        reader.setDocumentReaderClass(PsbBeanDefinitionDocumentReader.class);
        String xml = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
            + " xmlns:security=\"http://www.springframework.org/schema/security\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
            + " http://www.springframework.org/schema/beans/spring-beans.xsd"
            + " http://www.springframework.org/schema/security"
            + " http://www.springframework.org/schema/security/spring-security.xsd\">"
            + body + "</beans>";
        reader.loadBeanDefinitions(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
        return factory;
    }

    @Test
    public void beanNamesBesideTheIdAreAliases() {
        // The name attribute is split on commas: list stays the bean name, and items and entries
        // must resolve as aliases of it.
        DefaultListableBeanFactory factory = load("<bean id=\"list\" name=\"items,entries\" class=\"java.util.ArrayList\"/>");
        assertTrue(factory.isAlias("items"));
        assertTrue(factory.isAlias("entries"));
    }

    @Test
    public void unnamedSecurityElementsOfOneKindAreAllKept() {
        DefaultListableBeanFactory factory = load("<security:http pattern=\"/a/**\" security=\"none\"/>"
            + "<security:http pattern=\"/b/**\" security=\"none\"/>");
        // Two security:http elements without ids must give two CustomElementHolder beans.
        // Overriding is off, so two equal generated names would make the load fail rather than
        // leave one bean.
        assertEquals(2, factory.getBeanNamesForType(CustomElementHolder.class).length);
    }
}
