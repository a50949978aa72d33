package com.bradato.sdk.search.fields;
// SKELETON
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
public abstract class FieldExpression implements Cloneable {
  private String alias;
  protected FieldExpression() {}
  protected FieldExpression(String alias) { this.alias = alias; }
  public abstract boolean isConstant();
  public abstract boolean hasChildren();
  public abstract FieldExpression rewriteChildren(FieldExpressionHandler handler);
  public abstract SchemaField.Type getType(Schema schema);
  protected abstract void toString(StringBuilder buffer, StringMode mode);
  public abstract boolean equalsIgnoreAlias(FieldExpression other);
  public String getAlias() { return alias; }
  public void setAlias(String alias) { this.alias = alias; }
  public boolean containsAlias() { return alias != null; }
  public FieldExpression clone() { try { return (FieldExpression) super.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); } }
  public static class StringMode { public void toString(StringBuilder b, FieldExpression e) {} }
}
