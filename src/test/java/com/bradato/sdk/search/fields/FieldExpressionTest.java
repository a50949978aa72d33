/*
 * Tests field expressions: rewriting by a handler, lifting a clause context with FieldOptimizer,
 * equality with and without aliases, result types taken from a schema, and constant detection.
 * A_TO_B swaps stored field "a" for "b" and otherwise recurses through rewriteChildren. This lets
 * the tests check that a rewrite builds new nodes only where something changed and leaves the
 * input tree as it was.
 */
package com.bradato.sdk.search.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradato.lucene.document.FieldOptimizer;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

import org.junit.Test;

public class FieldExpressionTest {

  /** Replaces stored field "a" with stored field "b". */
  private static final FieldExpressionHandler A_TO_B = new FieldExpressionHandler() {
    @Override
    public FieldExpression handleFieldExpression(FieldExpression input) {
      // Only a StoredField named "a" is replaced. Every other node goes through rewriteChildren,
      // which passes its children back to this handler.
      if (input instanceof StoredField && ((StoredField) input).getFieldName().equals("a")) {
        return new StoredField("b");
      }
      return input.rewriteChildren(this);
    }
  };

  @Test
  public void rewritingCopiesOnlyWhatChanges() {
    Compare compare = new Compare(Compare.Operator.EQ, new StoredField("a"), new Constant(1));
    Switch sw = new Switch(new StoredField("x"), new Constant(0));
    sw.addCase(new Switch.Case(new Constant(1), new StoredField("a")));
    // The four inputs hold "a" in different child slots: a compare operand, a function argument, a
    // switch case result, and a concat part.
    FieldExpression[] inputs = { compare, new UpperCase(new StoredField("a")), sw,
        new Concat(new Constant("x"), new StoredField("a")) };
    for (FieldExpression input : inputs) {
      String before = input.toString();
      FieldExpression result = A_TO_B.handleFieldExpression(input);
      // The rewrite returns a new object, and the next check confirms that the input's text is
      // unchanged.
      assertNotSame(input, result);
      assertEquals(before, input.toString());
      // The expected text swaps each "a" that follows an opening parenthesis or a space for "b".
      assertEquals(before.replace("(a", "(b").replace(" a", " b"), result.toString());
      // nothing to change: the same object comes back
      assertSame(result, A_TO_B.handleFieldExpression(result));
    }
  }

  @Test
  public void optimizerLiftsTheSharedClauseContext() {
    Compare compare = new Compare(Compare.Operator.GT, new ClauseContext("price", "orders"), new Constant(10));
    compare.setAlias("expensive");
    String before = compare.toString();

    // The optimizer moves the operand's ClauseContext outward to wrap the whole comparison, giving
    // CLAUSE((price > 10), 'orders'). The alias "expensive" goes onto the wrapper, and the input
    // stays unchanged.
    FieldExpression result = new FieldOptimizer().handleFieldExpression(compare);

    assertEquals("CLAUSE((price > 10), 'orders') AS expensive", result.toString());
    assertEquals(before, compare.toString());

    // a context around a context keeps the inner one, with the outer alias
    FieldExpression nested = new ClauseContext(new ClauseContext("price", "orders"), ".root", "p");
    // The inner 'orders' clause is kept and the outer ".root" is dropped, but the outer alias "p"
    // carries over.
    assertEquals("CLAUSE(price, 'orders') AS p", new FieldOptimizer().handleFieldExpression(nested).toString());

    // two different clauses stay where they are
    Compare mixed = new Compare(Compare.Operator.EQ, new ClauseContext("a", "x"), new ClauseContext("b", "y"));
    // The operands sit in different clauses ("x" and "y"), so there is no shared context to lift
    // and the result equals the input.
    assertEquals(mixed, new FieldOptimizer().handleFieldExpression(mixed));
  }

