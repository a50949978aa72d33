package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

import java.util.Arrays;

/**
 * A boost for the documents of the given ids: 1 for the first, falling evenly with each next one;
 * other documents get none. Written DOCBOOST('id', 'id', ...).
 */
public class DocBoost extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String[] ids;

  public DocBoost(String... ids) {
    super(null);
    // Null ids become an empty array. The array is copied both in and out, so callers cannot
    // change it afterwards.
    this.ids = ids != null ? ids.clone() : new String[0];
  }

  public String[] getIds() {
    return ids.clone();
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.DOUBLE;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("DOCBOOST(");
    for (int i = 0; i < ids.length; i++) {
      if (i > 0) {
        buffer.append(", ");
      }
      appendString(buffer, ids[i]);
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // Order counts: the same ids in another order get other boosts and are not equal.
    return Arrays.equals(ids, ((DocBoost) other).ids);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + Arrays.hashCode(ids);
  }
}
