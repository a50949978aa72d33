/*
 * Checks that FieldExpressionParsers.parse reads back the text each field expression's toString
 * writes, and that it reads the text requests send. everyKind builds one instance of each kind
 * with its optional settings, and the first test sends each through toString and parse, then
 * compares the result by equality, text, alias and hash code. The other tests parse hand-written
 * text and inspect the resulting trees for alias handling, keyword case, operator binding and
 * literal types, and a last one expects IllegalArgumentException with a message for each piece of
 * malformed text.
 */
package com.bradato.util.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.geo.DistanceUnits;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.BinaryMathExpression;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.Coalesce;
import com.bradato.sdk.search.fields.Collate;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Concat;
import com.bradato.sdk.search.fields.Condition;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.CurrentTime;
import com.bradato.sdk.search.fields.DateAdd;
import com.bradato.sdk.search.fields.DateDiff;
import com.bradato.sdk.search.fields.DateExtract;
import com.bradato.sdk.search.fields.DateFormat;
import com.bradato.sdk.search.fields.DocBoost;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.FieldLength;
import com.bradato.sdk.search.fields.Freshness;
import com.bradato.sdk.search.fields.FreshnessRange;
import com.bradato.sdk.search.fields.GeoBoost;
import com.bradato.sdk.search.fields.GeoDistance;
import com.bradato.sdk.search.fields.Locate;
import com.bradato.sdk.search.fields.LowerCase;
import com.bradato.sdk.search.fields.MatchingFields;
import com.bradato.sdk.search.fields.MatchingTerms;
import com.bradato.sdk.search.fields.MultiValueJoin;
import com.bradato.sdk.search.fields.MultiValueMode;
import com.bradato.sdk.search.fields.NumDocs;
import com.bradato.sdk.search.fields.PartitionId;
import com.bradato.sdk.search.fields.PhraseMatch;
import com.bradato.sdk.search.fields.PhraseScore;
import com.bradato.sdk.search.fields.QueryParameter;
import com.bradato.sdk.search.fields.RegexMatch;
import com.bradato.sdk.search.fields.ScopeField;
import com.bradato.sdk.search.fields.ScopeFrequency;
import com.bradato.sdk.search.fields.ScopeTeaser;
import com.bradato.sdk.search.fields.ScoreExplain;
import com.bradato.sdk.search.fields.StandardScore;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.StringLength;
import com.bradato.sdk.search.fields.SubString;
import com.bradato.sdk.search.fields.Switch;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.sdk.search.fields.TitleCase;
import com.bradato.sdk.search.fields.TotalScopeFrequency;
import com.bradato.sdk.search.fields.TotalTermFrequency;
import com.bradato.sdk.search.fields.Trim;
import com.bradato.sdk.search.fields.UnaryMathExpression;
import com.bradato.sdk.search.fields.Union;
import com.bradato.sdk.search.fields.UpperCase;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.sdk.search.query.phrase.ScopeTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.sdk.util.CalendarField;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.FieldExpressionFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class FieldExpressionParsersTest {

  /**
   * Sets the alias on the same instance and returns it, so an aliased operand can be written
   * inline inside another constructor call.
   */
  private static FieldExpression aliased(FieldExpression e, String alias) {
    e.setAlias(alias);
    return e;
  }

  /** One expression of every kind, with every setting the syntax carries. */
  private static List<FieldExpression> everyKind() {
    // These instances are reused in many expressions below; the parsed copies are separate
    // objects, so equality must hold by value.
    StoredField title = new StoredField("title");
    StoredField price = new StoredField("price");
    StoredField date = new StoredField("date");
    List<FieldExpression> all = new ArrayList<FieldExpression>();
    all.add(title);
    // A name containing a comma, a space and parentheses, all part of the syntax, must still read
    // back as one field name.
    all.add(new StoredField("odd name,with (symbols)"));
    // A wildcard field with an alias pattern, the same form request text uses for renaming all
    // fields.
    all.add(new StoredField("*", "raw_*"));
    all.add(new Constant());
    // An apostrophe, double quotes and a newline must all survive escaping in the printed literal.
    all.add(new Constant("it's a \"text\"\n"));
    // The constants that follow cover one literal of each value type: int, long, float, double in
    // exponent form, decimal, boolean, date, point and bytes.
    all.add(new Constant(-12));
    // Larger than an int, so the text must read back as a long.
    all.add(new Constant(1234567890123L));
    all.add(new Constant(1.5F));
    all.add(new Constant(-2.5E-10));
    // The trailing zero keeps a scale of 2, and BigDecimal equality compares scale, so the text
    // must keep it.
    all.add(new Constant(new BigDecimal("1.50")));
    all.add(new Constant(true));
    all.add(new Constant(new Date(1433161815250L)));
    all.add(new Constant(new Point(-71.06, 42.36)));
    all.add(new Constant(new byte[] { 0, 15, -1 }));
    all.add(new QueryParameter("boost", new Constant(2.0)));
    // Cast appears plainly, with a time resolution, and with a precision of 2, one instance each.
    all.add(new Cast(price, SchemaField.Type.LONG));
    all.add(new Cast(date, SchemaField.Type.DATE, TimeResolution.DAYS));
    all.add(new Cast(price, SchemaField.Type.DECIMAL, 2));
    all.add(new AggregateExpression(AggregateExpression.Method.COUNT, new ClauseContext(".id", "*"), "count"));
    all.add(new AggregateExpression(AggregateExpression.Method.VAR_SAMP, price));
    // Three nested operators force the printed text to keep its grouping; lost grouping would bind
    // differently on reading.
    all.add(new BooleanExpression(BooleanExpression.Operator.AND, new Compare(Compare.Operator.GE, price, new Constant(10)),
        new BooleanExpression(BooleanExpression.Operator.OR, new Compare(Compare.Operator.NE, title, new Constant("x")),
            new BooleanExpression(BooleanExpression.Operator.NOT, new StoredField("flag")))));
    // NOT with two arguments, OR with one and AND with none: unusual argument counts must still
    // print and read back unchanged.
    all.add(new BooleanExpression(BooleanExpression.Operator.NOT, title, price));
    all.add(new BooleanExpression(BooleanExpression.Operator.OR, title));
    all.add(new BooleanExpression(BooleanExpression.Operator.AND));
    // The alias sits on an inner operand, so it must survive inside the text of the comparison
    // around it.
    all.add(new Compare(Compare.Operator.LT, aliased(new StoredField("a"), "x"), new Constant(1)));
    // Arguments are the test, the value when true and the value when false.
    all.add(new Condition(new Compare(Compare.Operator.EQ, title, new Constant("a")), new Constant(1), price));
    // The second argument is the default, used when no case matches.
    Switch sw = new Switch(title, new Constant(0));
    sw.addCase(new Switch.Case(new Constant("a"), new Constant(1)));
    sw.addCase(new Switch.Case(new Constant("b"), price));
    all.add(sw);
    all.add(new Coalesce(title, new Constant("none")));
    all.add(new Union(title, new StoredField("subtitle")));
    all.add(new DateFormat(date, "yyyy-MM-dd"));
    // Every Freshness setting is set here, while the bare Freshness further down shows the form
    // with none set.
    Freshness fresh = new Freshness(date);
    fresh.setDecay(0.5);
    fresh.setCenter(new Date(1433116800000L));
    fresh.setCenterResolution(TimeResolution.HOURS);
    fresh.setDefault(new Date(0));
    // The two ranges use an int and a long count, one per constructor form, with different
    // factors.
    fresh.addRange(new FreshnessRange(10, TimeResolution.DAYS, 0.0, -0.1, 1.0));
    fresh.addRange(new FreshnessRange(365L, TimeResolution.DAYS, 0.001, 0.0, 0.5));
    all.add(fresh);
    all.add(new Freshness(date));
    all.add(new CurrentTime());
    all.add(new DateExtract(date, CalendarField.QUARTER));
    all.add(new DateAdd(date, new Constant(3), CalendarField.MONTH));
    all.add(new DateDiff(date, new CurrentTime(), CalendarField.DAYOFYEAR));
    all.add(new StringLength(title));
    all.add(new RegexMatch(title, "a.*b"));
    all.add(new Locate(new Constant("x"), title));
    all.add(new Locate(new Constant("x"), title, new Constant(3)));
    // A negative start with no length, beside the two-argument form.
    all.add(new SubString(title, -3));
    all.add(new SubString(title, 1, 4));
    all.add(new LowerCase(title));
    all.add(new UpperCase(title));
    all.add(new TitleCase(title));
    all.add(new Trim(title));
    // The mode and the characters to strip are both optional and printed only when given.
    all.add(new Trim(title, Trim.Mode.LEADING, "0"));
    Collate collate = new Collate(title);
    collate.setStrength(Collate.Strength.PRIMARY);
    collate.setDecomposition(Collate.Decomposition.CANONICAL);
    all.add(collate);
    Concat concat = new Concat(title, new Constant(" - "), price);
    concat.setMultiValueMode(MultiValueMode.REPEAT);
    all.add(concat);
    all.add(new MultiValueJoin(title, ", "));
    // Every Teaser setting is set, including an empty fallback field and an alias, so each must
    // appear in the text and read back.
    Teaser teaser = new Teaser("text");
    teaser.setFragment(true);
    teaser.setNumFragments(5);
    teaser.setFragmentSize(120);
    teaser.setMergeFragments(false);
    teaser.setFragmentScope("sentence");
    teaser.setFallbackField("");
    teaser.setHighlightMode(HighlightMode.HTML);
    teaser.setHighlightScope("hl");
    teaser.setMatchScope("person");
    teaser.setSeparator(" ... ");
    teaser.setTokenizer("default");
    teaser.setWhitelist("text", "title");
    teaser.setAlias("teaser");
    all.add(teaser);
    // A teaser over an expression rather than a stored field, with the field name set and an empty
    // whitelist.
    Teaser exprTeaser = new Teaser(new Concat(title, new StoredField("text")));
    exprTeaser.setFieldName("text");
    exprTeaser.setWhitelist();
    all.add(exprTeaser);
    // The null last argument and the RAW mode must both print and read back; wrapping the teaser
    // in LowerCase checks that it parses as an argument of another function.
    ScopeTeaser scopeTeaser = new ScopeTeaser(HighlightMode.RAW, new StoredField("text"), "person", null);
    scopeTeaser.setNumFragments(1024);
    all.add(new LowerCase(scopeTeaser));
    all.add(new ScopeField("text", "person", HighlightMode.XML));
    // A null highlight mode is left out of the text, in contrast to the XML mode just above.
    all.add(new ScopeField("text", "person", null));
    all.add(new MatchingTerms("text", "sentence"));
    // A null scope is likewise left out.
    all.add(new MatchingTerms("text", null));
    all.add(new DocBoost("doc1", "doc 2"));
    all.add(new GeoBoost("location", new Point(-71.06, 42.36)));
    all.add(new GeoDistance("location", new Point(2.35, 48.85), DistanceUnits.MILES));
    all.add(new StandardScore(price, 10.5, 2.0));
    all.add(new NumDocs());
    all.add(new ScopeFrequency("text", "person"));
    all.add(new TotalScopeFrequency("text", "person"));
    all.add(new TotalTermFrequency("text"));
    all.add(new FieldLength("text"));
    PhraseScore score = new PhraseScore("text", new SearchTerm("hello world"));
    score.setScoreMode(ScoreMode.BM15);
    all.add(score);
    // A scope term as the phrase, beside the plain search terms.
    all.add(new PhraseScore("text", new ScopeTerm(".")));
    all.add(new PhraseMatch("text", new SearchTerm("x")));
    all.add(new UnaryMathExpression(UnaryMathExpression.Method.SQRT, price));
    // RANDOM takes no operand, so null is passed as the argument.
    all.add(new UnaryMathExpression(UnaryMathExpression.Method.RANDOM, null));
    // The multi-value mode is a setting of its own that must be printed after the operands.
    BinaryMathExpression add = new BinaryMathExpression(BinaryMathExpression.Method.ADD, price, new Constant(1));
    add.setMultiValueMode(MultiValueMode.REPEAT);
    all.add(add);
    all.add(new BinaryMathExpression(BinaryMathExpression.Method.MAX2, price, new StoredField("cost")));
    // ClauseContext used as an expression on its own, not only inside an aggregate.
    all.add(new ClauseContext(new StoredField(".id"), ".root", ".id"));
    all.add(new ScoreExplain());
    all.add(new PartitionId("partId"));
    all.add(new MatchingFields());
    all.add(new MatchingFields("label"));
    // Built directly, so the same name read from text must again yield a user defined field.
    all.add(new UserDefinedField("myUdf", title, new Constant(2)));
    return all;
  }

  @Test
  public void everyExpressionReadsBackFromItsText() {
    for (FieldExpression e : everyKind()) {
      String text = e.toString();
      FieldExpression back;
      try {
        // A parse failure is rethrown as an AssertionError naming the text, with the original
        // exception kept as its cause.
        back = FieldExpressionParsers.parse(text);
      } catch (IllegalArgumentException ex) {
        throw new AssertionError("cannot read back " + text, ex);
      }
      // The text doubles as the assertion message, so a failure names the expression.
      assertEquals(text, e, back);
      // Printing the parsed expression must give exactly the original text, so printing and
      // parsing agree in both directions.
      assertEquals(text, back.toString());
      // The alias is compared on its own as well as through equality.
      assertEquals(text, e.getAlias(), back.getAlias());
      // Equal expressions must have equal hash codes, or they would misbehave as keys in hash
      // maps.
      assertEquals(text, e.hashCode(), back.hashCode());
    }
  }

  @Test
  public void readsTheFormsRequestsUse() {
    // The factory reads the same syntax, and "as" turns into the alias of the stored field.
    FieldExpression e = FieldExpressionFactory.parseFieldExpression("title as rawtitle");
    assertEquals(new StoredField("title", "rawtitle"), e);

    e = FieldExpressionParsers.parse("SCOREEXPLAIN() as explain");
    assertTrue(e instanceof ScoreExplain);
    assertEquals("explain", e.getAlias());

    // The wildcard and the alias pattern both come through as written.
    e = FieldExpressionParsers.parse("* as raw_*");
    assertEquals("*", ((StoredField) e).getFieldName());
    assertEquals("raw_*", e.getAlias());

    // A name with a leading dot reads as a stored field.
    assertEquals(new StoredField(".score"), FieldExpressionParsers.parse(".score"));
    // Null text gives a null expression rather than an exception.
    assertNull(FieldExpressionParsers.parse(null));

    // function names and keywords ignore case; unknown names call user defined fields
    e = FieldExpressionParsers.parse("upperCase(name) AS u");
    // equalsIgnoreAlias is used because the parsed expression carries the alias u and the built
    // one has none.
    assertTrue(new UpperCase(new StoredField("name")).equalsIgnoreAlias(e));
    assertEquals("u", e.getAlias());
    // An unknown function name becomes a user defined field whose arguments are parsed as usual,
    // here a field and a string.
    e = FieldExpressionParsers.parse("myFunction(a, 'b')");
    assertEquals(new UserDefinedField("myFunction", new StoredField("a"), new Constant("b")), e);
  }

  @Test
  public void operatorsBindAsUsual() {
    // NOT binds tighter than AND, AND tighter than OR
    FieldExpression e = FieldExpressionParsers.parse("a = 1 OR b <> 'x' AND NOT c >= 2.5");
    BooleanExpression or = (BooleanExpression) e;
    assertEquals(BooleanExpression.Operator.OR, or.getOperator());
    assertEquals(new Compare(Compare.Operator.EQ, new StoredField("a"), new Constant(1)), or.getArgument(0));
    BooleanExpression and = (BooleanExpression) or.getArgument(1);
    assertEquals(BooleanExpression.Operator.AND, and.getOperator());
    assertEquals(new Compare(Compare.Operator.NE, new StoredField("b"), new Constant("x")), and.getArgument(0));
    assertEquals(new BooleanExpression(BooleanExpression.Operator.NOT,
        new Compare(Compare.Operator.GE, new StoredField("c"), new Constant(2.5))), and.getArgument(1));

    // a NOT(...) call is an operand of its own
    e = FieldExpressionParsers.parse("NOT(a) = FALSE AND b");
    assertEquals(new BooleanExpression(BooleanExpression.Operator.AND,
        new Compare(Compare.Operator.EQ, new BooleanExpression(BooleanExpression.Operator.NOT, new StoredField("a")), new Constant(false)),
        new StoredField("b")), e);

    // words that merely look like keywords are fields
    assertEquals(new StoredField("android"), FieldExpressionParsers.parse("android"));
    // Backquotes turn a keyword into a field name.
    assertEquals(new StoredField("and"), FieldExpressionParsers.parse("`and`"));
  }

  @Test
  public void literalsKeepTheirType() {
    // The literal type follows the text: a plain 7 is an Integer, and the L suffix makes it a
    // Long.
    assertEquals(Integer.valueOf(7), ((Constant) FieldExpressionParsers.parse("7")).getValue());
    assertEquals(Long.valueOf(7), ((Constant) FieldExpressionParsers.parse("7L")).getValue());
    // Too large for an int, so an unsuffixed literal becomes a Long.
    assertEquals(Long.valueOf(12345678901L), ((Constant) FieldExpressionParsers.parse("12345678901")).getValue());
    // The BD suffix gives a BigDecimal that keeps the scale of 2.
    assertEquals(new BigDecimal("2.50"), ((Constant) FieldExpressionParsers.parse("2.50BD")).getValue());
    // Date text reads as a Date constant at midnight UTC.
    assertEquals(new Date(1433116800000L), ((Constant) FieldExpressionParsers.parse("2015-06-01")).getValue());
    // The expression reports type DATE even with a null argument.
    assertEquals(SchemaField.Type.DATE, FieldExpressionParsers.parse("2015-06-01").getType(null));
    // The word null gives a constant holding no value.
    assertTrue(((Constant) FieldExpressionParsers.parse("null")).isNull());
  }

  @Test
  public void badTextIsRefused() {
    // The cases cover empty and blank text, unbalanced parentheses, wrong argument counts or
    // kinds, unknown or misplaced settings, a dangling operator or alias, an unclosed quote and a
    // non-numeric setting value.
    String[] bad = { "", "   ", "(a", "a)", "UPPERCASE(a, b)", "CAST(a)", "CAST(a; NUMBER)", "SUBSTRING(a, 'x')",
        "DATEEXTRACT(d)", "DATEEXTRACT(d; CENTURY)", "a =", "SWITCH(a, b, c)", "PHRASESCORE(1, 'x')",
        "FRESHNESS(d; range=RANGE(1, DAYS))", "a AS", "'open", "TEASER(t; numFragments='x')" };
    for (String text : bad) {
      try {
        FieldExpressionParsers.parse(text);
        fail("accepted: " + text);
      } catch (IllegalArgumentException expected) {
        // An empty message would leave the caller with nothing to report, so each refusal must
        // explain itself.
        assertFalse(expected.getMessage().isEmpty());
      }
    }
  }
}
