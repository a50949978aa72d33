package com.bradato.platform.tokenizer;

import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.configuration.features.core.MultiLanguageTokenizerModel;
import com.bradato.configuration.features.core.TokenizerModel;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.sdk.token.TokenList;
import com.bradato.util.LocaleUtils;
import com.bradato.zookeeper.ZooKeeperTokenizerRepository;

import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The node's {@link TokenizerApi}. Text is tokenized, as the engine tokenizes it, by the tokenizer
 * that the field names through its "index.tokenizer" property, else by the tokenizer named
 * "default", taken from the tokenizer models published for the project (the node's
 * {@link TokenizerRepository}, the one its engines use); with neither published, by an
 * {@link AlphaNumericTokenizer}. A multi-language tokenizer gives the tokenizer of its group that
 * serves the text's locale (the same locale, else one of its language alone), else its fallback.
 */
public class TokenizerService implements TokenizerApi {

  /**
   * Name tried when the field names no tokenizer, or names one that is not registered.
   */
  static final String DEFAULT_TOKENIZER = "default";

  private final Tokenizer alphaNumeric = new AlphaNumericTokenizer();
  private final ZooKeeperRepository<TokenizerModel> models = ZooKeeperRepository.getTokenizerRepository();
  private final ZooKeeperRepository<MultiLanguageTokenizerModel> multiLanguageModels = ZooKeeperRepository.getMultiLanguageTokenizerRepository();
  /**
   * Optional injection. Without a bean, the field keeps the ZooKeeper-backed repository it is
   * initialized with here.
   */
  @Autowired(required = false)
  private TokenizerRepository tokenizers = new ZooKeeperTokenizerRepository();

  @Override
  public TokenList tokenize(SchemaField field, Locale locale, String text) throws BradatoException {
    return getTokenizer(field, locale).tokenize(field, locale, text);
  }

  /** @return the tokenizer for text of the field and locale */
  Tokenizer getTokenizer(SchemaField field, Locale locale) throws BradatoException {
    try {
      String name = field == null ? null : field.getTokenizerName();
      // A field naming an unregistered tokenizer falls back to "default" rather than failing.
      if (name == null || !tokenizers.isTokenizerRegistered(name)) {
        name = DEFAULT_TOKENIZER;
        if (!tokenizers.isTokenizerRegistered(name)) {
          // With no "default" registered either, the locale is never consulted.
          return alphaNumeric;
        }
      }
      // A null locale skips the multi-language lookup, so the named tokenizer itself is used.
      String localized = locale == null ? null : tokenizerOfLocale(name, locale);
      return tokenizers.getTokenizer(localized != null ? localized : name);
    } catch (BradatoRuntimeException e) {
      // Unwraps the runtime wrapper so callers see the checked BradatoException.
      throw e.getBradatoException();
    }
  }

  /** @return the tokenizer of the multi-language tokenizer's group serving the locale, or null */
  private String tokenizerOfLocale(String name, Locale locale) throws BradatoException {
    MultiLanguageTokenizerModel multiLanguage = multiLanguageModels.get(name);
    if (multiLanguage == null || multiLanguage.getGroup() == null) {
      return null;
    }
    String ofLanguage = null;
    // An exact locale match returns at once. A language-only match is remembered, and the last one
    // found wins. For text in fr_CA, a model serving "fr_CA" wins over one serving "fr".
    for (Map.Entry<String, TokenizerModel> entry : models.getAll().entrySet()) {
      TokenizerModel model = entry.getValue();
      if (!multiLanguage.getGroup().equals(model.getGroup()) || !model.isSetLocales()) {
        continue;
      }
      // The locales property is a comma-separated list of locale strings.
      for (String localeString : model.getLocales().split(",")) {
        Locale served = LocaleUtils.parseLocale(localeString);
        if (locale.equals(served)) {
          return entry.getKey();
        }
        // Only entries without a country serve a whole language. Entries that parse to null match
        // nothing.
        if (served != null && served.getCountry().isEmpty() && served.getLanguage().equals(locale.getLanguage())) {
          ofLanguage = entry.getKey();
        }
      }
    }
    return ofLanguage;
  }
}
