/*
 * Describes a tokenized text field. Searching goes through a token field whose name depends on
 * indexLowercase, and the tokens are produced by the TextField that getTextField returns.
 * addIndexField writes only the whole raw value, as doc values and facet terms under the
 * stored-field name, after the superclass has added the sort and collation values. encodeTermBytes
 * escapes query text so that protected terms and terms that begin with '!' map to different index
 * terms. Validation also accepts a value that has no plain text but does carry a non-empty token
 * list.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.index.document.BytesRefField;
import com.bradato.lucene.index.document.Indexable;
import com.bradato.lucene.index.document.TextField;
import com.bradato.lucene.search.spans.TermFilter;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.token.TokenAnnotation;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public final class TextFieldInfo extends VarCharFieldInfo {
  private final boolean stored;

  private final boolean storeDocValues;
  private final String storedField;
  private final String indexField;
  private final String facetField;
  private final String sortField;
  private final String wildcardField;

  public TextFieldInfo(String name, FieldProperties properties) {
    super(name, properties);

    SchemaField field = properties.schemaField;
    this.stored  = field.isStored();
    // Doc values are written only when the field is both stored and configured for them.
    this.storeDocValues = stored && properties.storeDocValues();

    this.storedField = FieldType.STRING.facetFieldName(name);
    // The search terms live in a token field, unlike the whole-value field that StringFieldInfo
    // uses.
    this.indexField  = FieldType.STRING.tokenFieldName(name, properties.indexLowercase);
    this.sortField   = field.isSort() ? FieldType.STRING.sortFieldName(name) : null;
    // Facets use whole raw values under the stored-field name, not the tokens.
    this.facetField  = field.isFacet() ? storedField : null;

    // Both wildcardStep and wildcardMaxLength must be positive. A zero in either disables wildcard
    // ranges, and range queries then use the plain search field.
    if (properties.wildcardStep > 0 && properties.wildcardMaxLength > 0) {
      // Wildcard terms share the index field
      this.wildcardField = indexField;
    } else {
      this.wildcardField = null;
    }
  }

  @Override
  public void collectFieldNames(Set<String> names) {
    collectFieldName(names, storedField);
    collectFieldName(names, indexField);
    collectFieldName(names, facetField);
    collectFieldName(names, sortField);
    collectFieldName(names, wildcardField);
  }

  @Override
  public boolean storeDocValues() {
    return storeDocValues;
  }

  @Override
  public boolean isSearchEnabled() {
    // Text fields are always searchable, whatever the schema's indexed flag says.
    return true;
  }

  @Override
  public boolean isDisplayEnabled() {
    return stored;
  }

  @Override
  public boolean isFacetEnabled() {
    return facetField != null;
  }

  @Override
  public boolean isSortEnabled() {
    return sortField != null;
  }

  @Override
  public boolean isTokenized() {
    return true;
  }

  @Override
  public String getStoredField() {
    return storedField;
  }

  @Override
  public String getSearchField() {
    return indexField;
  }

  @Override
  public String getJoinField() {
    // Joins prefer doc values under the stored name, then the facet field, and there is no join
    // when neither exists.
    return storeDocValues ? storedField : facetField;
  }

  @Override
  public String getFacetField() {
    return facetField;
  }

  @Override
  public String getSortField() {
    return sortField;
  }

  @Override
  public String getWildcardField() {
    return wildcardField;
  }

  @Override
  public TermFilter getTermFilter() {
    return TermFilter.TOKENIZED;
  }

  @Override
  public BytesRef encodeTermBytes(String input, PhraseTerm term, Locale locale, boolean facet) {
    // Null input is treated as empty. The facet path then yields an empty term, while the
    // non-facet path returns null unless the term is protected.
    CharSequence text = input == null ? "" : input;
    if (facet) {
      return new BytesRef(text);
    }

    // Protected terms get a "!." prefix, so "abc" becomes "!.abc". Unprotected text that starts
    // with '!' has the '!' doubled, so "!.abc" becomes "!!.abc". Escaped unprotected text
    // therefore never begins with the "!." prefix that marks protected terms.
    if (term.containsAnnotation(TokenAnnotation.PROTECTED)) {
      StringBuilder buffer = new StringBuilder(text.length() + 2);
      buffer.append('!').append('.').append(text);
      text = buffer;
    } else if (text.length() == 0) {
      return null; // Empty text field -- ignore
    } else if (text.charAt(0) == '!') {
      StringBuilder buffer = new StringBuilder(text.length() + 1);
      buffer.append('!').append(text);
      text = buffer;
    }

    // Lowercasing runs after the prefix is added, and leaves the '!' and '.' characters unchanged.
    if (term.containsAnnotation(TokenAnnotation.CASE_SENSITIVE) || !properties.indexLowercase) {
      return new BytesRef(text);
    } else {
      return new BytesRef(toLowerCase(text.toString(), locale));
    }
  }

  @Override
  protected boolean validate(IngestFieldValue value) {
    // Text that fails the base check, for example an empty string, is still indexable when tokens
    // were supplied directly.
    if (super.validate(value)) {
      return true;
    } else if (value.getTokenList() != null && value.getTokenList().size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public IndexableField getTextField(Indexable doc, Locale locale, IngestFieldValue value) throws BradatoIOException {
    return new TextField(doc, this, locale, value);
  }

  @Override
  public void addIndexField(Collection<IndexableField> doc, IndexableField[] values, int count) throws IOException {
    // The token terms themselves come from getTextField, not from here.
    super.addIndexField(doc, values, count);

    for (int i = 0; i < count; i++) {
      String text = values[i].stringValue();

      if (storeDocValues) {
        doc.add(new SortedSetDocValuesField(storedField, new BytesRef(text)));
      }

      if (facetField != null) {
        doc.add(new BytesRefField(facetField, text));
      }
    }
  }

}