  @Test
  public void equalityIgnoresAliasOnlyWhereAsked() {
    FieldExpression a = new UpperCase(new StoredField("t"));
    FieldExpression b = new UpperCase(new StoredField("t"));
    b.setAlias("u");
    // equalsIgnoreAlias matches despite b's alias, while equals does not. The hash codes still
    // agree, so the hash ignores the alias.
    assertTrue(a.equalsIgnoreAlias(b));
    assertNotEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    assertFalse(a.equalsIgnoreAlias(new LowerCase(new StoredField("t"))));
    // Integer 1 and Long 1 are not equal, so the type of a constant's value counts.
    assertFalse(new Constant(1).equalsIgnoreAlias(new Constant(1L)));

    // without an alias, an expression is named by its text and a field by its name
    assertEquals("UPPERCASE(t)", a.getAlias());
    assertFalse(a.containsAlias());
    // A stored field's default alias is its name, spaces included.
    assertEquals("my field", new StoredField("my field").getAlias());
    assertEquals("u", b.getAlias());
  }

  @Test
  public void typesFollowTheEngineRules() {
    Schema schema = new Schema("s");
    schema.addField(new SchemaField("price", SchemaField.Type.MONEY));
    schema.addField(new SchemaField("count", SchemaField.Type.INTEGER));
    // "*_d" is a pattern field, so any name ending in _d is typed DOUBLE.
    schema.addField(new SchemaField("*_d", SchemaField.Type.DOUBLE));
    StoredField price = new StoredField("price");
    StoredField count = new StoredField("count");

    assertEquals(SchemaField.Type.DOUBLE, new StoredField("x_d").getType(schema));
    // A field the schema doesn't know is typed STRING.
    assertEquals(SchemaField.Type.STRING, new StoredField("unknown").getType(schema));
    // Branches of MONEY and INTEGER give MONEY, while a string branch makes the whole condition
    // STRING.
    assertEquals(SchemaField.Type.MONEY, new Condition(new Constant(true), price, count).getType(schema));
    assertEquals(SchemaField.Type.STRING, new Condition(new Constant(true), price, new Constant("x")).getType(schema));
    // An empty constant doesn't affect the type, so Coalesce takes INTEGER from count.
    assertEquals(SchemaField.Type.INTEGER, new Coalesce(new Constant(), count).getType(schema));
    // SUM of INTEGER widens to LONG. AVG keeps MONEY for price but gives DOUBLE for the integer
    // count.
    assertEquals(SchemaField.Type.LONG, new AggregateExpression(AggregateExpression.Method.SUM, count).getType(schema));
    assertEquals(SchemaField.Type.MONEY, new AggregateExpression(AggregateExpression.Method.AVG, price).getType(schema));
    assertEquals(SchemaField.Type.DOUBLE, new AggregateExpression(AggregateExpression.Method.AVG, count).getType(schema));
    // ADD of INTEGER and MONEY gives MONEY, while POW gives DOUBLE even for two integers.
    assertEquals(SchemaField.Type.MONEY, new BinaryMathExpression(BinaryMathExpression.Method.ADD, count, price).getType(schema));
    assertEquals(SchemaField.Type.DOUBLE, new BinaryMathExpression(BinaryMathExpression.Method.POW, count, count).getType(schema));
    // An int default and a 2.5F case combine to FLOAT.
    Switch sw = new Switch(count, new Constant(1));
    sw.addCase(new Switch.Case(new Constant(2), new Constant(2.5F)));
    assertEquals(SchemaField.Type.FLOAT, sw.getType(schema));
  }

  @Test
  public void constantsAreThoseWithoutDocumentValues() {
    // A QueryParameter around a constant counts as constant, a stored field does not, and RANDOM
    // is not constant even with a constant argument.
    assertTrue(new Compare(Compare.Operator.EQ, new Constant(1), new QueryParameter("p", new Constant(2))).isConstant());
    assertFalse(new Compare(Compare.Operator.EQ, new Constant(1), new StoredField("a")).isConstant());
    assertFalse(new UnaryMathExpression(UnaryMathExpression.Method.RANDOM, new Constant(3)).isConstant());
    // clause contexts are never constant, so the optimizer can see them
    assertFalse(new ClauseContext(new Constant(1), ".root").isConstant());
  }
}
