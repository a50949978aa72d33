/*
 * Search component that fills in per-schema defaults on incoming query requests and hands them to
 * a QueryRouter for searching, streaming or other messages. The router must be set before
 * startComponent, which starts it under the component name and, when an index feature is
 * configured, wires a searcher-change listener that notifies the router; stopComponent closes that
 * listener. Runtime configuration supplies both the schema repository and the application context
 * used to find relevancy models. Before routing, facet requests take defaults from their schema
 * fields, and queries naming relevancy models get a model and relevancy features built from the
 * terms each field is searched for.
 */
package com.bradato.platform.engine;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.DefaultInstances;
import com.bradato.app.config.ThreadSafe;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.MessageContext;
import com.bradato.platform.engine.query.QueryRouter;
import com.bradato.platform.parser.QueryParserHandler;
import com.bradato.platform.relevancy.RelevancyModelService;
import com.bradato.platform.streaming.AbstractStreamedSearchComponent;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.platform.util.SchemaRepository;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.relevancy.RelevancyFeature;
import com.bradato.sdk.search.relevancy.RelevancyFeatureDef;
import com.bradato.util.query.PhraseHandler;
import com.bradato.util.query.QueryHandler;
import com.bradato.util.query.QueryTraverser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;

/**
 * Routes queries across a set of configured engines.
 */
@ComponentDescription(groups = "ENGINE", description = "Routes queries across a set of configured engines")
@DefaultInstances(value = DefaultInstances.Type.QUERY)
@ThreadSafe
public class QueryDispatcher extends AbstractStreamedSearchComponent implements RuntimeConfigurationAware {
  /**
   * Must be set before startComponent, which starts it; setEngines and setClient do nothing while
   * it is null.
   */
  private QueryRouter router;
  private String indexFeature = null;
  /**
   * Searcher-change cache created on start when an index feature is set, and closed on stop.
   */
  private PathChildrenCache listener = null;
  private SchemaRepository schemas = null;
  /**
   * Kept from the last runtime update; until one arrives, relevancy models are never resolved.
   */
  private Configuration runtimeCfg = null;

  /**
   * @return the zk feature for the index config
   */
  public String getIndexFeature() {
    return indexFeature;
  }

  /**
   * @param value the zk feature for the index config
   */
  public void setIndexFeature(final String value) {
    indexFeature = value;
  }

  public void setEngines(final BradatoEngine[] value) {
    if (router != null) {
      router.setEngines(value);
    }
  }

  public void setClient(final EngineClient value) {
    if (router != null) {
      router.setClient(value);
    }
  }

  @Override
  public void updateRuntimeConfiguration(final Configuration value) {
    // The configuration also serves as the schema repository.
    setSchemaRepository(value);
    runtimeCfg = value;
  }

  public void setSchemaRepository(final SchemaRepository value) {
    schemas = value;
  }

  public QueryRouter getQueryRouter() {
    return router;
  }

  public void setQueryRouter(final QueryRouter value) {
    router = value;
  }

  @Override
  public void startComponent() throws BradatoException {
    super.startComponent();
    router.start(getComponentName());

    if (indexFeature != null) {
      listener = EngineDef.searcherListener(indexFeature);
      listener.getListenable().addListener(router);
      EngineDef.start(listener);
    }
  }

  @Override
  public void stopComponent() throws BradatoException {
    Closeables.close(listener);
    // Cleared so a later start builds a fresh listener.
    listener = null;
    super.stopComponent();
  }

  @Override
  protected PlatformMessage processNonQueryRequest(final MessageContext context, final PlatformMessage request)
      throws BradatoException {
    if (request instanceof QueryRequest) {
      // A bare QueryRequest is wrapped in a new QueryResponse so both kinds take the same search
      // path; any other message goes to the router unchanged.
      return processQueryResponse(context, new QueryResponse((QueryRequest) request));
    } else if (request instanceof QueryResponse) {
      return processQueryResponse(context, (QueryResponse) request);
    } else {
      return router.handleMessage(request);
    }
  }

  /**
   * Defaults are applied to the wrapped request in place before the router searches.
   */
  public QueryResponse processQueryResponse(final QueryResponse request) throws BradatoException {
    setDefaults(request.getQueryRequest());

    return router.search(request);
  }

