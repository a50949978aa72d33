package com.bradato.app.config.spring;

import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.ObjectUtils;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.xml.BeanDefinitionDecorator;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Attempts to implement the "override" syntax in Spring so that beans can be overridden and their definitions
 * replaced.
 *
 * <pre>
 * {@code
 *   <bean id="myBean" class="class.name.of.a.Processor">
 *     ...
 *   </bean>
 *   <!-- this works to override an existing bean that was defined in another file and replace it with my bean -->
 *   <bean id="someBeanDefinedInAnotherFile" class="com.bradato.app.config.spring.OverrideBeanDefinitionDecorator"
 *   	aiexfig:override="true"/>
 * }
 * </pre>
 */
public class OverrideBeanDefinitionDecorator implements BeanDefinitionDecorator {

	@Override
	public BeanDefinitionHolder decorate(final Node node, final BeanDefinitionHolder definition, final ParserContext parserContext) {

		// This bean is to be overridden,
		// so delete the definition of the bean that we are overriding
		OverrideBeanDefinitionDecorator.handleOverride(node, definition.getBeanName(), parserContext);
		return definition;
	}

	/**
	 * Returns the bean definition registered under the given name, or null if there is none.
	 * @param name
	 */
	private static BeanDefinition getBeanDefinition(final ParserContext context, final String name) {
		try {
			return context.getRegistry().getBeanDefinition(name);
		} catch (final NoSuchBeanDefinitionException e) {
			return null;
		}
	}

	/**
	 * Missing beans are not allowed in this form, so an override naming an unknown bean throws.
	 */
	public static final void handleOverride(final Node node, final String beanName, final ParserContext parserContext) {
		OverrideBeanDefinitionDecorator.handleOverride(node, beanName, parserContext, false);
	}
	/**
	 * This Node is supposed to be marked for overriding.  If it is so marked, then any existing bean definition is deleted.
	 * If it is not so marked, then nothing happens.
	 *
	 * @param node  the node to check for an override directive
	 * @param beanName  the bean to disable
	 * @return true if the bean was found and disabled
	 * @throws BradatoRuntimeException if override is true but no bean by that name exists and missing beans are not allowed.
	 */
	public static final boolean handleOverride(final Node node, final String beanName, final ParserContext parserContext, final boolean allowMissing) {
		// The node must be the override attribute itself; any other node type gives a
		// ClassCastException.
		final Attr attr = (Attr) node;

		// A false or unparseable value does nothing and returns false.
		if (ObjectUtils.parseBoolean(attr.getValue())) {
			if (OverrideBeanDefinitionDecorator.getBeanDefinition(parserContext, beanName) != null) {
				// Removing the earlier definition lets the one now being parsed take its name.
				parserContext.getRegistry().removeBeanDefinition(beanName);
				return true;
			} else if (!allowMissing) {
				throw new BradatoRuntimeException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "Override bean name %s does not exist", beanName);
			}
		}
		return false;
	}
}
