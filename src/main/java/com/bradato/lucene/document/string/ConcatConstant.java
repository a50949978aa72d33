/*
 * Wraps a single string argument in fixed prefix and postfix characters, writing prefix + value +
 * postfix to the sink for each incoming value. A per-record flag notes whether any value arrived.
 * flush emits the default value when none did and then resets the flag, and the flag is also saved
 * and merged through the function-state hooks.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.UnarySinkArgument;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.CharArray;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * Concat of a single argument with a constant prefix and postfix.
 */
public final class ConcatConstant extends UnarySinkArgument {

  private final char[] prefix;
  private final char[] postfix;
  /**
   * The combined length of prefix and postfix, reused to size every result array.
   */
  private final int defaultLength;
  private final String defaultValue;

  private boolean nullValue = true;

  public ConcatConstant(FieldArgument arg, char[] prefix, char[] postfix) {
    // By default a record with no value yields prefix plus postfix. For example, "<" and ">" give
    // "<>".
    this(arg, prefix, postfix, new String(prefix) + new String(postfix));
  }

  public ConcatConstant(FieldArgument arg, char[] prefix, char[] postfix, String defaultValue) {
    super(arg);
    this.prefix = prefix;
    this.postfix = postfix;
    this.defaultValue = defaultValue;
    this.defaultLength = prefix.length + postfix.length;
  }

  @Override
  public FieldType getType() {
    return FieldType.STRING;
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    int vlen = value.length();
    // For example, prefix "a", value "bc" and postfix "d" give a 4-char array holding "abcd".
    char[] result = new char[defaultLength + vlen];
    System.arraycopy(prefix, 0, result, 0, prefix.length);
    for (int c = 0; c < vlen; c++) {
      result[prefix.length + c] = value.charAt(c);
    }
    System.arraycopy(postfix, 0, result, prefix.length + vlen, postfix.length);
    sink.addString(sinkId, new CharArray(result));
    nullValue = false;
  }

  @Override
  public void flush() throws IOException {
    // A null defaultValue, possible only through the four-argument constructor, means records
    // without values emit nothing.
    if (nullValue && defaultValue != null) {
      sink.addString(sinkId, defaultValue);
    }
    nullValue = true;
  }

  @Override
  protected void saveFunctionState(DataOutput output) throws IOException {
    BooleanField.writeBoolean(output, nullValue);
  }

  @Override
  protected void addFunctionState(DataInput input) throws IOException {
    // The merged flag stays true only if both the saved state and the current state saw no value,
    // so a value on either side clears it.
    nullValue = BooleanField.readBoolean(input) && nullValue;
  }

  @Override
  protected void resetState() {
    nullValue = true;
  }
}
