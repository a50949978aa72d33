/*
 * Indexes one exact BytesRef term with documents only, no frequencies, positions or norms, and
 * stores nothing. The String constructor converts through BytesRef's UTF-8 encoding, and the token
 * stream comes from BytesRefTokenStream, which is given the reuse stream.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.analysis.BytesRefTokenStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.BytesRef;

/**
 * Untokenized field that indexes a single BytesRef term.
 */
public final class BytesRefField extends BradatoField {
  private final BytesRef value;
  
  public BytesRefField(String field, String value) {
    this(field, new BytesRef(value));
  }
  
  public BytesRefField(String field, BytesRef value) {
    super(field);
    this.value = value;
  }
  
  @Override
  public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) {
    return BytesRefTokenStream.valueOf(reuse, this.value);
  }

  @Override
  public IndexOptions indexOptions() {
    return IndexOptions.DOCS;
  }

  @Override
  public boolean omitNorms() {
    return true;
  }

  @Override
  public String stringValue() {
    // Returns null, so toString shows 'null' rather than the bytes.
    return null;
  }

  @Override
  public boolean tokenized() {
    return false;
  }

  @Override
  public boolean storeTermVectors() {
    return false;
  }
}
