package com.bradato.app.config.spring;

import com.bradato.app.config.modelutils.AieBeanDefinitionHolder;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Class that overrides the spring way of parsing so bean overrides are allowed and values get property substitution
 *
 */
public class PsbBeanDefinitionDocumentReader extends DefaultBeanDefinitionDocumentReader {
	private static final BradatoLogger log = BradatoLogger.getLogger(PsbBeanDefinitionDocumentReader.class);
	
	protected BeanDefinitionParserDelegate createDelegate(XmlReaderContext readerContext,
			Element root, BeanDefinitionParserDelegate parentDelegate) {
		
		// Replaces Spring's stock parser delegate so every bean element goes through the override
		// and value-substitution handling below; defaults are still read from the root and
		// inherited from the parent delegate.
		BeanDefinitionParserDelegate delegate = new OverrideAwareBeanDefinitionParserDelegate(readerContext);
		delegate.initDefaults(root, parentDelegate);
		return delegate;
	}
	
	private static final class OverrideAwareBeanDefinitionParserDelegate extends BeanDefinitionParserDelegate {
		/**
		 * Override the uniqueness check negate if the new bean definition is saying
		 * that it should override.
		 */
		@Override
		protected void checkNameUniqueness(String beanName,	List<String> aliases, Element beanElement) {
			// A bean marked for override skips the duplicate-name check entirely, so a later
			// definition with the same name is accepted instead of raising an error.
			if(hasBradatoOverride(beanElement)) {
				log.debug("Saw override of bean named %s", beanName);
				return;
			}
			super.checkNameUniqueness(beanName, aliases, beanElement);
		}
		
		private boolean hasBradatoOverride(Element beanElement) {
			Attr attr = null;
			NamedNodeMap attrs = beanElement.getAttributes();
			for(int i = 0; i < attrs.getLength(); i++) {
				// Matches on local name only, and the last attribute named "override" wins; the
				// namespace is checked afterwards.
				if(attrs.item(i).getLocalName().equals("override")) {
					attr = (Attr)attrs.item(i);
				}
			}
			
			if(attr == null) {
				return false;
			}
			
			// An "override" attribute outside a namespace containing "bradato.com" is ignored, so
			// a plain override="true" does not bypass the uniqueness check.
			if(!attr.getNamespaceURI().contains("bradato.com")) {
				return false;
			}
			
			return ObjectUtils.parseBoolean(attr.getValue());
		}

		public OverrideAwareBeanDefinitionParserDelegate(XmlReaderContext readerContext) {
			super(readerContext);
		}
		
		@Override
		public BeanDefinitionHolder parseBeanDefinitionElement(Element ele, BeanDefinition containingBean) {
			BeanDefinitionHolder bdh = super.parseBeanDefinitionElement(ele, containingBean);
			// Rewraps the result, aliases included, so callers always get an
			// AieBeanDefinitionHolder; a null result from a parse error is passed on.
			return bdh == null ? null : new AieBeanDefinitionHolder(bdh.getBeanDefinition(), bdh.getBeanName(), bdh.getAliases());
		}
		
		@Override
		protected TypedStringValue buildTypedStringValue(String value, String targetTypeName) throws ClassNotFoundException {
			return TypedPropertyValue.create(super.buildTypedStringValue(value, targetTypeName));
		}
		
		/**
		 * Convert all normal value to our TypedPropertyValue
		 */
		@Override
		public Object parsePropertyValue(Element ele, BeanDefinition bd, String propertyName) {
			Object obj = super.parsePropertyValue(ele, bd, propertyName);
			if(obj instanceof TypedStringValue) {
				obj = TypedPropertyValue.create((TypedStringValue)obj);
			}
			
			return obj;
		}
		
		/**
		 * The final bean definition, replace any TypedStringValue and String values with our version of Spring literals
		 * 
		 */
		@Override
		public BeanDefinitionHolder decorateBeanDefinitionIfRequired(Element ele, BeanDefinitionHolder definitionHolder, BeanDefinition containingBd) {
			BeanDefinitionHolder bdh = super.decorateBeanDefinitionIfRequired(ele, definitionHolder, containingBd);
			if(hasBradatoOverride(ele)) {
				// Records the override flag on the definition itself, so later processing can tell
				// overriding beans apart after parsing.
				bdh.getBeanDefinition().setAttribute("aie-override", "true");
			}
			
			
			// Works on the live property value list, so the set() calls below replace entries in
			// the definition in place.
			List<PropertyValue> pvlist = bdh.getBeanDefinition().getPropertyValues().getPropertyValueList();
			for(int i = 0; i < pvlist.size(); i++) {
				PropertyValue pv = pvlist.get(i);
				Object v = pv.getValue();
				// Entries already converted are left alone; values of any other type, such as
				// references or collections, are also kept unchanged.
				if(v instanceof TypedPropertyValue) {
					continue;
				} else if(v instanceof String) {
					pvlist.set(i, new PropertyValue(pv.getName(), new TypedPropertyValue((String)v)));
				} else if(v instanceof TypedStringValue) {
					pvlist.set(i, new PropertyValue(pv.getName(), TypedPropertyValue.create((TypedStringValue)v)));
				}
			}
			
			return bdh;
		}
		
		/** 
		 * Register security namespace elements as a bean holding their serialized XML
		 */
		@Override
		public BeanDefinition parseCustomElement(Element ele) {
			String nsuri = ele.getNamespaceURI();
			// Security namespace elements are stored as pretty-printed XML in a
			// CustomElementHolder bean, and then still handed to the normal custom-element
			// handling.
			if(nsuri.equals("http://www.springframework.org/schema/security")) {
				
				BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(CustomElementHolder.class);
				StringWriter sw = new StringWriter();
				try {
					XMLUtils.prettyPrint(sw, XMLUtils.createElement(ele));
				} catch (IOException e) {
					// On a serialization failure the error is only logged, and the bean is still
					// registered with whatever was written so far, possibly an empty string.
					log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Could not serialize custom element: %s", ele.toString());
				}
				 
				
				builder.addPropertyValue("xml", sw.toString());
				 
				 String name = ele.getAttribute("name");
				 // Without a name attribute the element's local name becomes the bean name; a further
				 // unnamed element of the same kind gets a "#n" suffix, so each keeps its own bean.
				 if(StringUtils.isBlank(name)) {
					 name = ele.getLocalName();
					 for(int i = 1; getReaderContext().getRegistry().containsBeanDefinition(name); i++) {
						 name = ele.getLocalName() + "#" + i;
					 }
				 }
				 
				 getReaderContext().getRegistry().registerBeanDefinition(name, builder.getBeanDefinition());
			}
			
			return super.parseCustomElement(ele);
		}
	}

}
