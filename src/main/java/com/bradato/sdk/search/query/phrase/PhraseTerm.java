package com.bradato.sdk.search.query.phrase;

import com.bradato.sdk.token.TokenAnnotation;

import java.util.EnumSet;

/**
 * A leaf of the phrase tree: one term's text and the token annotations the tokenizer gave it
 * (case sensitive, protected, multipart, not indexed, ...).
 */
public abstract class PhraseTerm extends Phrase {

    private static final long serialVersionUID = 1L;

    private String text;
    /**
     * Null until the first annotation is added: EnumSet.of takes the enum type from its argument,
     * so the set is created only once an annotation is known.
     */
    private EnumSet<TokenAnnotation> annotations;

    protected PhraseTerm(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean containsAnnotation(TokenAnnotation annotation) {
        return annotations != null && annotations.contains(annotation);
    }

    public void addAnnotation(TokenAnnotation annotation) {
        if (annotations == null) {
            annotations = EnumSet.of(annotation);
        } else {
            annotations.add(annotation);
        }
    }

    @Override
    public PhraseTerm clone() {
        PhraseTerm clone = (PhraseTerm) super.clone();
        if (annotations != null) {
            // EnumSet is mutable, so the copy gets its own set; otherwise addAnnotation on one
            // term would show in the other.
            clone.annotations = EnumSet.copyOf(annotations);
        }
        return clone;
    }

    /** Writes the text, quoted when it holds spaces or quotes. */
    protected void appendText(StringBuilder buffer) {
        // Text with a quote but no space is quoted too, and inner quotes become \". E.g. a "b" c
        // is written "a \"b\" c". Null text appends "null".
        if (text != null && (text.indexOf(' ') >= 0 || text.indexOf('"') >= 0)) {
            buffer.append('"').append(text.replace("\"", "\\\"")).append('"');
        } else {
            buffer.append(text);
        }
    }
}
