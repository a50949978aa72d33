package com.bradato.platform.trigger;

import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.trigger.LeafRefTrigger;
import com.bradato.lucene.search.trigger.LeafTrigger;
import com.bradato.lucene.search.trigger.QueryTrigger;
import com.bradato.lucene.search.trigger.TriggerFactory;
import com.bradato.platform.parser.QueryParserHandler;
import com.bradato.platform.tokenizer.QueryTokenizer;
import com.bradato.platform.tokenizer.TokenizerApi;
import com.bradato.platform.util.dictionary.DictionaryReference;
import com.bradato.platform.util.dictionary.DictionaryRepository;
import com.bradato.platform.util.dictionary.TermExpansion;
import com.bradato.platform.util.synonym.SynonymHandler;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.trigger.TriggerDefinition;
import com.bradato.sdk.client.trigger.TriggerDictionaryInfo;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.query.Query;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.query.QueryHandler;
import com.bradato.util.query.QueryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Manages the compilation and inspection of active triggers.
 */
public class TriggerDictionaryBuilder {
  private final BradatoLogger log = BradatoLogger.getLogger(getClass());

  // commonly used empty arrays
  private static final LeafTrigger[] EMPTY_LEAVES = new LeafTrigger[0];
  private static final TriggerRef[] EMPTY_TRIGGERS = new TriggerRef[0];

  /**
   * The meta-info for the builder.
   */
  protected final TriggerDictionaryInfo info;

  /**
   * The list position of a leaf is its ID: leaves.size() at the time it is added, so entries must
   * never be reordered or removed one at a time.
   */
  private final ArrayList<LeafTrigger> leaves = new ArrayList<LeafTrigger>();
  /**
   * Equal leaves from different triggers map to one reference and so share one slot and one bit.
   */
  private final Map<LeafTrigger,LeafRefTrigger> leafMap = new HashMap<LeafTrigger,LeafRefTrigger>();
  private final ArrayList<TriggerRef> triggers = new ArrayList<TriggerRef>();
  private final TriggerFactory factory;
  private final Set<String> fieldNames = new HashSet<String>();
  private final QueryHandler parser = new QueryParserHandler();
  private final TriggerTokenizer tokenizer;
  private final TriggerSynonyms synonyms;
  private long version = 0;

  public TriggerDictionaryBuilder(final IndexSchema schema) throws BradatoException {
    this(null, schema, null);
  }

  public TriggerDictionaryBuilder(final IndexSchema schema, final TokenizerApi tokenizerApi) {
    this(null, schema, null, tokenizerApi);
  }

  public TriggerDictionaryBuilder(final TriggerDictionaryInfo info, final IndexSchema schema) throws BradatoException {
    this(info, schema, null);
  }

  public TriggerDictionaryBuilder(final TriggerDictionaryInfo info, final IndexSchema schema, final DictionaryRepository repo) throws BradatoException {
    // The tokenizer comes from the service registry when one is not given.
    this(info, schema, repo, ServiceFactory.getService(TokenizerApi.class));
  }

  public TriggerDictionaryBuilder(final TriggerDictionaryInfo info, final IndexSchema schema, final DictionaryRepository repo, final TokenizerApi tokenizerApi) {
    this.info = info;
    factory = new TriggerFactory(schema);

    tokenizer = new TriggerTokenizer(tokenizerApi);
    tokenizer.setSchema(schema.getSchema());

    // Synonym expansion runs only with a repository, an info object and a non-empty dictionary
    // name; otherwise synonyms stay null.
    if(repo != null && info != null && info.getSynonymDictionary().length() != 0)
      synonyms = new TriggerSynonyms(schema.getSchema(), repo, info.getSynonymDictionary(), tokenizerApi);
    else
      synonyms = null;
  }

  /**
   * Returns the current version number (life cycle) of
   * the dictionary. Any changes to the dictionary when
   * compiling triggers (e.g., rebuilding) should update
   * this value.
   * @see #setVersion(long)
   */
  public long getVersion() {
    return version;
  }

  /**
   * Sets the current version (life cycle of the dictionary). This
   * should be unique amongst all compiled versions of the dictionary.
   */
  public void setVersion(final long value) {
    version = value;
  }

  private class TriggerSynonyms extends SynonymHandler {
    private final DictionaryRepository repo;
    private final String dictionaryName;
    private final TokenizerApi tokenizer;

    public TriggerSynonyms(final Schema schema, final DictionaryRepository repo, final String dictionaryName, final TokenizerApi tokenizer) {
      super(schema);
      this.repo = repo;
      this.dictionaryName = dictionaryName;
      this.tokenizer = tokenizer;
    }

    @Override
    protected boolean shouldExpand(final String fieldName) {
      return true; // always expand
    }

    @Override
    protected TokenizerApi getTokenizer() throws BradatoException {
      return tokenizer;
    }

    @Override
    protected void trace(final String message, final Object... args) {
      TriggerDictionaryBuilder.this.log.trace(message, args);
    }

