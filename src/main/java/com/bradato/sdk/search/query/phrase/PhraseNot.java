/*
 * An operator with one include phrase and one exclude phrase. Rewriting runs the handler on the
 * include child first, then on the exclude child. Unlike list operators, a child rewritten to null
 * is kept as null here, not dropped. Cloning copies each non-null child, and the text form is
 * NOT(include, exclude).
 */
package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;

/**
 * Matches where the include phrase matches and the exclude phrase does not overlap it.
 */
public class PhraseNot extends Phrase {

    private static final long serialVersionUID = 1L;

    private Phrase includePhrase;
    private Phrase excludePhrase;

    public PhraseNot(Phrase includePhrase, Phrase excludePhrase) {
        this.includePhrase = includePhrase;
        this.excludePhrase = excludePhrase;
    }

    public Phrase getIncludePhrase() {
        return includePhrase;
    }

    public Phrase getExcludePhrase() {
        return excludePhrase;
    }

    @Override
    protected void rewriteChildren(PhraseHandler handler) {
        includePhrase = PhraseList.rewrite(includePhrase, handler);
        excludePhrase = PhraseList.rewrite(excludePhrase, handler);
    }

    @Override
    public PhraseNot clone() {
        PhraseNot clone = (PhraseNot) super.clone();
        clone.includePhrase = includePhrase != null ? includePhrase.clone() : null;
        clone.excludePhrase = excludePhrase != null ? excludePhrase.clone() : null;
        return clone;
    }

    @Override
    protected void appendTo(StringBuilder buffer) {
        // Both children are written with their boost and parameters, and a null child is written
        // as "null".
        buffer.append("NOT(").append(includePhrase).append(", ").append(excludePhrase).append(')');
    }
}
