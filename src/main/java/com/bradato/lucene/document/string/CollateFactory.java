/*
 * Builds an ICU collator from a Collate expression's strength and decomposition settings and the
 * context locale. It wraps the collator in a function that replaces each string value with its
 * collation key bytes. Values arrive either as UTF-8 BytesRef or as CharSequence, and both paths
 * end in the CharSequence overload, which writes the key to the sink as a BINARY value.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.document.cast.StringCast;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.Collate;
import com.ibm.icu.text.Collator;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.util.BytesRef;

public class CollateFactory extends UnaryFunctionFactory<Collate> {

  /**
   * Each listed strength maps to the matching ICU constant. A value outside the switch falls
   * through and throws.
   */
  private static int getStrength(Collate field) {
    switch(field.getStrength()) {
    case PRIMARY: return Collator.PRIMARY;
    case SECONDARY: return Collator.SECONDARY;
    case TERTIARY: return Collator.TERTIARY;
    case IDENTICAL: return Collator.IDENTICAL;
    }
    throw new UnsupportedOperationException("Unsupported Strength: " + field.getStrength());
  }

  /**
   * Only NONE and CANONICAL decomposition are mapped, and any other value throws.
   */
  private static int getDecomposition(Collate field) {
    switch(field.getDecomposition()) {
    case NONE: return Collator.NO_DECOMPOSITION;
    case CANONICAL: return Collator.CANONICAL_DECOMPOSITION;
    }
    throw new UnsupportedOperationException("Unsupported Decomposition: " + field.getDecomposition());
  }

  public static Collator getCollator(Locale locale, Collate field) {
    // When the context has no locale, the collator for the default locale is used.
    Collator c = locale != null ? Collator.getInstance(locale) : Collator.getInstance();
    c.setStrength(getStrength(field));
    c.setDecomposition(getDecomposition(field));
    return c;
  }

  @Override
  protected CollateFunction createFunction(DocumentContext context, Collate field, DataType.Aware arg) {
    return new CollateFunction(getCollator(context.getLocale(), field));
  }

  private final static class CollateFunction extends StringCast {

    private final Collator collator;
    /**
     * A single BytesRef is reused for every call and is repointed at each new key array, so the
     * sink receives the same object each time.
     */
    private final BytesRef buffer = new BytesRef();

    public CollateFunction(Collator collator) {
      this.collator = collator;
    }

    @Override
    public FieldType getType() {
      // BINARY because ICU collation keys are raw bytes that compare bytewise in collation order.
      return FieldType.BINARY;
    }

    @Override
    public void addString(int i, BytesRef value) throws IOException {
      this.addString(i, value.utf8ToString());
    }

    @Override
    public void addString(int i, CharSequence value) throws IOException {
      byte[] key = collator.getCollationKey(value.toString()).toByteArray();
      buffer.bytes = key;
      buffer.length = key.length;
      buffer.offset = 0;
      sink.addBinary(sinkId, buffer);
    }
  }
}
