package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The collation key of each value, by the request's locale, so that values sort as that language
 * does. Written COLLATE(expr; strength=STRENGTH, decomposition=DECOMPOSITION).
 */
public class Collate extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Which differences count, as {@link java.text.Collator} strengths.
   */
  public enum Strength {
    PRIMARY,
    SECONDARY,
    TERTIARY,
    IDENTICAL
  }

  /**
   * Whether characters are decomposed first, as {@link java.text.Collator} decompositions.
   */
  public enum Decomposition {
    NONE,
    CANONICAL
  }

  private Strength strength = Strength.TERTIARY;
  private Decomposition decomposition = Decomposition.NONE;

  public Collate(FieldExpression expression) {
    super(expression);
  }

  /**
   * TERTIARY unless set.
   */
  public Strength getStrength() {
    return strength;
  }

  public void setStrength(Strength strength) {
    // Null resets strength to the default, so it is never null and toString can always call name()
    // on it.
    this.strength = strength != null ? strength : Strength.TERTIARY;
  }

  /**
   * NONE unless set.
   */
  public Decomposition getDecomposition() {
    return decomposition;
  }

  public void setDecomposition(Decomposition decomposition) {
    // The same rule as for strength applies here: decomposition is never null.
    this.decomposition = decomposition != null ? decomposition : Decomposition.NONE;
  }

  /**
   * Collation keys are bytes; they count as STRING.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "COLLATE", expression);
    // Both options are always written, defaults included, unlike CONCAT, which leaves its default
    // out.
    buffer.append("; strength=").append(strength.name()).append(", decomposition=").append(decomposition.name()).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    Collate o = (Collate) other;
    return strength == o.strength && decomposition == o.decomposition;
  }

  @Override
  public int hashCode() {
    // Both options are mixed in, so expressions that differ only in them differ in hash as well as
    // in equality.
    return super.hashCode() * 31 + hash(strength, decomposition);
  }
}
