/*
 * Clamps each token's start and end offsets to a fixed maximum, and reports that maximum as the
 * final offset at end of stream.
 */
package com.bradato.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Will ensure tokens do not have offset information past a specified maximum
 * value.
 */
public final class MaxOffsetFilter extends TokenFilter {

    private final OffsetAttribute offset;
    private final int maxOffset;

    public MaxOffsetFilter(TokenStream stream, int maxOffset) {
        super(stream);
        this.maxOffset = maxOffset;
        this.offset = addAttribute(OffsetAttribute.class);
    }

    @Override
    public boolean incrementToken() throws IOException {
        if (input.incrementToken()) {
            // For example, with maxOffset 20, a token at 15..25 becomes 15..20 and a token at
            // 22..30 becomes 20..20.
            offset.setOffset(Math.min(maxOffset, offset.startOffset()),
                    Math.min(maxOffset, offset.endOffset()));
            return true;
        }
        return false;
    }

    @Override
    public void end() throws IOException {
        input.end();
        // This is set after input.end(), so the cap replaces whatever final offset the source
        // reported.
        offset.setOffset(maxOffset, maxOffset);
    }
}
