/*
 * Holds an input expression, an ordered list of condition/output cases and a default output, with
 * cases appended by addCase and exposed only as a read-only list. isConstant, rewriteChildren,
 * toString and equality all walk the input, the default and every case, while getType looks only
 * at the outputs and the default. rewriteChildren returns this when no child changed, and
 * otherwise returns a clone carrying the new children, so an untouched tree keeps its identity.
 * toString writes the cases in insertion order between the input and the default, matching the
 * SWITCH syntax.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The output of the first case whose condition equals the input, else the default output.
 * Written SWITCH(input, condition, output, condition, output, ..., default).
 */
public class Switch extends FieldExpression {

  private static final long serialVersionUID = 1L;

  /**
   * A condition and the output used when the input equals it.
   */
  public static class Case implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final, so rewriteChildren builds a new Case instead of changing an existing
     * one.
     */
    private final FieldExpression condition;
    private final FieldExpression output;

    public Case(FieldExpression condition, FieldExpression output) {
      this.condition = condition;
      this.output = output;
    }

    public FieldExpression getCondition() {
      return condition;
    }

    public FieldExpression getOutput() {
      return output;
    }

    @Override
    public boolean equals(Object other) {
      // This equality is what cases.equals uses in equalsIgnoreAlias, so two switches match only
      // with the same cases in the same order.
      return other instanceof Case && same(condition, ((Case) other).condition) && same(output, ((Case) other).output);
    }

    @Override
    public int hashCode() {
      return hash(condition, output);
    }
  }

  private FieldExpression input;
  private FieldExpression defaultOutput;
  /**
   * Order matters: the first case whose condition equals the input wins, and toString writes the
   * cases in this order.
   */
  private ArrayList<Case> cases = new ArrayList<Case>();

  public Switch(FieldExpression input, FieldExpression defaultOutput) {
    // The null goes to the base class as the alias, so a switch built here starts with none.
    super(null);
    this.input = input;
    this.defaultOutput = defaultOutput;
  }

  public FieldExpression getInput() {
    return input;
  }

  public FieldExpression getDefaultOutput() {
    return defaultOutput;
  }

  public void setDefaultOutput(FieldExpression defaultOutput) {
    this.defaultOutput = defaultOutput;
  }

  public void addCase(Case c) {
    cases.add(c);
  }

  public List<Case> getCases() {
    return Collections.unmodifiableList(cases);
  }

  @Override
  public boolean isConstant() {
    // An empty case list leaves the answer to the input and the default alone.
    if (!isConstant(input) || !isConstant(defaultOutput)) {
      return false;
    }
    for (Case c : cases) {
      if (!isConstant(c.condition) || !isConstant(c.output)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean hasChildren() {
    return true;
  }

  @Override
  public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
    boolean changed = false;
    FieldExpression newInput = rewrite(handler, input);
    FieldExpression newDefault = rewrite(handler, defaultOutput);
    // The loop below can only set changed to true, never back to false.
    changed = newInput != input || newDefault != defaultOutput;
    ArrayList<Case> newCases = new ArrayList<Case>(cases.size());
    for (Case c : cases) {
      FieldExpression condition = rewrite(handler, c.condition);
      FieldExpression output = rewrite(handler, c.output);
      // Identity, not equals, decides: an unchanged case object is reused, and a new Case is made
      // only when the handler returned a different object.
      if (condition != c.condition || output != c.output) {
        changed = true;
        newCases.add(new Case(condition, output));
      } else {
        newCases.add(c);
      }
    }
    if (!changed) {
      return this;
    }
    // The clone is given newCases, so the original's list and children stay as they were.
    Switch copy = clone();
    copy.input = newInput;
    copy.defaultOutput = newDefault;
    copy.cases = newCases;
    return copy;
  }

  @Override
  public Switch clone() {
    Switch copy = (Switch) super.clone();
    // The list is copied so that addCase on the copy leaves the original alone; the Case objects
    // themselves are shared.
    copy.cases = new ArrayList<Case>(cases);
    return copy;
  }

  /**
   * The common type of the outputs and the default output.
   */
  @Override
  public SchemaField.Type getType(Schema schema) {
    // The type starts from the default and is coerced with each output in turn; the input and the
    // conditions play no part, and a null result falls back to INTEGER.
    SchemaField.Type type = typeOf(defaultOutput, schema);
    for (Case c : cases) {
      type = coerce(type, typeOf(c.output, schema));
    }
    return type != null ? type : SchemaField.Type.INTEGER;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("SWITCH(");
    mode.toString(buffer, input);
    for (Case c : cases) {
      buffer.append(", ");
      mode.toString(buffer, c.condition);
      buffer.append(", ");
      mode.toString(buffer, c.output);
    }
    // The default comes last, so one case prints as SWITCH(x, 1, 'a', 'b').
    buffer.append(", ");
    mode.toString(buffer, defaultOutput);
    buffer.append(')');
  }

  @Override
  public boolean equalsIgnoreAlias(FieldExpression other) {
    // The exact class check keeps subclasses from comparing equal to a plain Switch.
    if (other instanceof Switch && other.getClass() == getClass()) {
      Switch o = (Switch) other;
      return same(input, o.input) && same(defaultOutput, o.defaultOutput) && cases.equals(o.cases);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(input, defaultOutput, cases);
  }
}
