/*
 * Implements a 1-based substring search: the result is the index of search within string, from the
 * start position, plus one, so 0 means not found. rewrite returns a null constant when search or
 * string is a null constant, and folds to a number when all three inputs are constant. eval
 * computes every combination of input values. createArgument builds LocateArgument, which keeps
 * the first value of each input per record and emits one integer on flush.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.TernaryArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.buffer.IntegerBuffer;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.document.constant.ConstantInteger;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.Locate;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * Factory for the Locate field expression.
 */
public class LocateFactory extends FieldExpressionFactory<Locate> {

  /**
   * A non-constant input (null here) is not treated as null; only a constant holding null is.
   */
  private static boolean isNull(ConstantValue value) {
    return value != null && value.isNull();
  }

  @Override
  public FieldExpression rewrite(DocumentContext context, Locate input) {
    ConstantValue search = context.toConstant(input.getSearch());
    ConstantValue string = context.toConstant(input.getString());
    ConstantValue pos = context.toConstant(input.getStartPosition());
    if (isNull(search) || isNull(string)) {
      // A null search or string gives a null result even when the other inputs are not constant.
      return new Constant();
    } else if (search != null && string != null && pos != null) {
      String searchText = search.stringValue();
      String stringText = string.stringValue();
      // Converts to a zero-based offset, so 0 or negative positions act like 1 and a null position
      // searches from the start. For example, position 3 gives offset 2, and "abcabc".indexOf("b",
      // 2) = 4, so the result is 5.
      int startOffset = pos.isNull() ? 0 : Math.max(1, pos.intValue()) - 1;
      return new Constant(stringText.indexOf(searchText, startOffset) + 1);
    }
    return input;
  }


  @Override
  public FieldBuffer eval(DocumentContext context, Locate input) throws IOException {
    FieldBuffer search = FieldBuffers.cast(context.eval(input.getSearch()), FieldType.STRING);
    FieldBuffer string = FieldBuffers.cast(context.eval(input.getString()), FieldType.STRING);
    FieldBuffer pos = FieldBuffers.cast(context.eval(input.getStartPosition()), FieldType.INTEGER);
    if (pos.size() == 0) {
      // A start position with no values defaults to 1.
      pos = new ConstantInteger(1);
    }
    FieldBuffer out = new IntegerBuffer();
    for (int i = 0; i < search.size(); i++) {
      for (int j = 0; j < string.size(); j++) {
        for (int k = 0; k < pos.size(); k++) {
          // Positions of 1 or below search from the start. Results are ordered by search value,
          // then string value, then position.
          out.addInteger(0, string.getString(j).toString().indexOf(search.getString(i).toString(), Math.max(0, pos.getInteger(k) - 1)) + 1);
        }
      }
    }
    return out;
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder context, Locate input) throws IOException {
    FieldArgument search = toString(context.createArgument(input.getSearch()));
    FieldArgument string = toString(context.createArgument(input.getString()));
    FieldArgument pos = toInteger(context.createArgument(input.getStartPosition()));
    return new LocateArgument(search, string, pos);
  }

  private final static class LocateArgument extends TernaryArgument {

    private String search = null;
    private String string = null;
    private int pos = -1;

    public LocateArgument(FieldArgument search, FieldArgument string, FieldArgument pos) {
      super(search, string, pos);
    }

    @Override
    public FieldType getType() {
      return FieldType.INTEGER;
    }

    @Override
    public void addString(int i, CharSequence value) {
      if (i == 0) {
        // Only the first search and string values of a record are kept, and later values are
        // ignored.
        search = search != null ? search : value.toString();
      } else {
        string = string != null ? string : value.toString();
      }
    }

    @Override
    public void addInteger(int i, int value) {
     // Stores the first position as a zero-based offset clamped at 0, so a value of 0 or 1 becomes
     // 0. An offset of -1 means unset, and flush treats it as 0.
     pos = pos < 0 ? Math.max(1, value) - 1 : pos;
    }

    @Override
    public void flush() throws IOException {
      // If search or string had no value, the record emits no result.
      if (search != null && string != null) {
        sink.addInteger(sinkId, string.indexOf(search, Math.max(0, pos)) + 1);
      }
      search = null;
      string = null;
      pos = -1;
    }

    @Override
    protected void saveFunctionState(DataOutput output) throws IOException {
      if (search != null) {
        BooleanField.writeBoolean(output, true);
        output.writeString(search);
      } else {
        BooleanField.writeBoolean(output, false);
      }
      if (string != null) {
        BooleanField.writeBoolean(output, true);
        output.writeString(string);
      } else {
        BooleanField.writeBoolean(output, false);
      }
      // Written as the zero-based offset, or -1 when no position arrived.
      output.writeInt(pos);
    }

    @Override
    protected void addFunctionState(DataInput input) throws IOException {
      // Restoring through addString and addInteger keeps the first-value rule, so values already
      // held take precedence over restored ones.
      if (BooleanField.readBoolean(input)) {
        addString(0, input.readString());
      }
      if (BooleanField.readBoolean(input)) {
        addString(1, input.readString());
      }
      int p = input.readInt();
      if (p >= 0) {
        // the saved offset is zero based, addInteger expects a one based position
        addInteger(2, p + 1);
      }
    }

    @Override
    protected void resetState() {
      search = null;
      string = null;
      pos = -1;
    }
  }

}
