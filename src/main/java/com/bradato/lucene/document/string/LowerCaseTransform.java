/*
 * Lower-cases each string value, choosing a locale-specific function when the context has a locale
 * and falling back to the locale-free String.toLowerCase() otherwise.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.LowerCase;

import java.util.Locale;

/**
 * Converts to lower case.
 */
public final class LowerCaseTransform extends StringTransform<LowerCase> {

  @Override
  protected StringFunction createFunction(DocumentContext context, LowerCase field, DataType.Aware arg) {
    Locale locale = context.getLocale();
    return locale != null ? new LowerCaseLocale(locale) : new LowerCaseTransformer();
  }

  private static final class LowerCaseTransformer extends StringFunction {

    @Override
    public CharSequence transform(CharSequence input) {
      // toLowerCase() without an argument applies the JVM default locale's rules.
      return input.toString().toLowerCase();
    }
  }

  private static final class LowerCaseLocale extends StringFunction {

    private final Locale locale;

    public LowerCaseLocale(Locale locale) {
      this.locale = locale;
    }

    @Override
    public CharSequence transform(CharSequence input) {
      // Uses the context locale's casing rules, which can differ from the default locale's for
      // some characters.
      return input.toString().toLowerCase(locale);
    }
  }
}
