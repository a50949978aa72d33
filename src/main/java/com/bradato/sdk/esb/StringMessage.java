/*
 * Wraps one string as message content, adding its rough size to the inherited size estimate and
 * its text after a colon to the inherited message string.
 */
package com.bradato.sdk.esb;

/**
 * A message whose content is a string.
 */
public class StringMessage extends AbstractPlatformMessage {

    private static final long serialVersionUID = 3585347283596950170L;

    private String value;

    public StringMessage(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public long getEstimatedSize() {
        // PropertyValues.estimateSize gives 8 for a null value and 40 plus two per character
        // otherwise, so "abc" adds 46.
        return super.getEstimatedSize() + PropertyValues.estimateSize(value);
    }

    @Override
    public String toMessageString() {
        return super.toMessageString() + ": " + value;
    }
}
