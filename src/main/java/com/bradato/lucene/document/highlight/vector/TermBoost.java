/*
 * Default term weighting that gives every term a boost of 1. The shared instance is used where no
 * index reader is available.
 */
package com.bradato.lucene.document.highlight.vector;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public class TermBoost {

    private static final TermBoost INSTANCE = new TermBoost();

    protected TermBoost() {
    }

    public float getBoost(BytesRef term) throws IOException {
        return 1.0f;
    }

    public static TermBoost getInstance() {
        return INSTANCE;
    }
}
