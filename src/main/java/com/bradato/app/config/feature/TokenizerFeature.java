/*
 * Turns a tokenizer model into two singleton Spring bean definitions and then publishes the model
 * to the tokenizer repository. The first definition is the tokenizer class itself with the model's
 * properties. The second is a TokenizerReference that points to that bean by name and carries
 * name, group and locales. modify stores the model in a field so getModel returns it afterwards;
 * before modify runs, getModel returns null.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.configuration.features.core.TokenizerModel;
import com.bradato.configuration.features.core.TokenizerProperty;
import com.bradato.platform.tokenizer.TokenizerReference;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;

/**
 * Registers a tokenizer bean and a TokenizerReference pointing to it.
 */
public class TokenizerFeature implements ConfigurationModifier<TokenizerModel> {
	private final BradatoLogger log = BradatoLogger.getLogger(TokenizerFeature.class);

	private TokenizerModel model;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void modify(TokenizerModel tm, Configuration cfg, Node currentNode) throws BradatoException {
		this.model = tm;

		String beanName = null;

		// A model without a class registers nothing and throws, so no bean, reference or
		// repository entry is created for it.
		if (model.isSetClazz()) {
			beanName = "tokenizer-" + model.getName() + "-bean";
			BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(model.getClazz());
			builder.setScope("singleton");

			// process and add any dynamic children
			if(model.isSetProperty()) {
                for(TokenizerProperty prop : model.getProperty()) {
                	// Each property is set on the bean by name through Spring property injection,
                	// so the tokenizer class needs a matching writable property.
                	builder.addPropertyValue(prop.getName(), prop.getValue());
                }
            }

			// now add the tokenizer to the application context
			cfg.getApplicationContext().registerBeanDefinition(beanName, builder.getBeanDefinition());

			// make a reference definition for the bean we just did.
			BeanDefinitionBuilder ref = BeanDefinitionBuilder.genericBeanDefinition(TokenizerReference.class);
			ref.setScope("singleton");

			// Links to the tokenizer bean by the name built above, for example tokenizer-std-bean
			// for a tokenizer named std.
			ref.addPropertyReference("tokenizer", beanName);
			ref.addPropertyValue("name", model.getName());
			ref.addPropertyValue("group", model.getGroup());

			if (tm.isSetLocales()) {
				List<Locale> locales = new ArrayList<>();
				// The string is split on commas without trimming, so "en,fr" yields two entries.
				// Entries that fail the validity check are logged and skipped, so the list may end
				// up empty.
				for (String localeString : tm.getLocales().split(",")) {
					Locale locale = LocaleUtils.parseLocale(localeString);
					if (LocaleUtils.isValidLocale(locale)) {
						locales.add(locale);
					}
					else {
						log.warn(PlatformError.INVALID_LOCALE, "Invalid locale '%s' specified for tokenizer %s." , localeString, model.getName());
					}
				}
				ref.addPropertyValue("locales", locales);
			}

			// The reference bean is named like the tokenizer bean but with a -ref suffix, for
			// example tokenizer-std-ref.
			cfg.getApplicationContext().registerBeanDefinition("tokenizer-" + model.getName() + "-ref", ref.getBeanDefinition());
			// the node's tokenizer repository (its engines') and tokenizer service read the published models
			ZooKeeperRepository.getTokenizerRepository().put(model.getName(), model);

		} else {
			throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "No 'class' specified for tokenizer %s", model.getName());
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSingleton() {
		return false;
	}

	/** @return the model corresponding to this tokenizer. */
	public TokenizerModel getModel() {
		return model;
	}

}
