/*
 * Base for custom Lucene fields that act as their own field type, so each subclass tunes indexing
 * by overriding the type getters. Defaults are: not stored, not tokenized, not indexed, no doc
 * values, no term vectors, boost 1. The default token stream emits stringValue as one token
 * through a reusable private stream, and numericTokenStream applies the same reuse pattern to
 * numeric streams.
 */
package com.bradato.lucene.index.document;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.NumericTokenStream;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.IndexableFieldType;
import org.apache.lucene.util.BytesRef;

/**
 * Base class for Indexable fields.
 */
public abstract class BradatoField implements IndexableField, IndexableFieldType {
  private final String name;

  public BradatoField(String fieldName) {
    this.name = fieldName;
  }

  @Override
  public final String name() {
    return this.name;
  }

  @Override
  public final IndexableFieldType fieldType() {
    // Because the field is its own type, overriding any type getter in a subclass changes how the
    // field is indexed.
    return this;
  }

  @Override
  public float boost() {
    return 1.0f;
  }

  @Override
  public String toString() {
    // Subclasses that return no string value show as 'null' here.
    return String.format("%s: '%s'", name, stringValue());
  }

  @Override
  public Reader readerValue() {
    return null;
  }

  @Override
  public String stringValue() {
    return null;
  }

  @Override
  public BytesRef binaryValue() {
    return null;
  }

  @Override
  public Number numericValue() {
    return null;
  }
  
  /**
   * Emits the string value as a single token.
   */
  @Override
  public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) throws IOException {
    // The reuse stream is kept only when it is already this private type; anything else is
    // replaced by a new one.
    StringTokenStream stream = (reuse instanceof StringTokenStream ? (StringTokenStream)reuse : new StringTokenStream());
    // reset(String) only sets the value; the indexer's later reset() call arms the stream to emit
    // it.
    return stream.reset(stringValue());
  }

  @Override
  public boolean tokenized() {
    return false;
  }

  @Override
  public boolean stored() {
    return false;
  }

  @Override
  public boolean omitNorms() {
    return false;
  }

  @Override
  public boolean storeTermVectors() {
    return false;
  }

  @Override
  public boolean storeTermVectorPositions() {
    return false;
  }

  @Override
  public boolean storeTermVectorOffsets() {
    return false;
  }

  @Override
  public boolean storeTermVectorPayloads() {
    return false;
  }

  @Override
  public IndexOptions indexOptions() {
    return IndexOptions.NONE;
  }

  @Override
  public DocValuesType docValuesType() {
    return DocValuesType.NONE;
  }

  /**
   * Insures reuse param is an instance of NumericTokenStream with the required precision step.
   * @param reuse Previous TokenStream to try and reuse
   * @param precisionStep Precision step for NumericTokenStream
   * @return Reused or new NumericTokenStream
   */
  public static NumericTokenStream numericTokenStream(TokenStream reuse, int precisionStep) {
    if (reuse instanceof NumericTokenStream) {
      NumericTokenStream stream = (NumericTokenStream)reuse;
      // A stream with a different precision step is not reused, since the step shapes the terms
      // produced; e.g. a reuse stream with step 4 asked for step 8 yields a new stream.
      if (stream.getPrecisionStep() == precisionStep) {
        return stream;
      }
    }
    return new NumericTokenStream(precisionStep);
  }

  private static final class StringTokenStream extends TokenStream {
    /*
     * reset(String) only sets the value; reset() re-arms the stream so the same value
     * is emitted again as one token.
     */
    private final CharTermAttribute term = (CharTermAttribute)addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsets = (OffsetAttribute)addAttribute(OffsetAttribute.class);
    private String value = null;
    private boolean hasNext = false;

    public StringTokenStream reset(String value) {
      this.value = value;
      return this;
    }

    @Override
    public boolean incrementToken() {
      // At most one token is emitted per reset(); the value must be non-null here, or length()
      // throws.
      if (this.hasNext) {
        this.clearAttributes();
        this.term.append(this.value);
        // Offsets span the whole value, e.g. "abc" gives start 0 and end 3.
        this.offsets.setOffset(0, this.value.length());
        this.hasNext = false;
        return true;
      }
      return false;
    }

    @Override
    public void end() {
      final int length = this.value.length();
      // The final offset is the value length, e.g. 3 for "abc".
      this.offsets.setOffset(length, length);
    }

    @Override
    public void reset() {
      this.hasNext = true;
    }

    @Override
    public void close() {
      // After close the value is null, so the stream needs a new reset(String) before it is used
      // again.
      this.value = null;
    }
  }

}
