package com.bradato.app.config.spring;

/**
 * An {@link AieStartedBean} that provides a service to other beans, and is therefore called
 * before the plain ones.
 */
public interface AieStartedServiceBean extends AieStartedBean {
}
