package com.bradato.platform.engine;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.DefaultInstances;
import com.bradato.app.config.ThreadSafe;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.MessageContext;
import com.bradato.platform.engine.query.QueryRouter;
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

import org.apache.curator.framework.recipes.cache.PathChildrenCache;

/**
 * Routes queries across a set of configured engines.
 */
@ComponentDescription(groups = "ENGINE", description = "Routes queries across a set of configured engines")
@DefaultInstances(value = DefaultInstances.Type.QUERY)
@ThreadSafe
public class QueryDispatcher extends AbstractStreamedSearchComponent implements RuntimeConfigurationAware {
  private QueryRouter router;
  private String indexFeature = null;
  private PathChildrenCache listener = null;
  private SchemaRepository schemas = null;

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
    setSchemaRepository(value);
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
    listener = null;
    super.stopComponent();
  }

  @Override
  protected PlatformMessage processNonQueryRequest(final MessageContext context, final PlatformMessage request)
      throws BradatoException {
    if (request instanceof QueryRequest) {
      return processQueryResponse(context, new QueryResponse((QueryRequest) request));
    } else if (request instanceof QueryResponse) {
      return processQueryResponse(context, (QueryResponse) request);
    } else {
      return router.handleMessage(request);
    }
  }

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

  protected Schema getSchema(final String name) {
    return schemas != null ? schemas.getSchema(name) : null;
  }

  private void setDefaults(final QueryRequest query) {
    if (query != null) {
      setDefaults(getSchema(query.getSchemaName()), query);
    }
  }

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