    @Override
    protected void addFeedback(final String name, final String message) {
      trace("%s: %s", name, message);
    }

    @Override
    protected DictionaryReference<TermExpansion> loadDictionary(final Locale locale) {
      try {
        return repo.getSynonymDictionary(dictionaryName, locale);
      }
      catch(BradatoException e) {
        // A load failure is logged and returns null, so the trigger compiles without synonyms
        // rather than failing.
        TriggerDictionaryBuilder.this.log.warn(ConfigurationError.FAILED_TO_LOAD_DICTIONARY, e, "Failed to get synonym dictionary for trigger dictionary: %s", e.getMessage());
        return null;
      }
    }
  }

  /*
   * A constant field name version where empty means null.
   */
  private static String resolveFieldName(final String value) {
    return value.length() != 0 ? value : null;
  }

  /*
   * A query tokenizer that uses the given tokenizer API.
   */
  private static final class TriggerTokenizer extends QueryTokenizer {
    private final TokenizerApi tokenizer;
     
    public TriggerTokenizer(final TokenizerApi tokenizer) {
      this.tokenizer = tokenizer;
    }

    @Override
    protected TokenizerApi getTokenizer() throws BradatoException {
      return tokenizer;
    }
  }

  /**
   * Removes all triggers and resets the current state. The builder
   * can then be used as if it was just created.
   */
  public void clear() {
    leaves.clear();
    leafMap.clear();
    triggers.clear();
    fieldNames.clear();
  }

  /**
   * Performs default query parsing, tokenizing, and synonym expansion.
   *
   * @param query The query to process.
   * @param locale The default locale.
   * @return The rewritten query.
   */
  protected Query processQuery(Query query, final Locale locale) {
    // Order matters: parse first, then tokenize, then expand synonyms over the tokenized terms.
    query = QueryUtils.rewrite(query, parser);
    tokenizer.setDefaultLocale(locale);
    query = tokenizer.rewrite(query);
    if(synonyms != null)
      try {
        synonyms.setDefaultLocale(locale);
        query = synonyms.rewrite(query);
      }
      finally {
        // Reset in finally so state from one query never leaks into the next, even if the rewrite
        // throws.
        synonyms.reset();
      }
    return query;
  }

  /**
   * Adds a client trigger. This method
   * builds any temporary trigger resources and then stores
   * them. When complete call {@link #toTriggerDictionary()} to return
   * the compiled result.
   *
   * @param value The trigger.
   * @throws IOException On compilation error.
   */
  public void add(final TriggerDefinition value) throws IOException {
    // The query is cloned so rewriting never changes the caller's definition.
    Query query = processQuery(value.getQuery().clone(), value.getLocale());
    QueryTrigger trigger = factory.createTrigger(query, value.getLocale());
    // compile calls back into resolve for each leaf, which fills leaves and fieldNames as a side
    // effect.
    triggers.add(new TriggerRef(value, trigger.compile(this)));
  }

  /**
   * Adds a simple anonymous query. This is just  a convenience method
   * which creates a {@link TriggerDefinition} that wraps the query
   * without setting any other fields. 
   *
   * @param query The query.
   * @throws IOException On compilation error.
   */
  public void add(final Query query) throws IOException {
    TriggerDefinition t = new TriggerDefinition();
    t.setQuery(query);
    add(t);
  }

  /**
   * The main entry point. This method compiles a new {@link TriggerDictionary}. Users
   * call this after all of their client triggers have been added (via {@link #add(TriggerDefinition)}).
   *
   * @return The compiled dictionary.
   */
  public TriggerDictionary toTriggerDictionary() {
    TriggerDictionary d = new TriggerDictionary();
    d.setDictionaryInfo(info);
    d.setVersion(version);
    // The array order must match the IDs given in resolve, which holds because the list is only
    // appended to.
    d.setTriggerIndex(leaves.toArray(TriggerDictionary.DEFAULT_INDEX));
    d.setTriggers(triggers.toArray(TriggerDictionary.DEFAULT_TRIGGERS));
    // The dictionary copies the set, so later builder changes do not affect a compiled dictionary.
    d.setFieldNames(fieldNames);
    return d;
  }

  /**
   * Returns the compiled reference for the given trigger. This method
   * creates and stores any reference that hasn't been seen yet. It is for
   * use by leaf triggers during compilation.
   *
   * @param trigger The trigger.
   * @return The resolved trigger reference.
   * @see com.bradato.lucene.search.trigger.LeafRefTrigger
   */
  public LeafRefTrigger resolve(final LeafTrigger trigger) {
    LeafRefTrigger ref = leafMap.get(trigger);
    // otherwise create one, with its ID based on the number of leaves
    if(ref == null) {
      LeafRefTrigger newRef = new LeafRefTrigger(trigger, leaves.size());
      // track the field the leaf needs
      if(trigger.getFieldName() != null)
        fieldNames.add(trigger.getFieldName());
      leaves.add(trigger);
      leafMap.put(trigger, newRef);
      return newRef;
    }
    else
      return ref;
  }
}