  @Override
  protected QueryResponse processQueryResponse(final MessageContext context, final QueryResponse request)
      throws BradatoException {
    return processQueryResponse(request);
  }

  @Override
  public void processStreamedRequest(final QueryResponseStream resultStream, final QueryRequest query) throws BradatoException {
    setDefaults(query);

    router.stream(resultStream, query);
  }

  /**
   * Null when no repository has been supplied, in which case facet defaults are skipped.
   */
  protected Schema getSchema(final String name) {
    return schemas != null ? schemas.getSchema(name) : null;
  }

  private void setDefaults(final QueryRequest query) {
    if (query != null) {
      final Schema schema = getSchema(query.getSchemaName());
      setDefaults(schema, query);
      // Relevancy is resolved only for requests naming models, and only once runtime configuration
      // has supplied the application context.
      if (!query.getRelevancyModelNames().isEmpty() && runtimeCfg != null) {
        setRelevancy(runtimeCfg.getApplicationContext().getBean(RelevancyModelService.class), schema, query);
      }
    }
  }

  /**
   * For a request naming relevancy models: the first of them the node has, unless the request has
   * a model of its own, and the node's relevancy features, computed for each result.
   */
  private static void setRelevancy(final RelevancyModelService models, final Schema schema, final QueryRequest query) {
    // A model already on the request wins; otherwise the service is given the named models in the
    // request's order.
    if (query.getRelevancyModel() == null) {
      final List<String> names = query.getRelevancyModelNames();
      query.setRelevancyModel(models.findRelevancyModel(names.toArray(new String[names.size()])));
    }
    // Features are built only when the request carries none.
    if (query.getRelevancyFeatures().isEmpty()) {
      // the query's terms by the field they search, leaving out those it excludes
      final Map<String, List<PhraseTerm>> terms = new HashMap<String, List<PhraseTerm>>();
      // The query text is parsed anew and traversed; the rewritten result is discarded and only
      // the collected terms are used, since phrases and queries are returned unchanged.
      new QueryTraverser() {
        @Override
        protected Query rewriteChildren(final Query q, final QueryHandler handler) {
          // Children of a NOT query are not visited, so excluded terms never feed features.
          return q instanceof BooleanNotQuery ? q : super.rewriteChildren(q, handler);
        }

        @Override
        protected Query rewriteQuery(final Query q) {
          final PhraseQuery pq = q instanceof PhraseQuery ? (PhraseQuery) q : null;
          if (pq != null && pq.getPhrase() != null) {
            // Terms are grouped under the schema's resolved field name, or the raw field when no
            // schema is known; the list is created even if the phrase adds no terms.
            final String field = schema != null ? schema.resolveFieldName(pq.getField()) : pq.getField();
            if (!terms.containsKey(field)) {
              terms.put(field, new ArrayList<PhraseTerm>());
            }
            pq.getPhrase().rewrite(new PhraseHandler() {
              @Override
              public Phrase handlePhrase(final Phrase p) {
                // Match-all terms are left out of the collected terms.
                if (p instanceof PhraseTerm && !p.isMatchAll()) {
                  terms.get(field).add((PhraseTerm) p);
                }
                return p;
              }
            });
          }
          return q;
        }
      }.rewrite(new QueryParserHandler().handleQuery(query.getQuery()));
      final List<RelevancyFeature> features = new ArrayList<RelevancyFeature>();
      for (final RelevancyFeatureDef def : models.getFeatures()) {
        // Each feature definition builds from the whole term map; definitions returning null add
        // no feature.
        final RelevancyFeature feature = def.newFeature(terms);
        if (feature != null) {
          features.add(feature);
        }
      }
      query.setRelevancyFeatures(features);
    }
  }

  /**
   * Gives each facet defaults from its schema field; facets on fields the schema lacks, and all
   * facets when the schema is null, are left as they are.
   */
  public static void setDefaults(final Schema schema, final QueryRequest query) {
    if (query.hasFacets() && schema != null) {
      for (final FacetRequest facet : query.getFacets()) {
        final SchemaField field = schema.getField(facet.getField());

        if (field != null) {
          facet.setDefaults(field);
        }
      }
    }
  }
}
