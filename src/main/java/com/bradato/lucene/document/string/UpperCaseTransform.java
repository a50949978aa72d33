/*
 * Upper-cases each string value, using the context locale when one is set.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.UpperCase;

import java.util.Locale;

public final class UpperCaseTransform extends StringTransform<UpperCase> {
  @Override
  protected StringFunction createFunction(final DocumentContext context, final UpperCase field, final DataType.Aware arg) {
    final Locale locale = context.getLocale();
    // Without a context locale, toUpperCase() uses the JVM default locale, so results can differ
    // between machines, for example for "i" under a Turkish default.
    return (locale != null) ? new UpperCaseLocale(locale) : new UpperCaseTransformer();
  }

  private static final class UpperCaseTransformer extends StringFunction {
    @Override
    public CharSequence transform(final CharSequence input) {
      return input.toString().toUpperCase();
    }
  }

  private static final class UpperCaseLocale extends StringFunction {
    private final Locale locale;

    public UpperCaseLocale(final Locale locale) {
      this.locale = locale;
    }

    @Override
    public CharSequence transform(final CharSequence input) {
      return input.toString().toUpperCase(locale);
    }
  }
}
