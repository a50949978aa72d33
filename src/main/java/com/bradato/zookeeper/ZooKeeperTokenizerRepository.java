package com.bradato.zookeeper;

import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.configuration.features.core.MultiLanguageTokenizerModel;
import com.bradato.configuration.features.core.TokenizerModel;
import com.bradato.configuration.features.core.TokenizerProperty;
import com.bradato.platform.tokenizer.AlphaNumericTokenizer;
import com.bradato.platform.tokenizer.TokenizerRepository;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.tokenization.Tokenizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.util.ClassUtils;

/**
 * The tokenizers of the tokenizer models published in ZooKeeper (see {@link ZooKeeperRepository}).
 * A tokenizer is built from its model as the node builds its bean: an instance of the model's
 * class with the model's properties set. A multi-language tokenizer name gives its fallback
 * tokenizer; the name default, when no such model is published, gives an
 * {@link AlphaNumericTokenizer}. Tokenizers built from published models are kept; the
 * {@link AlphaNumericTokenizer} is not, so a default published later is found.
 */
public class ZooKeeperTokenizerRepository implements TokenizerRepository {

    /**
     * Only this name falls back to the alphanumeric tokenizer; any other unpublished name is an
     * error.
     */
    private static final String DEFAULT_TOKENIZER = "default";

    private final ZooKeeperRepository<TokenizerModel> tokenizers = ZooKeeperRepository.getTokenizerRepository();
    private final ZooKeeperRepository<MultiLanguageTokenizerModel> multiLanguage = ZooKeeperRepository.getMultiLanguageTokenizerRepository();
    /**
     * Entries are only ever added here, so a tokenizer stays as first built for the life of this
     * repository.
     */
    private final Map<String, Tokenizer> cache = new ConcurrentHashMap<String, Tokenizer>();
    private final Tokenizer alphaNumeric = new AlphaNumericTokenizer();

    /**
     * @return the named tokenizer
     * @throws BradatoRuntimeException if no such tokenizer is published or it can not be built
     */
    @Override
    public Tokenizer getTokenizer(String name) {
        // Two callers may both miss and build; each gets its own instance and the later put wins.
        Tokenizer t = cache.get(name);
        if (t == null) {
            try {
                t = build(name, 0);
            } catch (BradatoException e) {
                throw new BradatoRuntimeException(e);
            }
            // The alphanumeric tokenizer is not cached, so a model named default published later
            // is picked up on the next call.
            if (t != alphaNumeric) {
                cache.put(name, t);
            }
        }
        return t;
    }

    @Override
    public boolean isTokenizerRegistered(String name) {
        // ConcurrentHashMap rejects null keys, so a null name is answered before the cache is
        // asked.
        if (name == null) {
            return false;
        }
        if (cache.containsKey(name)) {
            return true;
        }
        try {
            return tokenizers.get(name) != null || multiLanguage.get(name) != null;
        } catch (BradatoException e) {
            throw new BradatoRuntimeException(e);
        }
    }

    /**
     * depth allows one fallback hop: a fallback naming another multi-language model, or itself,
     * ends in the error rather than recursing.
     */
    private Tokenizer build(String name, int depth) throws BradatoException {
        TokenizerModel model = tokenizers.get(name);
        if (model == null) {
            MultiLanguageTokenizerModel ml = multiLanguage.get(name);
            if (ml != null && depth == 0 && ml.getFallbackTokenizer() != null) {
                return build(ml.getFallbackTokenizer(), depth + 1);
            }
            // A multi-language model named default without a usable fallback is an error, not the
            // alphanumeric tokenizer.
            if (ml == null && DEFAULT_TOKENIZER.equals(name)) {
                // the tokenizer a field gets when none named default is published, as in HighlightProperties
                return alphaNumeric;
            }
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "No tokenizer named %s is published", name);
        }
        if (!model.isSetClazz()) {
            throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "No 'class' specified for tokenizer %s", name);
        }
        try {
            Class<?> clazz = ClassUtils.forName(model.getClazz(), ZooKeeperTokenizerRepository.class.getClassLoader());
            // The class is instantiated through its no-argument constructor; without one this
            // throws a BeansException.
            BeanWrapper bean = new BeanWrapperImpl(clazz);
            if (model.isSetProperty()) {
                for (TokenizerProperty prop : model.getProperty()) {
                    // Values are converted to the bean property's type; an unknown name or
                    // unconvertible value throws a BeansException.
                    bean.setPropertyValue(prop.getName(), prop.getValue());
                }
            }
            return (Tokenizer) bean.getWrappedInstance();
        } catch (ClassNotFoundException | LinkageError | BeansException | ClassCastException e) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Could not build tokenizer %s of class %s", name, model.getClazz());
        }
    }
}
