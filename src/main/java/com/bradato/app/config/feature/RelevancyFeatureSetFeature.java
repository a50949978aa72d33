/*
 * Converts a relevancy feature set configuration into runtime feature definitions and registers
 * each one as a singleton bean named relevancyFeatureDef-<name>. The whole list is then passed to
 * the context's RelevancyModelService in one call. newFeatureSet sends each configured entry, by
 * its type, to a static builder for term, phrase, field or category boosts. The builders copy
 * model attributes onto the runtime objects and parse weights and field references as field
 * expressions.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.configuration.features.core.CategoryBoostFeatureType;
import com.bradato.configuration.features.core.FieldBoostFeatureType;
import com.bradato.configuration.features.core.PhraseBoostFeatureType;
import com.bradato.configuration.features.core.RelevancyFeatureSetConfig;
import com.bradato.configuration.features.core.RelevancyScopeBoostType;
import com.bradato.configuration.features.core.RelevancySourceFieldType;
import com.bradato.configuration.features.core.TermBoostFeatureType;
import com.bradato.platform.relevancy.RelevancyModelService;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.relevancy.CategoryBoostFeature;
import com.bradato.sdk.search.relevancy.FieldBoostFeature;
import com.bradato.sdk.search.relevancy.PhraseBoostFeature;
import com.bradato.sdk.search.relevancy.RelevancyFeatureDef;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.sdk.search.relevancy.TermBoostFeature;
import com.bradato.util.FieldExpressionFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * A feature for construct runtime {@link RelevancyFeatureDef} from configuration.
 *
 */
public class RelevancyFeatureSetFeature implements ConfigurationModifier<RelevancyFeatureSetConfig> {

  @Override
  public boolean isSingleton() {
    return false;
  }

  @Override
  public void modify(RelevancyFeatureSetConfig model, Configuration cfg, Node node) throws BradatoException {
    List<RelevancyFeatureDef> beans = newFeatureSet(model);
    
    PsbApplicationContext ctx = cfg.getApplicationContext();
    DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory)ctx.getBeanFactory();
    
    for (RelevancyFeatureDef bean : beans) {
      // Bean names come from each definition's own name, so two features with the same name, in
      // one set or across sets, collide and Spring throws IllegalStateException.
      beanFactory.registerSingleton("relevancyFeatureDef-" + bean.getName(), bean);
    }
    // the node's service, made once in its root context, takes what the project defines
    ctx.getBean(RelevancyModelService.class).addStaticFeatures(beans.toArray(new RelevancyFeatureDef[beans.size()]));
  }

  public static List<RelevancyFeatureDef> newFeatureSet(RelevancyFeatureSetConfig model) {
    List<RelevancyFeatureDef> features = new ArrayList<>();
    // Entries of any other type are skipped without error; the result keeps the recognised entries
    // in configuration order.
    for (Object feature : model.getFeatures()) {
      if (feature instanceof TermBoostFeatureType) {
        features.add(newTermBoost((TermBoostFeatureType)feature));
      } else if (feature instanceof PhraseBoostFeatureType) {
        features.add(newPhraseBoost((PhraseBoostFeatureType)feature));
      } else if(feature instanceof FieldBoostFeatureType){
        features.add(newFieldBoost((FieldBoostFeatureType)feature));
      } else if(feature instanceof CategoryBoostFeatureType){
        features.add(newCategoryBoost((CategoryBoostFeatureType)feature));
      }
    }
    return features;
  }
  
  /**
   * Field boosts and category boosts hold only a name and a parsed field expression.
   */
  public static FieldBoostFeature newFieldBoost(FieldBoostFeatureType model) {
    return new FieldBoostFeature(model.getName(), FieldExpressionFactory.parseFieldExpression(model.getField()));
  }
  
  public static CategoryBoostFeature newCategoryBoost(CategoryBoostFeatureType model) {
    return new CategoryBoostFeature(model.getName(), FieldExpressionFactory.parseFieldExpression(model.getField()));
  }
  
  /**
   * Collects source field names into a set, so a name listed twice appears once and the configured
   * order is not kept.
   */
  public static Set<String> getSourceFields(Iterable<RelevancySourceFieldType> value) {
    Set<String> sourceFields = new HashSet<>();
    for (RelevancySourceFieldType source : value) {
      sourceFields.add(source.getName());
    }
    return sourceFields;
  }
  
  public static PhraseBoostFeature newPhraseBoost(PhraseBoostFeatureType model) {
    PhraseBoostFeature feature = new PhraseBoostFeature(model.getName());
    feature.setField(model.getField());
    feature.setOrdered(model.isOrdered());
    // Distance and minimum are unboxed with intValue without an isSet check, unlike the optional
    // attributes handled below.
    feature.setDistance(model.getDistance().intValue());
    feature.setMinimum(model.getMinimum().intValue());
    feature.setCompleteness(model.isCompleteness());
    feature.setScope(model.getScope());

    if(model.isSetScoreMode()){
      // The score mode text is upper-cased before ScoreMode.valueOf, so letter case in the
      // configuration does not matter; a name that matches no constant throws
      // IllegalArgumentException.
      feature.setScoreMode(ScoreMode.valueOf(model.getScoreMode().toUpperCase()));
    }
    
    if(model.isSetSourceField()){
      feature.setSourceFields(getSourceFields(model.getSourceField()));
    }
    
    if(model.isSetWeight()){
      feature.setWeight(FieldExpressionFactory.parseFieldExpression(model.getWeight()));
    }
    
    // Each scope boost becomes a ScopeBoost with its name and its boost and completeness as ints,
    // added in configuration order.
    if (model.isSetScopeBoost()) {
      for (RelevancyScopeBoostType scope : model.getScopeBoost()) {
        feature.addScopeBoost(new PhraseBoostFeature.ScopeBoost(scope.getName(), scope.getBoost().intValue(), scope.getCompleteness().intValue()));
      }
    }

    return feature;
  }
  
  /**
   * Term boosts take a name and a field, plus score mode, source fields and weight only when those
   * are set; unset ones are not passed to the TermBoostFeature.
   */
  public static TermBoostFeature newTermBoost(TermBoostFeatureType model) {
    TermBoostFeature feature = new TermBoostFeature(model.getName());
    feature.setField(model.getField());

    if(model.isSetScoreMode()){
      feature.setScoreMode(ScoreMode.valueOf(model.getScoreMode().toUpperCase()));
    }
    
    if(model.isSetSourceField()){
      feature.setSourceFields(getSourceFields(model.getSourceField()));
    }
    
    if(model.isSetWeight()){
      feature.setWeight(FieldExpressionFactory.parseFieldExpression(model.getWeight()));
    } 
    
    return feature;
  }
}
