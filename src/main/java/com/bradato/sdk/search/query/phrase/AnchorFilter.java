package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;

/**
 * Anchors a phrase to the enclosing scope (the whole field value when there is none): it must
 * start it, end it, equal it, or score by how completely it fills it.
 */
public class AnchorFilter extends Phrase {

    private static final long serialVersionUID = 1L;

    public enum AnchorMode {
        STARTSWITH,
        ENDSWITH,
        EQUALS,
        COMPLETENESS
    }

    private Phrase phrase;
    private final AnchorMode mode;

    public AnchorFilter(AnchorMode mode, Phrase phrase) {
        this.mode = mode;
        this.phrase = phrase;
    }

    public AnchorMode getMode() {
        return mode;
    }

    public Phrase getPhrase() {
        return phrase;
    }

    @Override
    protected void rewriteChildren(PhraseHandler handler) {
        // A null phrase stays null, and the handler's result, which may be null, replaces the
        // phrase.
        phrase = PhraseList.rewrite(phrase, handler);
    }

    @Override
    public AnchorFilter clone() {
        AnchorFilter clone = (AnchorFilter) super.clone();
        // The mode is an enum and final, so it is shared; the phrase is deep-copied so the two
        // filters can be rewritten independently.
        clone.phrase = phrase != null ? phrase.clone() : null;
        return clone;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        // Written as the mode name, e.g. STARTSWITH(...), with a null phrase shown as "null".
        buffer.append(mode).append('(').append(phrase).append(')');
    }
}
