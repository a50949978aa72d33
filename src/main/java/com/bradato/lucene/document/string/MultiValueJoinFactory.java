/*
 * Joins the string values of one expression into a single string, with the configured delimiter
 * between neighbours. The eval path evaluates the whole expression at once and returns a constant.
 * The createArgument path builds a streaming builder instead: it collects values as they arrive,
 * emits the joined text on flush, and can save and restore its partial text.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.UnarySinkArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantString;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.MultiValueJoin;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public class MultiValueJoinFactory extends FieldExpressionFactory<MultiValueJoin> {
  @Override
  public FieldBuffer eval(final DocumentContext context, final MultiValueJoin input) throws IOException {
    final StringBuilder buffer = new StringBuilder();

    // Values are cast to STRING first, so non-string inputs are joined in their string form.
    // Values a, b, c with delimiter "," give "a,b,c", and an empty list gives an empty string.
    final FieldBuffer arg = FieldBuffers.cast(context.eval(input.getExpression()), FieldType.STRING);
    if (arg.size() != 0) {
      // Join all the terms from the list
      buffer.append(arg.getString(0));
      // Starting at index 1 puts the delimiter only between values, never before the first or
      // after the last.
      for (int i=1; i < arg.size(); i++) {
        buffer.append(input.getDelimiter()).append(arg.getString(i));
      }
    }

    return new ConstantString(buffer.toString());
  }

  @Override
  public FieldArgument createArgument(final DocumentBuilder document, final MultiValueJoin expr)
      throws IOException {
    final FieldArgument argument = document.createArgument(expr.getExpression());
    return new MultiValueJoinBuilder(toString(argument), expr.getDelimiter());
  }

  private static final class MultiValueJoinBuilder extends UnarySinkArgument {
    private final String delimiter;
    /**
     * Holds the text joined so far; flush and resetState empty it so the next output starts fresh.
     */
    private final StringBuilder buffer = new StringBuilder();

    public MultiValueJoinBuilder(final FieldArgument argument, final String delimiter) {
      super(argument);
      this.delimiter = delimiter;
    }

    @Override
    public FieldType getType() {
      return FieldType.STRING;
    }

    @Override
    public void addString(final int i, final CharSequence value) {
      // The delimiter is added only once the buffer holds characters, so the first value gets
      // none.
      if (buffer.length() > 0) {
        buffer.append(delimiter);
      }
      buffer.append(value);
    }

    @Override
    public void flush() throws IOException {
      // Emits one joined string to the sink, then clears the buffer so later values are not
      // appended to this output.
      sink.addString(sinkId, buffer.toString());
      buffer.setLength(0);
    }

    @Override
    protected void saveFunctionState(final DataOutput output) throws IOException {
      if (buffer.length() > 0) {
        output.writeString(buffer.toString());
      } else {
        output.writeString("");
      }
    }
    @Override
    protected void addFunctionState(final DataInput input) throws IOException {
      final String value = input.readString();
      // Restoring goes through addString, so saved text is joined onto whatever the buffer already
      // holds, with the delimiter between. An empty saved string adds nothing.
      if (value.length() > 0) {
        addString(0, value);
      }
    }
    @Override
    protected void resetState() {
      buffer.setLength(0);
    }
  }
}
