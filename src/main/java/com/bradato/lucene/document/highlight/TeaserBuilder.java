/*
 * Turns each string passed to it into highlighted teaser fragments through a
 * TokenStreamHighlighter, wrapping the string as StoredValues in the builder's locale and sending
 * the fragments to this function's sink. Time spent highlighting is added to the builder's running
 * total.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.StoredValues;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.search.fields.Teaser;

import java.io.IOException;
import java.util.Locale;

public class TeaserBuilder extends UnaryFunction {

  protected final DocumentBuilder builder;
  protected final Locale locale;

  private final TokenStreamHighlighter highlighter;

  public TeaserBuilder(DocumentBuilder builder, Teaser teaser) throws IOException {
    this.builder = builder;
    this.locale = builder.getLocale();

    this.highlighter = new TokenStreamHighlighter(builder, teaser, getProperties(builder, teaser));
  }

  public FieldArgument getOutput(FieldArgument arg) {
    return highlighter.fragmenter.getArgument(arg, highlighter.getEncoder());
  }

  public Encoder getEncoder() {
    return highlighter.getEncoder();
  }

  @Override
  public FieldType getType() {
    return FieldType.STRING;
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    long startTime = System.nanoTime();
    try {
      highlighter.getFragments(new StoredValues(value.toString(), locale), sink, sinkId);
    } finally {
      // In finally so the time is counted even when highlighting throws.
      builder.incHighlightTimeNanos(System.nanoTime() - startTime);
    }
  }

  /**
   * A teaser without a field name yields null, so the highlighter gets no field definition.
   */
  private static FieldDef getProperties(DocumentBuilder builder, Teaser teaser) throws BradatoIOException {
    String fieldName = teaser.getFieldName();
    return (fieldName != null) ? builder.getFieldInfo(fieldName) : null;
  }

}
