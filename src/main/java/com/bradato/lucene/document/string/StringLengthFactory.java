/*
 * Maps each string value to its length as an INTEGER, decoding byte values as UTF-8 first.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.document.cast.StringCast;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.StringLength;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public class StringLengthFactory extends UnaryFunctionFactory<StringLength> {
  @Override
  protected StringLengthFunction createFunction(final DocumentContext context,
                                                final StringLength input, final DataType.Aware arg) {
    return new StringLengthFunction();
  }

  private static final class StringLengthFunction extends StringCast {
    @Override
    public FieldType getType() {
      return FieldType.INTEGER;
    }

    @Override
    public void addString(final int i, final BytesRef value) throws IOException {
      addString(i, value.utf8ToString());
    }

    @Override
    public void addString(final int i, final CharSequence value) throws IOException {
      // length() counts UTF-16 chars, not bytes or code points. "é" gives 1 although its UTF-8
      // form is 2 bytes, and a character outside the Basic Multilingual Plane gives 2.
      sink.addInteger(sinkId, value.length());
    }
  }
}
