/*
 * Root XML element logging with no attributes or child elements of its own. It adds nothing to
 * SystemFeature, so an empty logging element maps onto it completely.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * The log4j service on every node, with its admin pages.
 */
@XmlRootElement(name = "logging")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logging")
public class Logging extends SystemFeature {

    private static final long serialVersionUID = 1L;
}
