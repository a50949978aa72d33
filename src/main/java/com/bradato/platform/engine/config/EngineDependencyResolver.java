/*
 * Gathers the enabled features of a configuration, lets feature modifiers adjust the index
 * features, sorts the results by kind into name-keyed maps and publishes each map to ZooKeeper.
 * What each ZooKeeperRepository.publish call returns is kept in the matching initial map.
 * isIndexNew, isIndexModified, getRemovedIndexes and forceDeploy compare the current maps against
 * those initial maps, so they read state that publish sets.
 */
package com.bradato.platform.engine.config;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.ConfigurationModifierContainer;
import com.bradato.app.config.feature.FeatureModifier;
import com.bradato.app.config.feature.SystemFeatureContainer;
import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.app.config.zookeeper.ZookeeperSecurityInfo;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.MultiLanguageTokenizerModel;
import com.bradato.configuration.features.core.ScoringModelConfig;
import com.bradato.configuration.features.core.TokenizerModel;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the index, schema, scoring model and tokenizer features of a
 * configuration and publishes them to zookeeper.
 */

public class EngineDependencyResolver {
    
    /**
     * Null until publish assigns them, one per feature kind, from the ZooKeeperRepository.publish
     * results.
     */
    Map<String, Schema> initialSchemas = null;
    Map<String, Index> initialIndexes = null;
    Map<String, ScoringModelConfig> initialScoringModels = null;
    Map<String, TokenizerModel> initialTokenizers = null;
    Map<String, MultiLanguageTokenizerModel> initialMultiLangTokenizers = null;

    /**
     * Filled only by publish and never cleared, so a second publish on the same instance keeps
     * entries from the first.
     */
    final Map<String, Schema> schemas = new HashMap<> ();
    final Map<String, Index> indexes = new HashMap<> ();
    final Map<String, ScoringModelConfig> scoringModels = new HashMap<> ();
    final Map<String, TokenizerModel> tokenizers = new HashMap<> ();
    final Map<String, MultiLanguageTokenizerModel> multiLangTokenizers = new HashMap<> ();
    
    private static <T> boolean changed(Map<String, T> newValue, Map<String, T> oldValue) {
        // A null old map counts as changed, because a HashMap never equals null.
        return !newValue.equals(oldValue);
    }
    
    public Set<String> getIndexNames() {
    	// Returns the live key view of the indexes map, so later puts by publish show through it.
    	return indexes.keySet();
    }
    
    public Map<String, Index> getIndexes() {
        return indexes;
    }
    
    public boolean isIndexNew(String indexName) {
        // Needs publish to have run, since initialIndexes is null before then.
        return !initialIndexes.containsKey(indexName);
    }

    public boolean isIndexModified(String indexName, Index index) {
        Index prevIndex = initialIndexes.get(indexName);

        // A name missing from the initial map gives false, so a new index never also counts as
        // modified.
        return prevIndex != null && !index.equals(prevIndex);
    }

    /**
     * Returns the set of raw <code>Index</code> configurations that were previously
     * in zookeeper but are not in the new configuration.  This method must be
     * called after <code>publish</code> because it relies on a diff between the previous
     * indexes published to zookeeper and the set of included indexes.
     *
     * @return The mapping of index name to index configuration.
     */
    public Map<String, Index> getRemovedIndexes() {
        // Works on a copy so initialIndexes is left intact; for example, initial {a, b} and
        // current {b, c} give {a}.
        final Map<String, Index> result = new HashMap<> (initialIndexes);
        for (final String indexName : indexes.keySet ()) {
            result.remove (indexName);
        }
        return result;
    }

    public boolean forceDeploy() {
    	// Indexes are left out here; index changes are judged per index through isIndexNew and
    	// isIndexModified.
    	return changed(this.schemas, this.initialSchemas)
    				   || changed(this.scoringModels, this.initialScoringModels)
    				   || changed(this.tokenizers, this.initialTokenizers)
    				   || changed(this.multiLangTokenizers, this.initialMultiLangTokenizers);
    }

    public void publish(Configuration cfg) throws BradatoException {
    	List<ConfigurationModifierContainer<?>> features = new ArrayList<> ();
        List<SystemFeature> modifiable = new ArrayList<> ();
        
        // create copy of features and modify them all before doing any work.
        for(SystemFeatureContainer<?> sfc : cfg.getFeatures()) {
        	// Disabled features are neither modified nor published.
        	if(!sfc.getSystemFeature().isEnabled()) {
        		continue;
        	}
        	
        	features.add(new ConfigurationModifierContainer<>(sfc));
        	// Only Index features go into the list that modifiers receive.
        	if(sfc.getSystemFeature() instanceof Index) {
        		modifiable.add(sfc.getSystemFeature());
        	}
        }
		for(ConfigurationModifierContainer<?> cmc : features) {
    		// Only modifiers that implement FeatureModifier act; each gets its own feature, the
    		// shared index list and the configuration.
    		if(cmc.getModifier() instanceof FeatureModifier<?>) {
    			((FeatureModifier)cmc.getModifier()).modifyFeatures(cmc.getSystemFeature(), modifiable, cfg);
    		}
        }
		
		for(String name : cfg.getSchemaNames()) {
			schemas.put(name, cfg.getSchema(name));
		}
		
		for(ConfigurationModifierContainer<?> cmc : features) {
			// A provider's own index model is used in place of the feature itself. Indexes from
			// either branch are configured against the topology and keyed by name, so a later
			// index with the same name replaces an earlier one.
			if(cmc.getModifier() instanceof IndexFeatureProvider) {
				Index model = ((IndexFeatureProvider)cmc.getModifier()).getIndexModel();
				new IndexFeature().configure(cfg.getTopology(), cfg, model);
				indexes.put(model.getName(), model);
			// Otherwise, a non-IndexFeatureProvider, must be <Index featureName="">.	
			} else if (cmc.getSystemFeature() instanceof Index) {
				Index model = (Index)cmc.getSystemFeature();
				new IndexFeature().configure(cfg.getTopology(), cfg, model);
				indexes.put(model.getName(), model);
			} else if (cmc.getSystemFeature() instanceof ScoringModelConfig) {
				ScoringModelConfig model = (ScoringModelConfig)cmc.getSystemFeature();
				scoringModels.put(model.getName(), model);
			} else if (cmc.getSystemFeature() instanceof TokenizerModel) {
				TokenizerModel model = (TokenizerModel)cmc.getSystemFeature();
				tokenizers.put(model.getName(), model);
			} else if (cmc.getSystemFeature() instanceof MultiLanguageTokenizerModel) {
				MultiLanguageTokenizerModel model = (MultiLanguageTokenizerModel)cmc.getSystemFeature();
				multiLangTokenizers.put(model.getName(), model);
			}
		}

        // Security info is published before any feature map.
        ZookeeperSecurityInfo.publish (cfg.getSecurityInfo());

        // Each result becomes the baseline for the comparisons above; if one publish throws, the
        // later initial maps keep their previous values.
        initialIndexes = ZooKeeperRepository.publish(Index.class, indexes);
        initialScoringModels = ZooKeeperRepository.publish(ScoringModelConfig.class, scoringModels);
        initialSchemas = ZooKeeperRepository.publish(Schema.class, schemas);
        initialTokenizers = ZooKeeperRepository.publish(TokenizerModel.class, tokenizers);
        initialMultiLangTokenizers = ZooKeeperRepository.publish(MultiLanguageTokenizerModel.class, multiLangTokenizers);
	}
}
