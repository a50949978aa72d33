package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.schema.UserDefinedFieldDef;

import java.util.Arrays;
import java.util.List;

/**
 * A call of a user defined field function declared in the schema. Written UDF('name', a, b, ...);
 * a call of a function name the parser does not know, such as myfunction(a, b), reads as one too.
 */
public class UserDefinedField extends MultiaryExpression {

  private static final long serialVersionUID = 1L;

  private final String name;

  public UserDefinedField(String name, FieldExpression... arguments) {
    super(arguments, null);
    this.name = name;
  }

  public UserDefinedField(String name, List<? extends FieldExpression> arguments) {
    this(name, toArray(arguments));
  }

  public String getName() {
    return name;
  }

  public List<FieldExpression> getArguments() {
    // The list wraps a copy. Setting its elements leaves this call's arguments unchanged, and its
    // size is fixed.
    return Arrays.asList(arguments.clone());
  }

  /**
   * A function's value is never taken as constant.
   */
  @Override
  public boolean isConstant() {
    return false;
  }

  /**
   * The type the schema declares for the function; STRING when it declares none.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    // A null schema, an unknown name and a declaration without a type all give STRING.
    UserDefinedFieldDef def = schema != null ? schema.getUserDefinedField(name) : null;
    return def != null && def.getType() != null ? def.getType() : SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    // Always written in the UDF('name', ...) form, even when it was read as myfunction(a, b).
    buffer.append("UDF(");
    appendString(buffer, name);
    for (FieldExpression arg : arguments) {
      buffer.append(", ");
      mode.toString(buffer, arg);
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return same(name, ((UserDefinedField) other).name);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(name);
  }
}
