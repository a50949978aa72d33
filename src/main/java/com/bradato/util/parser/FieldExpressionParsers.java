/*
 * Turns the text form of a field expression into a FieldExpression tree using recursive descent
 * over a StringParser that is passed to every method and is the only moving state. parse drives
 * expression, or, and, not, compare and primary in that order, so OR binds loosest and a
 * comparison binds tightest. When primary sees a word followed by '(', function takes over: call
 * first reads the whole argument list into a Call, then the function name picks the expression
 * class. The arg, named and enum helpers check and convert the Call's parts. Every error they
 * raise points at the start of the call.
 */
package com.bradato.util.parser;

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
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.ScopeTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.sdk.util.CalendarField;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.parser.StringParser.TokenType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads field expressions from their text, the form {@link FieldExpression#toString()} writes.
 * <pre>
 * expression := or [AS alias]
 * or         := and (OR and)*
 * and        := not (AND not)*
 * not        := NOT not | compare
 * compare    := primary [(= | != | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;=) primary]
 * primary    := literal | field | '(' expression ')' | NAME '(' [expression (',' expression)*]
 *               [';' option (',' option)*] ')'   each optionally followed by AS alias
 * option     := value | word '=' value          value := literal | word | word '(' value, ... ')'
 * </pre>
 * Literals are 'text' (or "text"), numbers (12, 12L, 1.5F, 1.5, 1.50BD), TRUE, FALSE, NULL,
 * dates (2015-06-01T12:00:00.000Z, UTC unless a zone is given), POINT(x y) and BINARY('hex'). A
 * field is a word or a `quoted name`, such as title, .score or *. Keywords and function names
 * ignore case; a function name that is not known calls a user defined field. Each expression
 * class documents its function.
 */
public final class FieldExpressionParsers {

  /**
   * This zone is given to getDate for date literals, both where a date is a primary constant and
   * where it is an option value.
   */
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private FieldExpressionParsers() {
  }

  /**
   * Parses a field expression.
   *
   * @return the expression, or null for null text
   * @throws IllegalArgumentException if the text is no valid field expression
   */
  public static FieldExpression parse(String text) {
    // Null text gives a null result rather than an error. Empty text is rejected at position 0
    // just below.
    if (text == null) {
      return null;
    }
    StringParser parser = StringParser.valueOf(text);
    if (parser.atEnd()) {
      throw parser.error("Empty field expression", 0);
    }
    FieldExpression result = expression(parser);
    // Parsing stops at the first token that no rule takes. next() moves onto that token so that
    // getText can name it. For example, in "a b" the field a is returned, b is left over, and the
    // error reads "Unexpected 'b'".
    if (!parser.atEnd()) {
      parser.next();
      throw parser.error("Unexpected '" + parser.getText() + "'");
    }
    return result;
  }

  /*-------------------------------------------------------------------------*/
  /* GRAMMAR                                                                 */
  /*-------------------------------------------------------------------------*/

  private static FieldExpression expression(StringParser p) {
    // primary already takes an AS written straight after each operand, so in "a OR b AS x" the
    // alias goes to b. This call only takes an AS that is still left after that.
    return alias(p, or(p));
  }

  private static FieldExpression alias(StringParser p, FieldExpression e) {
    if (p.expectWord("AS")) {
      TokenType t = p.next();
      if (t != TokenType.IDENTIFIER && t != TokenType.STRING) {
        throw p.error("Expected an alias after AS");
      }
      if (e == null) {
        throw p.error("NULL cannot have an alias");
      }
      // After next(), getText holds the alias text, whether it was written as a word or as a
      // string.
      e.setAlias(p.getText());
    }
    return e;
  }

  /**
   * A single operand is returned as it is, with no wrapper. "a OR b OR c" becomes one
   * BooleanExpression with three operands, not nested pairs.
   */
  private static FieldExpression or(StringParser p) {
    FieldExpression first = and(p);
    if (!p.peekWord("OR")) {
      return first;
    }
    // The peekWord test comes first so that an operand with no OR after it is never wrapped in a
    // one-element list.
    List<FieldExpression> args = new ArrayList<FieldExpression>();
    args.add(first);
    while (p.expectWord("OR")) {
      args.add(and(p));
    }
    return new BooleanExpression(BooleanExpression.Operator.OR, args);
  }

  /**
   * Operands come from not(), so NOT binds tighter than AND, just as AND binds tighter than OR.
   */
  private static FieldExpression and(StringParser p) {
    FieldExpression first = not(p);
    if (!p.peekWord("AND")) {
      return first;
    }
    List<FieldExpression> args = new ArrayList<FieldExpression>();
    args.add(first);
    while (p.expectWord("AND")) {
      args.add(not(p));
    }
    return new BooleanExpression(BooleanExpression.Operator.AND, args);
  }

  private static FieldExpression not(StringParser p) {
    if (p.expectWord("NOT")) {
      // A '(' straight after NOT makes it the function form with a list of operands. Without the
      // '(', NOT is a prefix and recurses, so "NOT NOT a" nests two negations.
      if (p.peek() == TokenType.LPAREN) {
        // NOT(a, b, ...) is a function, which may be compared like any other primary
        Call call = call(p, "NOT");
        // The function form gets its own alias and comparison, the same way primary does, so
        // "NOT(a) = FALSE" compares the negation.
        return compare(p, alias(p, new BooleanExpression(BooleanExpression.Operator.NOT, call.args)));
      }
      // The prefix operand is a full not(), which includes a comparison, so "NOT a = b" negates
      // the comparison "a = b".
      return new BooleanExpression(BooleanExpression.Operator.NOT, not(p));
    }
    // Only one comparison is taken. In "a = b = c" the second '=' is left over, and parse then
    // rejects it as unexpected.
    return compare(p, primary(p));
  }

  /**
   * The operator is only peeked at, so the token is consumed only when it is a comparison. Any
   * other token is left for the callers.
   */
  private static FieldExpression compare(StringParser p, FieldExpression left) {
    Compare.Operator op;
    switch (p.peek()) {
      case EQ: op = Compare.Operator.EQ; break;
      case NE: op = Compare.Operator.NE; break;
      case LT: op = Compare.Operator.LT; break;
      case LE: op = Compare.Operator.LE; break;
      case GT: op = Compare.Operator.GT; break;
      case GE: op = Compare.Operator.GE; break;
      default: return left;
    }
    p.next();
    // The right side is a primary and not a full expression, so "a = b OR c" parses as (a = b) OR
    // c.
    return new Compare(op, left, primary(p));
  }

  private static FieldExpression primary(StringParser p) {
    TokenType t = p.next();
    FieldExpression result;
    switch (t) {
      case LPAREN:
        // Inside parentheses a full expression is allowed again, with OR, AND and an alias, and it
        // must be closed by ')'.
        result = expression(p);
        p.require(TokenType.RPAREN);
        break;
      case STRING:
        result = new Constant(p.getText());
        break;
      case BOOLEAN:
        // Boolean.parseBoolean gives true only for "true" in any case. Any other BOOLEAN token
        // text gives false.
        result = new Constant(Boolean.parseBoolean(p.getText()));
        break;
      case DATE:
        result = new Constant(p.getDate(UTC));
        break;
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case DECIMAL:
        // The parsed number keeps its boxed type through toConstant. For example, 12L becomes a
        // long constant and 1.50BD a BigDecimal one.
        result = toConstant(p.getNumber());
        break;
      case IDENTIFIER:
        // A quoted name is always a field, even `NULL` or a name followed by '('.
        if (p.isQuoted()) {
          result = new StoredField(p.getText());
        } else if (p.getText().equalsIgnoreCase("NULL")) {
          result = new Constant();
        } else if (p.peek() == TokenType.LPAREN) {
          result = function(p, p.getText());
        } else {
          result = new StoredField(p.getText());
        }
        break;
      default:
        // Running out of text gets its own message. For example, "a =" reports "Unexpected end of
        // expression".
        throw p.error(t == TokenType.EOF ? "Unexpected end of expression" : "Unexpected '" + p.getText() + "'");
    }
    return alias(p, result);
  }

  /**
   * The Constant constructor is chosen by the runtime class of the number. Double and any other
   * Number type fall through to a double constant.
   */
  private static Constant toConstant(Number n) {
    if (n instanceof Integer) {
      return new Constant(n.intValue());
    } else if (n instanceof Long) {
      return new Constant(n.longValue());
    } else if (n instanceof Float) {
      return new Constant(n.floatValue());
    } else if (n instanceof BigDecimal) {
      return new Constant((BigDecimal) n);
    }
    return new Constant(n.doubleValue());
  }

  /*-------------------------------------------------------------------------*/
  /* CALLS                                                                   */
  /*-------------------------------------------------------------------------*/

  /** A word option value, such as an enum name. */
  private static final class Word {
    /**
     * The text is kept exactly as written, including its case. Enum matching ignores case later.
     * Keeping this type apart from String lets enumOption skip quoted options, so ;'FILL' is never
     * read as an enum name.
     */
    final String text;

    Word(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /** A tuple option value, NAME(value, ...). */
  private static final class Tuple {
    /**
     * The name is upper-cased by wordValue, so range(...) and RANGE(...) give the same tuple.
     * Values are value() results, which may be null or nested tuples.
     */
    final String name;
    final List<Object> values = new ArrayList<Object>();

    Tuple(String name) {
      this.name = name;
    }
  }

  /** The arguments and options of a function call. */
  private static final class Call {
    /**
     * The name is upper-cased, except for "NOT", which not() passes in. args holds the expressions
     * before ';'. options holds the positional values after it. named maps lower-cased keys, in
     * insertion order, to every value given for that key, so a repeated key keeps all of its
     * values.
     */
    final String name;
    /**
     * This is the parser position when the call begins, just before its '(' is required. The error
     * helper reports it so that messages point at the call and not at a later token.
     */
    final int position;
    final List<FieldExpression> args = new ArrayList<FieldExpression>();
    final List<Object> options = new ArrayList<Object>();
    final Map<String, List<Object>> named = new LinkedHashMap<String, List<Object>>();

    Call(String name, int position) {
      this.name = name;
      this.position = position;
    }
  }

  private static Call call(StringParser p, String name) {
    Call call = new Call(name, p.getPosition());
    p.require(TokenType.LPAREN);
    // "F()" returns at once with no arguments and no options.
    if (p.expect(TokenType.RPAREN)) {
      return call;
    }
    // A leading ';' means options without arguments, as in "F(; x)".
    if (p.peek() != TokenType.SEMICOLON) {
      do {
        call.args.add(expression(p));
      } while (p.expect(TokenType.COMMA));
    }
    if (p.expect(TokenType.SEMICOLON)) {
      do {
        // An identifier is read first, because only after it is known whether '=' follows. An
        // unquoted word followed by '=' is a named option. Anything else is positional.
        if (p.peek() == TokenType.IDENTIFIER) {
          p.next();
          String word = p.getText();
          boolean quoted = p.isQuoted();
          if (!quoted && p.expect(TokenType.EQ)) {
            // The key is lower-cased, so fragmentSize=3 and FRAGMENTSIZE=3 land under the same
            // key. Every lookup helper lower-cases its name the same way.
            String key = word.toLowerCase(Locale.ROOT);
            List<Object> values = call.named.get(key);
            if (values == null) {
              values = new ArrayList<Object>();
              call.named.put(key, values);
            }
            // A repeated key appends its value rather than replacing the old one. For example, two
            // range=RANGE(...) options give a list of two tuples.
            values.add(value(p));
          } else {
            // A quoted name stays a plain String, so it can never be read as an enum word or a
            // tuple.
            call.options.add(quoted ? word : wordValue(p, word));
          }
        } else {
          // Literal options such as strings, numbers, booleans and dates go through value().
          call.options.add(value(p));
        }
      } while (p.expect(TokenType.COMMA));
    }
    p.require(TokenType.RPAREN);
    return call;
  }

  /**
   * Option values are never expressions. Numbers keep their boxed type from getNumber and are not
   * wrapped in a Constant, and a '(' or an operator here is an error.
   */
  private static Object value(StringParser p) {
    TokenType t = p.next();
    switch (t) {
      case STRING:
        return p.getText();
      case BOOLEAN:
        return Boolean.valueOf(p.getText());
      case DATE:
        return p.getDate(UTC);
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case DECIMAL:
        return p.getNumber();
      case IDENTIFIER:
        // An unquoted word can still become null, a Tuple or a Word, which is the same as the word
        // options in call.
        return p.isQuoted() ? p.getText() : wordValue(p, p.getText());
      default:
        throw p.error("Expected a value but found '" + p.getText() + "'");
    }
  }

  /**
   * NULL becomes a Java null. A word followed by '(' becomes a tuple whose values are read
   * recursively, so tuples can nest. An empty "LIST()" gives a tuple with no values.
   */
  private static Object wordValue(StringParser p, String word) {
    if (word.equalsIgnoreCase("NULL")) {
      return null;
    }
    if (p.expect(TokenType.LPAREN)) {
      Tuple tuple = new Tuple(word.toUpperCase(Locale.ROOT));
      if (!p.expect(TokenType.RPAREN)) {
        do {
          tuple.values.add(value(p));
        } while (p.expect(TokenType.COMMA));
        p.require(TokenType.RPAREN);
      }
      return tuple;
    }
    return new Word(word);
  }

  private static IllegalArgumentException error(StringParser p, Call call, String message) {
    // Errors point at the call's start and begin with its name. For example, "SUBSTRING: expected
    // 2 to 3 argument(s) but found 1".
    return p.error(call.name + ": " + message, call.position);
  }

  private static void arity(StringParser p, Call call, int min, int max) {
    int n = call.args.size();
    if (n < min || n > max) {
      // The wording depends on the bounds. (2, 2) gives "2", (1, MAX_VALUE) gives "at least 1",
      // and (1, 2) gives "1 to 2".
      String expected = min == max ? String.valueOf(min) : (max == Integer.MAX_VALUE ? "at least " + min : min + " to " + max);
      throw error(p, call, "expected " + expected + " argument(s) but found " + n);
    }
  }

  private static FieldExpression arg(Call call, int i) {
    // A missing optional argument comes back as null. Constructors such as Locate's therefore
    // receive null for an absent third argument.
    return i < call.args.size() ? call.args.get(i) : null;
  }

  private static Object constantArg(StringParser p, Call call, int i) {
    FieldExpression e = arg(call, i);
    // Only a Constant with no alias is accepted. A missing argument is null, so it fails here too,
    // with "must be a constant".
    if (e instanceof Constant && !e.containsAlias()) {
      return ((Constant) e).getValue();
    }
    throw error(p, call, "argument " + (i + 1) + " must be a constant");
  }

  private static String stringArg(StringParser p, Call call, int i) {
    Object v = constantArg(p, call, i);
    // NULL passes as a null string. For example, MATCHINGTERMS(body, NULL) gives null as the
    // second value.
    if (v == null || v instanceof String) {
      return (String) v;
    }
    throw error(p, call, "argument " + (i + 1) + " must be a string");
  }

  private static Number numberArg(StringParser p, Call call, int i) {
    Object v = constantArg(p, call, i);
    // NULL is rejected here, because null is not a Number.
    if (v instanceof Number) {
      return (Number) v;
    }
    throw error(p, call, "argument " + (i + 1) + " must be a number");
  }

  private static int intArg(StringParser p, Call call, int i) {
    Object v = numberArg(p, call, i);
    // Only a boxed Integer passes. 5L is a Long and fails with "must be an integer". A non-number
    // has already failed in numberArg with its own message.
    if (v instanceof Integer) {
      return (Integer) v;
    }
    throw error(p, call, "argument " + (i + 1) + " must be an integer");
  }

  private static Point pointArg(StringParser p, Call call, int i) {
    Object v = constantArg(p, call, i);
    // The POINT(x y) literal produces a Constant that holds a Point, so it passes this check.
    if (v instanceof Point) {
      return (Point) v;
    }
    throw error(p, call, "argument " + (i + 1) + " must be a POINT");
  }

  private static String fieldArg(StringParser p, Call call, int i) {
    FieldExpression e = arg(call, i);
    // A bare word or a `quoted name` passes if it has no alias. Literals and function calls are
    // rejected.
    if (e instanceof StoredField && !e.containsAlias()) {
      return ((StoredField) e).getFieldName();
    }
    throw error(p, call, "argument " + (i + 1) + " must be a field name");
  }

  private static Phrase phraseArg(StringParser p, Call call, int i) {
    FieldExpression e = arg(call, i);
    // A call written SCOPE, in any case, with exactly one argument, parses as a UserDefinedField.
    // If that argument is a string constant, it becomes a ScopeTerm.
    if (e instanceof UserDefinedField && ((UserDefinedField) e).getName().equalsIgnoreCase("SCOPE")
        && ((UserDefinedField) e).getArguments().size() == 1) {
      FieldExpression scope = ((UserDefinedField) e).getArguments().get(0);
      if (scope instanceof Constant && ((Constant) scope).getValue() instanceof String) {
        return new ScopeTerm((String) ((Constant) scope).getValue());
      }
    }
    // Anything else must be a string, which gives a SearchTerm, or NULL, which gives null. A SCOPE
    // call whose argument is not a string fails here, because it is not a Constant.
    String text = stringArg(p, call, i);
    return text != null ? new SearchTerm(text) : null;
  }

  /**
   * The positional option that names a constant of the enum, or the default.
   */
  private static <E extends Enum<E>> E enumOption(StringParser p, Call call, Class<E> type, E defaultValue) {
    // Positional options are scanned in order, and the first Word that names a constant of this
    // enum wins. Strings, numbers, tuples and words of other enums are skipped, so options for
    // different enums can share one call.
    for (Object o : call.options) {
      if (o instanceof Word) {
        E e = toEnum(p, call, type, ((Word) o).text, false);
        if (e != null) {
          return e;
        }
      }
    }
    return defaultValue;
  }

  private static <E extends Enum<E>> E toEnum(StringParser p, Call call, Class<E> type, String name, boolean required) {
    // Names match in any case: "fill" and "FILL" find the same constant.
    for (E e : type.getEnumConstants()) {
      if (e.name().equalsIgnoreCase(name)) {
        return e;
      }
    }
    if (required) {
      throw error(p, call, "'" + name + "' is no " + type.getSimpleName());
    }
    return null;
  }

  private static Object named(Call call, String name) {
    List<Object> values = call.named.get(name.toLowerCase(Locale.ROOT));
    // For a repeated key the last value wins. A key given as NULL and a missing key both give null
    // here. hasNamed tells the two apart.
    return values != null && !values.isEmpty() ? values.get(values.size() - 1) : null;
  }

  private static boolean hasNamed(Call call, String name) {
    // settings uses this so that "field=NULL" still calls the setter with null, while a missing
    // key leaves the teaser's value untouched.
    return call.named.containsKey(name.toLowerCase(Locale.ROOT));
  }

  private static String namedString(StringParser p, Call call, String name) {
    Object v = named(call, name);
    // A bare word and a quoted string are read alike, so tokenizer=std and tokenizer='std' give
    // the same text.
    if (v == null || v instanceof String || v instanceof Word) {
      return v != null ? v.toString() : null;
    }
    throw error(p, call, name + " must be a string");
  }

  private static Integer namedInt(StringParser p, Call call, String name) {
    Object v = named(call, name);
    // Only a boxed Integer passes. A long or decimal literal is rejected.
    if (v == null || v instanceof Integer) {
      return (Integer) v;
    }
    throw error(p, call, name + " must be an integer");
  }

  private static Boolean namedBoolean(StringParser p, Call call, String name) {
    Object v = named(call, name);
    if (v == null || v instanceof Boolean) {
      return (Boolean) v;
    }
    throw error(p, call, name + " must be TRUE or FALSE");
  }

  private static Double namedDouble(StringParser p, Call call, String name) {
    Object v = named(call, name);
    if (v == null || v instanceof Number) {
      // Any number is widened to double. For example, decay=1 gives 1.0.
      return v != null ? ((Number) v).doubleValue() : null;
    }
    throw error(p, call, name + " must be a number");
  }

  private static Date namedDate(StringParser p, Call call, String name) {
    Object v = named(call, name);
    // Only a date literal passes. A quoted date string is rejected.
    if (v == null || v instanceof Date) {
      return (Date) v;
    }
    throw error(p, call, name + " must be a date");
  }

  private static <E extends Enum<E>> E namedEnum(StringParser p, Call call, String name, Class<E> type) {
    Object v = named(call, name);
    if (v == null) {
      return null;
    }
    if (v instanceof Word || v instanceof String) {
      // A bare word or a string is accepted, but it must name a constant, or the call fails.
      return toEnum(p, call, type, v.toString(), true);
    }
    throw error(p, call, name + " must be a " + type.getSimpleName());
  }

  private static <E extends Enum<E>> E lookup(Class<E> type, String name) {
    for (E e : type.getEnumConstants()) {
      // Matching is exact and case-sensitive. Callers pass upper-cased names, so a constant whose
      // name is not all upper case never matches here.
      if (e.name().equals(name)) {
        return e;
      }
    }
    return null;
  }

  /*-------------------------------------------------------------------------*/
  /* FUNCTIONS                                                               */
  /*-------------------------------------------------------------------------*/

  private static FieldExpression function(StringParser p, String word) {
    // Dispatch uses the upper-cased name, so names ignore case. The word as written is kept for a
    // user defined field.
    String name = word.toUpperCase(Locale.ROOT);
    // POINT is handled before call because its coordinates are not expression arguments. point
    // reads them directly.
    if (name.equals("POINT")) {
      return point(p);
    }
    // The whole argument list is parsed before the name is checked, so argument syntax errors come
    // before arity errors.
    Call c = call(p, name);

    // The aggregate, unary and binary method names are checked first. A name found in one of those
    // enums takes precedence over every later branch and over a user defined field.
    AggregateExpression.Method aggregate = lookup(AggregateExpression.Method.class, name);
    if (aggregate != null) {
      arity(p, c, 1, 1);
      return new AggregateExpression(aggregate, arg(c, 0));
    }
    UnaryMathExpression.Method unary = lookup(UnaryMathExpression.Method.class, name);
    if (unary != null) {
      // RANDOM is the only unary method allowed with no argument. In that case it gets a null
      // argument.
      arity(p, c, unary == UnaryMathExpression.Method.RANDOM ? 0 : 1, 1);
      return new UnaryMathExpression(unary, arg(c, 0));
    }
    BinaryMathExpression.Method binary = lookup(BinaryMathExpression.Method.class, name);
    if (binary != null) {
      arity(p, c, 2, 2);
      BinaryMathExpression result = new BinaryMathExpression(binary, arg(c, 0), arg(c, 1));
      // The binary multi-value mode is a positional word option after ';' and defaults to FILL.
      result.setMultiValueMode(enumOption(p, c, MultiValueMode.class, MultiValueMode.FILL));
      return result;
    }

    if (name.equals("AND") || name.equals("OR")) {
      // The function forms of AND and OR take any number of arguments, including none, with no
      // arity check.
      return new BooleanExpression(BooleanExpression.Operator.valueOf(name), c.args);
    } else if (name.equals("BINARY")) {
      arity(p, c, 1, 1);
      return new Constant(hex(p, c, stringArg(p, c, 0)));
    } else if (name.equals("CAST")) {
      arity(p, c, 1, 1);
      return cast(p, c);
    } else if (name.equals("QUERYPARAMETER")) {
      // The optional default, if given, must be a Constant. The parameter name must be a string
      // constant.
      arity(p, c, 1, 2);
      FieldExpression def = arg(c, 1);
      if (def != null && !(def instanceof Constant)) {
        throw error(p, c, "the default value must be a constant");
      }
      return new QueryParameter(stringArg(p, c, 0), (Constant) def);
    } else if (name.equals("CURRENTTIME")) {
      arity(p, c, 0, 0);
      return new CurrentTime();
    } else if (name.equals("NUMDOCS")) {
      arity(p, c, 0, 0);
      return new NumDocs();
    } else if (name.equals("SCOREEXPLAIN")) {
      arity(p, c, 0, 0);
      return new ScoreExplain();
    } else if (name.equals("PARTITIONID")) {
      arity(p, c, 0, 0);
      return new PartitionId();
    } else if (name.equals("MATCHINGFIELDS")) {
      arity(p, c, 0, 1);
      // With no argument, MatchingFields gets null.
      return new MatchingFields(c.args.isEmpty() ? null : stringArg(p, c, 0));
    } else if (name.equals("DOCBOOST")) {
      // Any number of string or NULL arguments is accepted, including none.
      String[] ids = new String[c.args.size()];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = stringArg(p, c, i);
      }
      return new DocBoost(ids);
    } else if (name.equals("FIELDLENGTH")) {
      arity(p, c, 1, 1);
      return new FieldLength(fieldArg(p, c, 0));
    } else if (name.equals("TOTALTERMFREQUENCY")) {
      arity(p, c, 1, 1);
      return new TotalTermFrequency(fieldArg(p, c, 0));
    } else if (name.equals("SCOPEFREQUENCY")) {
      arity(p, c, 2, 2);
      return new ScopeFrequency(fieldArg(p, c, 0), stringArg(p, c, 1));
    } else if (name.equals("TOTALSCOPEFREQUENCY")) {
      arity(p, c, 2, 2);
      return new TotalScopeFrequency(fieldArg(p, c, 0), stringArg(p, c, 1));
    } else if (name.equals("MATCHINGTERMS")) {
      arity(p, c, 1, 2);
      return new MatchingTerms(fieldArg(p, c, 0), c.args.size() > 1 ? stringArg(p, c, 1) : null);
    } else if (name.equals("SCOPEFIELD")) {
      arity(p, c, 2, 2);
      // The highlight mode is a positional word option and is null when none is given.
      return new ScopeField(fieldArg(p, c, 0), stringArg(p, c, 1), enumOption(p, c, HighlightMode.class, null));
    } else if (name.equals("PHRASESCORE")) {
      arity(p, c, 2, 2);
      PhraseScore result = new PhraseScore(fieldArg(p, c, 0), phraseArg(p, c, 1));
      result.setScoreMode(enumOption(p, c, ScoreMode.class, null));
      return result;
    } else if (name.equals("PHRASEMATCH")) {
      arity(p, c, 2, 2);
      return new PhraseMatch(fieldArg(p, c, 0), phraseArg(p, c, 1));
    } else if (name.equals("CLAUSE")) {
      arity(p, c, 2, 2);
      return new ClauseContext(arg(c, 0), stringArg(p, c, 1));
    } else if (name.equals("LOWERCASE")) {
      arity(p, c, 1, 1);
      return new LowerCase(arg(c, 0));
    } else if (name.equals("UPPERCASE")) {
      arity(p, c, 1, 1);
      return new UpperCase(arg(c, 0));
    } else if (name.equals("TITLECASE")) {
      arity(p, c, 1, 1);
      return new TitleCase(arg(c, 0));
    } else if (name.equals("STRINGLENGTH")) {
      arity(p, c, 1, 1);
      return new StringLength(arg(c, 0));
    } else if (name.equals("DATEFORMAT")) {
      arity(p, c, 2, 2);
      return new DateFormat(arg(c, 0), stringArg(p, c, 1));
    } else if (name.equals("DATEEXTRACT")) {
      arity(p, c, 1, 1);
      return new DateExtract(arg(c, 0), requiredEnum(p, c, CalendarField.class));
    } else if (name.equals("REGEXMATCH")) {
      arity(p, c, 2, 2);
      return new RegexMatch(arg(c, 0), stringArg(p, c, 1));
    } else if (name.equals("SUBSTRING")) {
      arity(p, c, 2, 3);
      // The constructor is chosen by count. SUBSTRING(title, 2) passes one integer, and
      // SUBSTRING(title, 2, 5) passes two.
      return c.args.size() == 2 ? new SubString(arg(c, 0), intArg(p, c, 1))
          : new SubString(arg(c, 0), intArg(p, c, 1), intArg(p, c, 2));
    } else if (name.equals("TRIM")) {
      arity(p, c, 1, 2);
      // TRIM(text[, 'chars']; mode) defaults its mode to BOTH and its characters to null.
      return new Trim(arg(c, 0), enumOption(p, c, Trim.Mode.class, Trim.Mode.BOTH), c.args.size() > 1 ? stringArg(p, c, 1) : null);
    } else if (name.equals("COLLATE")) {
      arity(p, c, 1, 1);
      Collate result = new Collate(arg(c, 0));
      // Strength and decomposition are named options. Each is null when absent.
      result.setStrength(namedEnum(p, c, "strength", Collate.Strength.class));
      result.setDecomposition(namedEnum(p, c, "decomposition", Collate.Decomposition.class));
      return result;
    } else if (name.equals("MULTIVALUEJOIN")) {
      arity(p, c, 2, 2);
      return new MultiValueJoin(arg(c, 0), stringArg(p, c, 1));
    } else if (name.equals("STANDARDSCORE")) {
      arity(p, c, 3, 3);
      // Both numbers are widened. For example, STANDARDSCORE(x, 10, 2) passes 10.0 and 2.0.
      return new StandardScore(arg(c, 0), numberArg(p, c, 1).doubleValue(), numberArg(p, c, 2).doubleValue());
    } else if (name.equals("GEODISTANCE")) {
      arity(p, c, 2, 2);
      // The unit is a positional word option that defaults to KILOMETERS.
      return new GeoDistance(arg(c, 0), pointArg(p, c, 1), enumOption(p, c, DistanceUnits.class, DistanceUnits.KILOMETERS));
    } else if (name.equals("GEOBOOST")) {
      arity(p, c, 2, 2);
      return new GeoBoost(arg(c, 0), pointArg(p, c, 1));
    } else if (name.equals("FRESHNESS")) {
      arity(p, c, 1, 1);
      return freshness(p, c);
    } else if (name.equals("TEASER")) {
      arity(p, c, 1, 1);
      return settings(p, c, new Teaser(arg(c, 0)));
    } else if (name.equals("SCOPETEASER")) {
      arity(p, c, 2, 2);
      // The highlightMode named option is read here for the constructor. settings applies it again
      // when present.
      ScopeTeaser teaser = new ScopeTeaser(namedEnum(p, c, "highlightMode", HighlightMode.class), arg(c, 0), stringArg(p, c, 1), null);
      return settings(p, c, teaser);
    } else if (name.equals("IF")) {
      arity(p, c, 3, 3);
      return new Condition(arg(c, 0), arg(c, 1), arg(c, 2));
    } else if (name.equals("SWITCH")) {
      // The input, the condition and output pairs and the default make an even count of at least
      // 2. For SWITCH(x, c1, o1, c2, o2, d), the loop takes i=1 and i=3 as the two cases and stops
      // at i=5, because 6 is not less than 6. SWITCH(x, d) has no cases.
      if (c.args.size() < 2 || c.args.size() % 2 != 0) {
        throw error(p, c, "expected an input, pairs of condition and output, and a default output");
      }
      Switch result = new Switch(arg(c, 0), arg(c, c.args.size() - 1));
      for (int i = 1; i + 1 < c.args.size(); i += 2) {
        result.addCase(new Switch.Case(arg(c, i), arg(c, i + 1)));
      }
      return result;
    } else if (name.equals("COALESCE")) {
      // COALESCE, UNION and CONCAT take any number of arguments, including none.
      return new Coalesce(c.args.toArray(new FieldExpression[c.args.size()]));
    } else if (name.equals("UNION")) {
      return new Union(c.args.toArray(new FieldExpression[c.args.size()]));
    } else if (name.equals("CONCAT")) {
      Concat result = new Concat(c.args.toArray(new FieldExpression[c.args.size()]));
      result.setMultiValueMode(enumOption(p, c, MultiValueMode.class, MultiValueMode.FILL));
      return result;
    } else if (name.equals("DATEADD")) {
      arity(p, c, 2, 2);
      // DATEADD and DATEDIFF need a CalendarField word after ';'. Without one, the call fails.
      return new DateAdd(arg(c, 0), arg(c, 1), requiredEnum(p, c, CalendarField.class));
    } else if (name.equals("DATEDIFF")) {
      arity(p, c, 2, 2);
      return new DateDiff(arg(c, 0), arg(c, 1), requiredEnum(p, c, CalendarField.class));
    } else if (name.equals("LOCATE")) {
      arity(p, c, 2, 3);
      // The third argument is optional and is null when absent.
      return new Locate(arg(c, 0), arg(c, 1), arg(c, 2));
    } else if (name.equals("UDF")) {
      arity(p, c, 1, Integer.MAX_VALUE);
      // The first argument names the field. The rest are passed on in order as a sublist of the
      // parsed arguments.
      return new UserDefinedField(stringArg(p, c, 0), c.args.subList(1, c.args.size()));
    }
    // any other name calls a user defined field
    return new UserDefinedField(word, c.args);
  }

  private static <E extends Enum<E>> E requiredEnum(StringParser p, Call call, Class<E> type) {
    E e = enumOption(p, call, type, null);
    if (e == null) {
      throw error(p, call, "expected a " + type.getSimpleName() + " after ';'");
    }
    return e;
  }

  private static Constant point(StringParser p) {
    p.require(TokenType.LPAREN);
    // point is entered with its '(' still pending. The comma between the coordinates is optional,
    // so POINT(1 2) and POINT(1, 2) give the same Point.
    double x = p.readDouble();
    p.expect(TokenType.COMMA);
    double y = p.readDouble();
    p.require(TokenType.RPAREN);
    return new Constant(new Point(x, y));
  }

  private static byte[] hex(StringParser p, Call call, String text) {
    // Each byte needs two digits, so null, which comes from BINARY(NULL), and odd lengths are
    // rejected before any digit is read.
    if (text == null || text.length() % 2 != 0) {
      throw error(p, call, "expected an even number of hex digits");
    }
    byte[] result = new byte[text.length() / 2];
    for (int i = 0; i < result.length; i++) {
      int hi = Character.digit(text.charAt(2 * i), 16);
      int lo = Character.digit(text.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw error(p, call, "'" + text + "' is no hex text");
      }
      // The high digit comes first and digits may be in either case. For example, "0aFF" gives
      // 0x0A and then (byte) 0xFF, which is -1.
      result[i] = (byte) ((hi << 4) | lo);
    }
    return result;
  }

  private static Cast cast(StringParser p, Call c) {
    // The first positional option must be a bare word that names a SchemaField.Type. A quoted type
    // name fails here.
    if (c.options.isEmpty() || !(c.options.get(0) instanceof Word)) {
      throw error(p, c, "expected a type after ';'");
    }
    SchemaField.Type type = toEnum(p, c, SchemaField.Type.class, ((Word) c.options.get(0)).text, true);
    // Only a second option is looked at; any further options are not checked.
    Object parameter = c.options.size() > 1 ? c.options.get(1) : null;
    // DATE takes a TimeResolution word, and DECIMAL takes an integer, as in CAST(x; DECIMAL, 2).
    // Any other second option, or one that does not fit its type, is an error.
    if (type == SchemaField.Type.DATE && parameter instanceof Word) {
      return new Cast(arg(c, 0), type, toEnum(p, c, TimeResolution.class, ((Word) parameter).text, true));
    } else if (type == SchemaField.Type.DECIMAL && parameter instanceof Integer) {
      return new Cast(arg(c, 0), type, ((Integer) parameter).intValue());
    } else if (parameter != null) {
      throw error(p, c, "unexpected option '" + parameter + "'");
    }
    return new Cast(arg(c, 0), type);
  }

  private static Freshness freshness(StringParser p, Call c) {
    Freshness result = new Freshness(arg(c, 0));
    // Decay and center resolution are set only when given, so a missing key keeps the Freshness
    // default.
    Double decay = namedDouble(p, c, "decay");
    if (decay != null) {
      result.setDecay(decay);
    }
    TimeResolution resolution = namedEnum(p, c, "centerResolution", TimeResolution.class);
    if (resolution != null) {
      result.setCenterResolution(resolution);
    }
    // Center and default are set even when absent, in which case they are set to null.
    result.setCenter(namedDate(p, c, "center"));
    result.setDefault(namedDate(p, c, "default"));
    // The key is already lower-case, so it is read directly. Every repeated range option is read,
    // in order.
    List<Object> ranges = c.named.get("range");
    if (ranges != null) {
      for (Object r : ranges) {
        // Each range must be a RANGE tuple of exactly five values, in any case. The first is a
        // whole number. The second is a word naming a TimeResolution. The last three are numbers.
        if (!(r instanceof Tuple) || !((Tuple) r).name.equals("RANGE") || ((Tuple) r).values.size() != 5) {
          throw error(p, c, "a range is RANGE(maxDelta, RESOLUTION, quadratic, linear, constant)");
        }
        List<Object> v = ((Tuple) r).values;
        if (!(v.get(0) instanceof Integer || v.get(0) instanceof Long) || !(v.get(1) instanceof Word)
            || !(v.get(2) instanceof Number) || !(v.get(3) instanceof Number) || !(v.get(4) instanceof Number)) {
          throw error(p, c, "a range is RANGE(maxDelta, RESOLUTION, quadratic, linear, constant)");
        }
        result.addRange(new FreshnessRange(((Number) v.get(0)).longValue(),
            toEnum(p, c, TimeResolution.class, v.get(1).toString(), true),
            ((Number) v.get(2)).doubleValue(), ((Number) v.get(3)).doubleValue(), ((Number) v.get(4)).doubleValue()));
      }
    }
    return result;
  }

  private static Teaser settings(StringParser p, Call c, Teaser teaser) {
    // Each setter runs only when its key was given, so unset keys keep the teaser's own values,
    // and key=NULL passes null. The key names match in any case.
    if (hasNamed(c, "field")) {
      teaser.setFieldName(namedString(p, c, "field"));
    }
    if (hasNamed(c, "fragment")) {
      teaser.setFragment(namedBoolean(p, c, "fragment"));
    }
    if (hasNamed(c, "fragmentSize")) {
      teaser.setFragmentSize(namedInt(p, c, "fragmentSize"));
    }
    if (hasNamed(c, "numFragments")) {
      teaser.setNumFragments(namedInt(p, c, "numFragments"));
    }
    if (hasNamed(c, "mergeFragments")) {
      teaser.setMergeFragments(namedBoolean(p, c, "mergeFragments"));
    }
    if (hasNamed(c, "fragmentScope")) {
      teaser.setFragmentScope(namedString(p, c, "fragmentScope"));
    }
    if (hasNamed(c, "fallbackField")) {
      teaser.setFallbackField(namedString(p, c, "fallbackField"));
    }
    if (hasNamed(c, "highlightMode")) {
      teaser.setHighlightMode(namedEnum(p, c, "highlightMode", HighlightMode.class));
    }
    if (hasNamed(c, "highlightScope")) {
      teaser.setHighlightScope(namedString(p, c, "highlightScope"));
    }
    if (hasNamed(c, "matchScope")) {
      teaser.setMatchScope(namedString(p, c, "matchScope"));
    }
    if (hasNamed(c, "separator")) {
      teaser.setSeparator(namedString(p, c, "separator"));
    }
    if (hasNamed(c, "tokenizer")) {
      teaser.setTokenizer(namedString(p, c, "tokenizer"));
    }
    if (hasNamed(c, "whitelist")) {
      // NULL clears the whitelist. LIST('a', b) accepts quoted and bare names alike. Any other
      // value fails.
      Object v = named(c, "whitelist");
      if (v == null) {
        teaser.setWhitelist((String[]) null);
      } else if (v instanceof Tuple && ((Tuple) v).name.equals("LIST")) {
        List<String> fields = new ArrayList<String>();
        for (Object f : ((Tuple) v).values) {
          if (!(f instanceof String || f instanceof Word)) {
            throw error(p, c, "whitelist must be LIST('field', ...)");
          }
          fields.add(f.toString());
        }
        teaser.setWhitelist(fields.toArray(new String[fields.size()]));
      } else {
        throw error(p, c, "whitelist must be LIST('field', ...)");
      }
    }
    return teaser;
  }
}
