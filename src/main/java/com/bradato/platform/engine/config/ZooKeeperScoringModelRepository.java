/*
 * Looks up scoring models by name on demand and caches each result in a ConcurrentHashMap, so
 * repeat lookups skip both sources. A config stored in ZooKeeper is converted through
 * ScoringModelFeature.valueOf; a name with no stored config falls back to the default repository.
 * A null name is looked up as "default". A checked BradatoException from a lookup is rethrown
 * wrapped in a BradatoRuntimeException.
 */
package com.bradato.platform.engine.config;

import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.configuration.features.core.ScoringModelConfig;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches and caches scoring models on demand from ZooKeeper
 */
public class ZooKeeperScoringModelRepository implements ScoringModelRepository {

  private final Map<String, ScoringModel> cache;
  private final ZooKeeperRepository<ScoringModelConfig> repository;
  private final ScoringModelRepository defaultModels;

  public ZooKeeperScoringModelRepository () {
    this.cache = new ConcurrentHashMap<String, ScoringModel>();
    this.repository = ZooKeeperRepository.getScoringModelRepository();
    this.defaultModels = new DefaultScoringModelRepository();
  }

  private ScoringModel getInternal(String name) throws BradatoException {
    ScoringModelConfig config = repository.get(name);
    if (config != null) {
      return ScoringModelFeature.valueOf(config);
    } else {
      return defaultModels.get(name);
    }
  }

  @Override
  public ScoringModel get(String name) {
    if (name == null) {
      name = "default";
    }
    ScoringModel cacheHit = cache.get(name);
    // The check and the put are separate steps, so concurrent misses for one name may each build a
    // model, and the later put replaces the earlier one.
    if (cacheHit == null) {
      try {
        ScoringModel model = getInternal(name);
        // ConcurrentHashMap rejects null values, so a name found neither in ZooKeeper nor in the
        // default models is not cached.
        if (model != null) {
          cache.put(name, model);
        }
        return model;
      } catch (BradatoException e) {
        throw new BradatoRuntimeException(e);
      }
    } else {
      return cacheHit;
    }
  }

}
