/*
 * Index field for one value of one component inside a composite field: it is indexed under the
 * composite's search field name or an explicit name, using the composite's properties. Each call
 * to tokenStream builds a new source from the stored result, tokenizer, locale and value, obtains
 * a stream from it for this field, and wraps that stream in a prefix wildcard filter configured
 * from the properties.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.analysis.PrefixWildcardFilter;
import com.bradato.lucene.analysis.TokenStreamFactory;
import com.bradato.lucene.analysis.TokenStreamSource;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.server.tokenization.Tokenizer;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public final class ComponentField extends TokenStreamField {
  private final Locale locale;
  private final Tokenizer tokenizer;
  private final IngestFieldValue value;
  private final ProcessingResult result;
  private final String componentName;

  public ComponentField(ProcessingResult result, FieldDef composite, FieldDef component,
                        Locale locale, IngestFieldValue value, boolean storeTermVector) throws BradatoIOException {
    // The term vector setting comes from the caller here; the named-field constructor below always
    // forces it on.
    super(composite.getSearchField(), composite.getProperties(), storeTermVector);
    this.componentName = component.getName();
    this.result = result;
    this.locale = locale;
    this.value = value;
    this.tokenizer = getTokenizer(composite, component, value);
  }

  public ComponentField(ProcessingResult result, String fieldName, FieldDef composite,
                        FieldDef component, Locale locale, IngestFieldValue value) throws BradatoIOException {
    // true forces term vectors and positions on through the base class.
    super(fieldName, composite.getProperties(), true);
    this.componentName = component.getName();
    this.result = result;
    this.locale = locale;
    this.value = value;
    this.tokenizer = getTokenizer(composite, component, value);
  }

  @Override
  public String toString() {
    return "ComponentField(" + name()  + ":" + componentName + ":" + value.getValue() + ")"; 
  }

  /**
   * Chosen once in the constructor, so the tokenizer is fixed for the life of the field.
   */
  private static Tokenizer getTokenizer(FieldDef composite, FieldDef component, IngestFieldValue value) throws BradatoIOException {
    /*
     * A tokenized component that carries its own tokens uses the component's tokenizer;
     * everything else uses the composite's tokenizer.
     */
    if (component.isTokenized() && (value.getTokenList() != null)) {
      return component.getProperties().getTokenizer();
    }
    return composite.getProperties().getTokenizer();
  }

  @Override
  public String getScopeName() {
    // The scope is the component name, not the indexed field name.
    return this.componentName;
  }

  @Override
  public ProcessingResult getProcessingResult() {
    return this.result;
  }

  @Override
  public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) throws IOException {
    TokenStreamSource source = TokenStreamFactory.getTokenStream(result, tokenizer, properties, locale, value);
    // This field is handed to the source, which can read its scope name and processing result.
    TokenStream stream = source.get(this);
    return PrefixWildcardFilter.wrap(stream, properties);
  }

}
