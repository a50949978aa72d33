/*
 * Turns a Teaser request into a field argument that yields teaser text for each document.
 * createArgument passes the teaser's expression to resolve. resolve unwraps clause contexts
 * recursively, switching the builder's clause context while it does so. It then picks a
 * highlighter for stored fields, or a TeaserBuilder for any other expression. Both paths can wrap
 * their result in a CoalesceArgument together with the encoded stored value of a fallback field.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.ClauseProducer;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.StringBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.lucene.document.logical.CoalesceArgument;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.util.ObjectUtils;

import java.io.IOException;

public class TeaserFactory extends FieldExpressionFactory<Teaser> {

  /**
   * Direct evaluation always yields a NullValue; the teaser text comes from the argument that
   * createArgument builds.
   */
  @Override
  public FieldBuffer eval(DocumentContext context, Teaser input) throws IOException {
    return new NullValue();
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, Teaser teaser) throws IOException {
    return resolve(document, teaser, teaser.getExpression());
  }

  public FieldArgument resolve(DocumentBuilder document, Teaser teaser, FieldExpression source) throws IOException {
    if (source instanceof ClauseContext) {
      ClauseContext context = (ClauseContext) source;
      // setClauseContext returns the previous producer, so the finally block can restore it even
      // when resolving the inner expression throws; otherwise later arguments would be built under
      // this clause.
      ClauseProducer previous = document.setClauseContext(context.getClauseName());
      try{
        return resolve(document, teaser, context.getExpression());
      } finally {
        document.restoreClauseContext(previous);
      }
      
    }
    // A stored field is highlighted from the field itself, while any other expression is reduced
    // to its string value and handed to a TeaserBuilder.
    if (source instanceof StoredField) {
      return getHighlighter(document, teaser, (StoredField) source);
    }
    return getTeaserBuilder(document, teaser, source);
  }


  /**
   * A null fallback name returns the field itself, which getHighlighter treats as no fallback. An
   * empty name returns null, which also disables it. Any other name is looked up through
   * getFieldInfo.
   */
  private FieldDef getFallback(DocumentBuilder context, Teaser teaser, FieldDef field) throws IOException {
    HighlightProperties properties = field.getProperties().highlight;
    String fallbackField = ObjectUtils.getDefault(teaser.getFallbackField(), properties.fallbackField);

    if (fallbackField != null) {
      if (fallbackField.length() == 0) {
        return null;
      }
      return context.getFieldInfo(fallbackField);
    }
    return field;
  }

  private FieldArgument fallback(DocumentBuilder context, FieldArgument arg, FieldDef fallback, Encoder encoder) {
    FieldArgument decoder = CustomArgument.valueOf(fallback);
    // The decoder is registered for the fallback field's stored value so that the coalesced
    // argument has that value to fall back on.
    context.registerStoredField(fallback, decoder);

    return new CoalesceArgument(
            new StringBuffer(),
            arg,
            new FallbackCollector(encoder).apply(decoder));
  }

  private FieldArgument getHighlighter(DocumentBuilder document, Teaser teaser, final StoredField source) throws IOException {
    FieldDef field = document.getFieldInfo(source.getFieldName());
    FieldDef fallback = getFallback(document, teaser, field);
    Highlighter reader = getHighlighter(document, teaser, field);

    // The reference comparison detects the case where getFallback returned the field itself, which
    // then needs no wrapping.
    if (fallback != null && fallback != field) {
      return fallback(document, reader.getArgument(), fallback, reader.getEncoder());
    }
    return reader.getArgument();
  }

  private FieldArgument getTeaserBuilder(DocumentBuilder document, Teaser teaser, FieldExpression source) throws IOException {
    FieldArgument arg = toString(document.createArgument(source));
    TeaserBuilder builder = new TeaserBuilder(document, teaser);
    String fallback = teaser.getFallbackField();

    // Only the teaser's own fallbackField is consulted here; the field's highlight properties play
    // no part for computed expressions.
    if (fallback != null) {
      return fallback(document,
              builder.getOutput(builder.apply(arg)),
              document.getFieldInfo(fallback),
              builder.getEncoder());

    }
    return builder.getOutput(builder.apply(arg));
  }

  /**
   * A tokenizer set on the teaser forces on-the-fly tokenizing. Otherwise term vectors are used
   * only when the field's highlight mode is INDEX or OFFSETS, and DOCUMENT mode tokenizes the
   * stored text.
   */
  private Highlighter getHighlighter(DocumentBuilder builder, Teaser info, FieldDef field) throws IOException {
    if (info.getTokenizer() != null) {
      return new TokenStreamHighlighter(builder, info, field);
    }
    
    if (field.getProperties().highlight.mode.isTermVector()) {
      return new TermVectorHighlighter(builder, info, field);
    }
    return new TokenStreamHighlighter(builder, info, field);
  }
}
