/*
 * Base for one-in, one-out string functions: subclasses supply transform, and StringFunction feeds
 * it each value and forwards the result to the sink.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.document.cast.StringCast;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.UnaryFieldExpression;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public abstract class StringTransform<T extends UnaryFieldExpression> extends UnaryFunctionFactory<T> {
  @Override
  protected abstract StringFunction createFunction(final DocumentContext context,
                                                   final T input, final DataType.Aware arg);

  protected static abstract class StringFunction extends StringCast {
    protected abstract CharSequence transform(final CharSequence input);

    @Override
    public final void addString(final int i, final BytesRef value) throws IOException {
      addString(i, value.utf8ToString());
    }

    @Override
    public final void addString(final int i, final CharSequence value) throws IOException {
      final CharSequence output = transform(value);
      // A null from transform drops the value, and nothing reaches the sink for it.
      if (output != null) {
        sink.addString(sinkId, output);
      }
    }
  }
}
