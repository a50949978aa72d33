package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The value of a request parameter, converted to the type of the default value, which is used when
 * the request does not set the parameter. Written QUERYPARAMETER('name', default).
 */
public class QueryParameter extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final Constant defaultValue;

  public QueryParameter(String name, Constant defaultValue) {
    super(null);
    this.name = name;
    // A null default becomes new Constant(), so getType and toString always have one.
    this.defaultValue = defaultValue != null ? defaultValue : new Constant();
  }

  public String getName() {
    return name;
  }

  public Constant getDefaultValue() {
    return defaultValue;
  }

  @Override
  public boolean isConstant() {
    // The value comes from the request, not the document, so it is the same for every document.
    return true;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    // The result takes the type of the default value.
    return defaultValue.getType(schema);
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("QUERYPARAMETER(");
    appendString(buffer, name).append(", ");
    // The default is always written in EXPRESSION mode, whatever mode this call was given.
    defaultValue.toString(buffer, StringMode.EXPRESSION);
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    QueryParameter o = (QueryParameter) other;
    return same(name, o.name) && same(defaultValue, o.defaultValue);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(name, defaultValue);
  }
}
