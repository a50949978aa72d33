/*
 * Stores custom XML as a plain string bean property and turns it back into a dom4j element. The
 * nested mapper reads the "xml" property from a bean definition, parses it, takes the root element
 * and attaches it under an optional parent; a missing or unparsable value raises a runtime error
 * naming the bean.
 */
package com.bradato.app.config.spring;

import com.bradato.app.config.modelutils.SpringMapper;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.XMLUtils;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;

/** A simple container for a custom element configuration to handle converting custom XML to a PropertyValue. */
public class CustomElementHolder {
	/**
	 * Read back by name as the "xml" property value, so renaming the getter and setter would break
	 * the mapper's lookup.
	 */
	private String xml;

	public String getXml() {
		return this.xml;
	}

	public void setXml(final String xml) {
		this.xml = xml;
	}

	public static class CustomElementMapper implements SpringMapper<BeanDefinition> {

		@SuppressWarnings("unchecked")
		@Override
		public Element mapValue(final Element parent, final String name, final BeanDefinition definition) {
			final PropertyValue pv = definition.getPropertyValues().getPropertyValue("xml");
			// Both a missing property and a null value lead to the error branch below.
			final String xml = (String) ((pv == null) ? null : pv.getValue());
			if (xml != null) {
				final Element res;
				try {
					res = XMLUtils.parse(xml).getRootElement();
				} catch (final DocumentException e) {
					throw new BradatoRuntimeException(PlatformError.UNHANDLED_EXCEPTION, e, "Could not parse %s custom element xml: %s", name, xml);
				}
				// dom4j refuses to add an element that still belongs to its parsed document, so it
				// is detached first.
				res.detach();
				// With a null parent the root element is returned unattached.
				if (parent != null) {
					parent.add(res);
				}
				return res;
			} else {
				throw new BradatoRuntimeException(ConfigurationError.INVALID_PROPERTY_VALUE, "CustomerElementHolder value was null for bean %s", name);
			}
		}

		@Override
		public Class<BeanDefinition> mappedClass() {
			return BeanDefinition.class;
		}
	}
}
