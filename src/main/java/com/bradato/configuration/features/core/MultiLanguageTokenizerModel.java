/*
 * Root XML element multiLanguageTokenizer, a SystemFeature with three read-only string attributes:
 * group, fallbackTokenizer and fallbackLocale. Nothing here supplies defaults or checks the
 * values. Each getter returns null when its attribute is absent, and callers decide what a missing
 * fallback means.
 */
package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * A tokenizer that picks a tokenizer by locale, with the tokenizer and locale to fall back to.
 */
@XmlRootElement(name = "multiLanguageTokenizer")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multiLanguageTokenizerModel")
public class MultiLanguageTokenizerModel extends SystemFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "group")
    private String group;

    @XmlAttribute(name = "fallbackTokenizer")
    private String fallbackTokenizer;

    /**
     * Kept as raw text; it is not parsed into a Locale here.
     */
    @XmlAttribute(name = "fallbackLocale")
    private String fallbackLocale;

    public String getGroup() {
        return group;
    }

    public String getFallbackTokenizer() {
        return fallbackTokenizer;
    }

    public String getFallbackLocale() {
        return fallbackLocale;
    }
}
