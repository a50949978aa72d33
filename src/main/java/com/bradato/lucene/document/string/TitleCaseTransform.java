/*
 * Applies StringUtils.capitalize to the string form of each value and emits the result. A null
 * return emits nothing, because StringFunction skips null output.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.TitleCase;
import com.bradato.util.StringUtils;

public final class TitleCaseTransform extends StringTransform<TitleCase> {
  @Override
  protected StringFunction createFunction(final DocumentContext context, final TitleCase field, final DataType.Aware arg) {
    return new TitleCaseTransformer();
  }

  private static final class TitleCaseTransformer extends StringFunction {
    @Override
    public CharSequence transform(final CharSequence input) {
      return StringUtils.capitalize(input.toString());
    }
  }
}
