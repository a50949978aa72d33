/*
 * Provides static helpers for Spring XML namespace handlers that turn a feature element into a
 * bean definition and register it. A caller builds a definition with
 * createDependentBeanDefinitionBuilder, adds attribute values with setProperty, then hands the
 * builder to registerBean. Comma-separated depends-on and optionally-depends-on attributes become
 * list properties. When no name is given, registerBean generates one from the bean class and a
 * shared counter, and applies any override attribute before registering.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.spring.OverrideBeanDefinitionDecorator;
import com.bradato.app.config.spring.TypedPropertyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Common Utility class for feature namespace handlers.
 * 
 */
public abstract class AbstractFeatureNamespaceHandler extends NamespaceHandlerSupport {

    /**
     * Shared by every subclass and thread in the JVM, so each generated name gets a different
     * suffix; numbering starts at 0.
     */
    private static final AtomicLong BEAN_NAME_COUNTER = new AtomicLong(0);
    
    /**
     * Creates a builder for the class and stores the element's dependency lists on it; an
     * attribute that is missing or lists no names adds no property.
     */
    public static BeanDefinitionBuilder createDependentBeanDefinitionBuilder(Class<?> beanObjectClass, Element element) {
        final BeanDefinitionBuilder bean = BeanDefinitionBuilder.genericBeanDefinition(beanObjectClass);
        setProperty(bean, "dependencies", setupDependencies(bean, element));
        setProperty(bean, "optionalDependencies", setupOptionalDependencies(bean, element));
        return bean;
    }

    /**
     * Creates a unique bean name
     */
    public static String createBeanName(Element element, BeanDefinitionBuilder bean) {
        final AbstractBeanDefinition beanDef = bean.getBeanDefinition();
        // The name is the bean class's simple name plus the next counter value: the first two
        // calls for class Foo give "Foo-0" and "Foo-1".
        StringBuilder sb = new StringBuilder(beanDef.getBeanClass().getSimpleName());
        sb.append("-");
        sb.append(BEAN_NAME_COUNTER.getAndIncrement());
        return sb.toString();
    }
    
    public static BeanDefinition registerBean(Element element, BeanDefinitionBuilder bean,
            ParserContext parserContext, String beanName) {
        // Same as the five-argument form with allowMissing set to false.
        return registerBean(element, bean, parserContext, beanName, false);
    }

    public static BeanDefinition registerBean(Element element, BeanDefinitionBuilder bean,
            ParserContext parserContext, String beanName, boolean allowMissing) {
        // Null, empty or whitespace-only names all lead to a generated name.
        if (StringUtils.isBlank(beanName)) {
            beanName = createBeanName(element, bean);
        }

        // Check for overrides
        final Attr attr = element.getAttributeNode("override");
        // Overrides are handled with the final name, before the definition is registered under
        // that name.
        if (attr != null) {
            OverrideBeanDefinitionDecorator.handleOverride(attr, beanName, parserContext, allowMissing);
        }
        final AbstractBeanDefinition beanDef = bean.getBeanDefinition();
        // Records the XML resource being read as the definition's source.
        beanDef.setResource(parserContext.getReaderContext().getResource());
        parserContext.registerBeanComponent(new BeanComponentDefinition(beanDef, beanName));
        return beanDef;
    }

    /**
     * Splits the attribute on commas, trims each entry and drops blank ones: " a, ,b " gives [a,
     * b], and a missing attribute gives an empty list.
     */
    private static List<String> getList(BeanDefinitionBuilder bean, Element elem, String attribute) {
        final List<String> depList = new ArrayList<String>();
        final String dependsOn = elem.getAttribute(attribute);
        if (StringUtils.isNotBlank(dependsOn)) {
            for (String dep : dependsOn.split(",")) {
                dep = dep.trim();
                if (StringUtils.isNotBlank(dep)) {
                    depList.add(dep);
                }
            }
        }
        return depList;
    }

    /**
     * Uses the attribute's value, or the default's string form when the attribute is blank
     * (default 5 gives "5"); with a blank attribute and a null default, no property is added and
     * null is returned.
     */
    public static final String setProperty(BeanDefinitionBuilder bean, Element element, String propertyName,
            String attrName, Object defaultValue) {
        String tmp = element.getAttribute(attrName);
        if (StringUtils.isBlank(tmp)) {
            tmp = defaultValue == null ? null : String.valueOf(defaultValue);
        }
        if (tmp != null) {
            bean.addPropertyValue(propertyName, new TypedPropertyValue(tmp));
        }
        return tmp;
    }
    
    /**
     * Null or empty collections are skipped, so the bean keeps its own default for that property.
     */
    public static final void setProperty(BeanDefinitionBuilder bean, String propertyName, Collection<?> collection) {
        if (collection != null && !collection.isEmpty()) {
            bean.addPropertyValue(propertyName, collection);
        }
    }

    private static List<String> setupDependencies(BeanDefinitionBuilder bean, Element element) {
        return getList(bean, element, "depends-on");
    }

    private static List<String> setupOptionalDependencies(BeanDefinitionBuilder bean, Element element) {
        return getList(bean, element, "optionally-depends-on");
    }
}
