package com.bradato.sdk.search.fields;

/**
 * Evaluates an expression on the documents of a named clause of a join, ".root" being the main
 * document. Written CLAUSE(expr, 'clause').
 */
public class ClauseContext extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final String clauseName;

  public ClauseContext(FieldExpression expression, String clauseName) {
    this(expression, clauseName, null);
  }

  public ClauseContext(FieldExpression expression, String clauseName, String alias) {
    super(expression, alias);
    // The clause name is not checked. ".root" names the main document.
    this.clauseName = clauseName;
  }

  /**
   * The stored field of that name, in the clause.
   */
  public ClauseContext(String fieldName, String clauseName) {
    // A bare name is read as a stored field of the clause's documents.
    this(new StoredField(fieldName), clauseName, null);
  }

  public ClauseContext(String fieldName, String clauseName, String alias) {
    this(new StoredField(fieldName), clauseName, alias);
  }

  public String getClauseName() {
    return clauseName;
  }

  /**
   * Never constant, so that optimizers see the clause even around a constant.
   */
  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "CLAUSE", expression);
    buffer.append(", ");
    // The clause name is written as a string, giving CLAUSE(expr, 'clause').
    appendString(buffer, clauseName).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // The same expression in two clauses is not equal.
    return same(clauseName, ((ClauseContext) other).clauseName);
  }

  @Override
  public int hashCode() {
    // The clause name is mixed in so the same expression in different clauses hashes apart.
    return super.hashCode() * 31 + hash(clauseName);
  }
}
