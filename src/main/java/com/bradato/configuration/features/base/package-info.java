/**
 * The base of the configuration's feature models, in the namespace
 * http://www.bradato.com/configuration/features/base.
 */
@XmlSchema(namespace = "http://www.bradato.com/configuration/features/base", elementFormDefault = XmlNsForm.QUALIFIED)
package com.bradato.configuration.features.base;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
