/**
 * The core feature models of a project's configuration (the features element of its XML), read
 * and written with JAXB in the namespace http://www.bradato.com/configuration/features/core. Each
 * feature is applied by its ConfigurationModifier.
 */
@XmlSchema(namespace = "http://www.bradato.com/configuration/features/core", elementFormDefault = XmlNsForm.QUALIFIED)
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
