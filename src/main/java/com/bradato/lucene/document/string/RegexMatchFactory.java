/*
 * Tests each string value against a regular expression and yields a boolean. When the expression
 * is a stored string field with facet data, createArgument answers through the index. It converts
 * a facet regex query and a query on the ".fields" facet, registers an internal boolean field, and
 * registers a producer built from both queries and that field's id. Otherwise it falls back to the
 * inherited per-value scan, which uses RegexMatchFunction.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.document.cast.StringCast;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.lucene.document.fields.FilterDocsProducer;
import com.bradato.lucene.document.fields.FilterFieldProducer;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.RegexMatch;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.phrase.RegexTerm;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.CharacterRunAutomaton;
import org.apache.lucene.util.automaton.RegExp;

public class RegexMatchFactory extends UnaryFunctionFactory<RegexMatch> {
  @Override
  protected RegexMatchFunction createFunction(final DocumentContext context,
                                              final RegexMatch input, final DataType.Aware arg) throws IOException {
    return new RegexMatchFunction(input.getPattern());
  }

  /**
   * Only a direct stored-field reference resolves to a definition. Any other expression, or an
   * unknown field name, gives null and so takes the scan path.
   */
  private static FieldDef getField(final DocumentBuilder document, final FieldExpression arg) {
    if (arg instanceof StoredField) {
      return document.getFieldInfoOrNull(((StoredField)arg).getFieldName());
    }

    return null;
  }

  @Override
  public FieldArgument createArgument(final DocumentBuilder context, final RegexMatch input)
          throws IOException {
    final FieldDef field = getField(context, input.getExpression());
    if (field == null || field.getFacetField() == null ||
        field.getType() != FieldType.STRING) {
      // Not a facet field, try a simple scan over the data.
      return super.createArgument(context, input);
    }
    // A faceted field, so use the index instead to find the value.

    final QuerySearcher searcher = context.getSearcher();

    final BradatoQuery query = searcher.convert(new FacetQuery(field.getName(),
        new RegexTerm(input.getPattern())));
    final BradatoQuery fieldNames = searcher.convert(new FacetQuery(".fields", field.getName()));

    // The boolean argument is returned to the caller, while its registered id is what the docs
    // producer receives; this ties the index lookup to this argument.
    final FieldArgument builder = CustomArgument.newBoolean();
    final String fieldId = context.registerInternalField(builder);

    context.register(FilterFieldProducer.valueOf(searcher,
        FilterDocsProducer.valueOf(searcher, fieldId, query), fieldNames));

    return builder;
  }

  private static final class RegexMatchFunction extends StringCast {
    private final CharacterRunAutomaton aut;

    /**
     * The pattern is compiled into an automaton once here, so each value costs one automaton run
     * rather than a fresh regex parse.
     */
    public RegexMatchFunction(final String pattern) {
      if (pattern == null || pattern.length() == 0) {
        aut = null;
      } else {
        aut = new CharacterRunAutomaton(new RegExp(pattern).toAutomaton());
      }
    }

    @Override
    public FieldType getType() {
      return FieldType.BOOLEAN;
    }

    @Override
    public void addString(final int i, final BytesRef value) throws IOException {
      addString(i, value.utf8ToString());
    }

    @Override
    public void addString(final int i, final CharSequence value) throws IOException {
      if (aut != null) {
        // run accepts only when the whole string matches, so pattern "ab" gives true for "ab" and
        // false for "abc".
        sink.addBoolean(sinkId, aut.run(value.toString()));
      } else {
        // a missing or empty pattern matches nothing
        sink.addBoolean(sinkId, false);
      }
    }
  }
}
