/*
 * Keeps an in-memory view of relevancy models, published model versions and feature definitions,
 * mirrored from three ZooKeeper subtrees through Curator path-children caches and merged with
 * models and features supplied as Spring beans. Models are keyed by encoded lowercase name, '#',
 * and version; static beans take version 0, and stored data does not replace them. Model writes
 * update the local map right after the ZooKeeper write, while feature and publish writes reach the
 * local maps only through the cache listeners. All local changes go through synchronized handlers
 * that call notifyAll. listen, called from afterPropertiesSet, sets the Curator clients that every
 * ZooKeeper read and write here uses, so it has to run first. Training stores a clone under a new
 * version with TRAINING source, then runs a TrainingTask on a lazily created cached thread pool.
 */
package com.bradato.platform.relevancy;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.RelevancyModelApi;
import com.bradato.sdk.client.SignalTrackingApi;
import com.bradato.sdk.client.audit.CloseableIterable;
import com.bradato.sdk.error.RelevancyError;
import com.bradato.sdk.search.relevancy.RelevancyFeatureDef;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.sdk.search.relevancy.Signal;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.serialization.json.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This service is responsible for storing and managing RelevancyModels.
 */
public class RelevancyModelService implements RelevancyModelApi, ThreadFactory, InitializingBean, DisposableBean {

  /**
   * Paths relative to the project curator's namespace: model children are named by resolveKey,
   * publish children by the encoded model name holding the version as decimal text, and feature
   * children by the encoded feature name.
   */
  private static final String MODEL_ROOT = "/relevancy/models";
  private static final String ACTIVE_ROOT = "/relevancy/publish";
  private static final String FEATURE_ROOT = "/relevancy/features";


  /** The Constant log. */
  private static final BradatoLogger log = BradatoLogger.getLogger(RelevancyModelService.class);
  
  /** The models. */
  protected Map<String,RelevancyModel> models = new ConcurrentHashMap<>();
  
  /**
   * Encoded base name to published version, filled only from the publish subtree; searchKey reads
   * it to resolve bare model names.
   */
  protected Map<String,Long> active = new ConcurrentHashMap<>();
  
  /**
   * Shared Jackson mapper for the JSON bytes of models and features stored in ZooKeeper.
   */
  private final ObjectMapper mapper = JsonSerializer.createObjectMapper();
  
  /**
   * Encoded names of bean-defined features; membership blocks dynamic update and delete, and stops
   * stored nodes from overwriting these entries.
   */
  private Set<String> staticFeatures = new HashSet<>();

  /**
   * Encoded feature name to definition, holding static beans and entries loaded from the feature
   * subtree.
   */
  private Map<String,RelevancyFeatureDef> features = new ConcurrentHashMap<>();
  
  /** The curator. */
  private CuratorFramework curator;
  
  /** The model curator. */
  private CuratorFramework modelCurator;
  
  /**
   * Created and started in listen, closed and cleared in destroy.
   */
  private PathChildrenCache modelCache;
  
  private PathChildrenCache activeCache;
  
  private PathChildrenCache featureCache;
  
  /**
   * Null until the first startExecutor call, and reset to null by destroy so a later call builds a
   * new pool.
   */
  private ExecutorService executor;
  
  /**
   * Groups and numbers the pool threads that newThread creates.
   */
  private final ThreadGroup threadGroup = new ThreadGroup("RelevancyModelService");
  
  private final AtomicLong totalThreads = new AtomicLong(0);
  
  /** Relevancy models defined in spring context. */
  @Autowired(required=false)
  protected RelevancyModel[] relevancyModelBeans = null;
  
  /**
   * Features defined in the Spring context, registered as static by afterPropertiesSet.
   */
  @Autowired(required=false)
  protected RelevancyFeatureDef[] featureBeans = null;
  
  /**
   * Model option naming the TrainingTask class to instantiate; when absent, LibLinearTask is used.
   */
  public static final String TRAINING_CLASS = "training.class";
  
  /* (non-Javadoc)
   * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
   */
  @Override
  public void afterPropertiesSet() {
    // Static models and features are registered before listen loads stored data, so updateModel
    // and updateFeature already see the static entries and refuse to overwrite them with stored
    // nodes of the same key.
    addStaticRelevancyModels(this.relevancyModelBeans);
    addStaticFeatures(this.featureBeans);
    listen();
  }
  
  /**
   * Synchronized lazy creation, so concurrent first calls share one pool; its threads come from
   * newThread.
   */
  public synchronized ExecutorService startExecutor() {
    if(executor == null) {
      executor = Executors.newCachedThreadPool(this);
    }
    return executor;
  }
  
  /**
   * Reference time for the signal window in getSignals; protected, so a subclass can supply
   * another clock.
   */
  protected Date getCenterTime() {
    return new Date();
  }
  
  @Override
  public Thread newThread(Runnable r) {
    // Counter starts at 0 and increments first, so names run "RelevancyModelService-1", "-2", and
    // so on.
    return new Thread(threadGroup, r, "RelevancyModelService-" + totalThreads.incrementAndGet());
  }
  
  /**
   * Each bean is cloned and forced to version 0, STATIC source and lastModified 0, so a bean named
   * "Foo" lands under key "foo#0"; a later bean whose encoded name matches replaces the earlier
   * one, and a null array is ignored.
   */
  public void addStaticRelevancyModels(RelevancyModel... beans) {
    if(beans != null) {
      for(RelevancyModel bean : beans) {
        RelevancyModel clone = bean.clone();
        clone.setVersion(0L);
        clone.setSource(RelevancyModel.Source.STATIC);
        clone.setLastModified(0L);
        this.models.put(resolveKey(clone.getName(), clone.getVersion()), clone);    
      }
    }
  }
  
  /**
   * Keyed by encoded name, so "Price" and "price" collide and the later bean wins; a null array is
   * ignored.
   */
  public void addStaticFeatures(RelevancyFeatureDef... beans) {
    if(beans != null) {
      for(RelevancyFeatureDef bean : beans) {
        String key = encodePath(bean.getName());
        staticFeatures.add(key);
        this.features.put(key, bean);    
      }
    }
  }
  
  /**
   * Live view of the concurrent map's values, so it reflects later listener updates.
   */
  public Iterable<RelevancyFeatureDef> getFeatures() {
    return this.features.values();
  }
  
  public RelevancyFeatureDef getFeature(String name) {
    return this.features.get(encodePath(name));
  }
  
  /**
   * Writes only the ZooKeeper node; the local map gains the feature when FeatureListener receives
   * the add event, so getFeature right after return may not see it yet.
   */
  public void addFeature(RelevancyFeatureDef feature) {
    if(feature != null) {
      String path = FEATURE_ROOT + "/" + encodePath(feature.getName());
      byte[] data = toBytes(feature);
      try {
        // create fails with NodeExistsException when the name is taken, which is reported as
        // IllegalStateException; other checked Curator exceptions are wrapped unchecked.
        this.curator.create().forPath(path, data); 
      } catch(KeeperException.NodeExistsException e) {
        throw new IllegalStateException("Feature already exists: " + feature.getName());
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalArgumentException("Feature cannot be null");
    }
  }
  
  /**
   * Static names are rejected before any ZooKeeper call; setData carries no expected version, so
   * the last writer wins, and a missing node is reported as IllegalStateException.
   */
  public void updateFeature(RelevancyFeatureDef feature) {
    if(feature != null) {
      if(isFeatureStatic(feature.getName())) {
        throw new IllegalStateException("Cannot update static feature: " + feature.getName());
      }
      String path = FEATURE_ROOT + "/" + encodePath(feature.getName());
      byte[] data = toBytes(feature);
      try {
        this.curator.setData().forPath(path, data);
      } catch (KeeperException.NoNodeException e) {
        throw new IllegalStateException("Feature does not exist: " + feature.getName());
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalArgumentException("Feature cannot be null");
    }
  }
  
  /**
   * A null name fails in isFeatureStatic with IllegalArgumentException; the local entry is dropped
   * only when the remove event reaches FeatureListener.
   */
  public void deleteFeature(String name) {
    if(isFeatureStatic(name)) {
      throw new IllegalStateException("Cannot delete static feature: " + name);
    }
    String path = FEATURE_ROOT + "/" + encodePath(name);
    try {
      this.curator.delete().forPath(path);
    } catch (KeeperException.NoNodeException e) {
      throw new IllegalStateException("Feature does not exist: " + name);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Compares encoded names, so the check is case-insensitive.
   */
  public boolean isFeatureStatic(String name) {
    if(name != null) {
      return this.staticFeatures.contains(encodePath(name));
    } else {
      throw new IllegalArgumentException("Feature name cannot be null");
    }
  }
  
  /**
   * Each cache is built with BUILD_INITIAL_CACHE, which loads existing children before start
   * returns; the loop then applies that initial set through the same handlers the listeners use.
   * Replaying a model the listener also delivered is harmless because updateModel keeps only
   * strictly newer lastModified values.
   */
  public synchronized void listen() {
    this.curator = Platform.instance.getProjectCurator();
    try {
      // The model client's namespace is the project namespace plus MODEL_ROOT, so its child paths
      // are "/<key>", the form addRelevancyModelInternal and updateRelevancyModel build.
      this.modelCurator = curator.usingNamespace(curator.getNamespace() + MODEL_ROOT);
      this.modelCache = new PathChildrenCache(this.modelCurator, "/", true);
      this.modelCache.getListenable().addListener(new ModelListener());
      this.modelCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
      for(ChildData data : this.modelCache.getCurrentData()) {
        updateModel(data);
      }
      this.activeCache = new PathChildrenCache(curator.usingNamespace(curator.getNamespace() + ACTIVE_ROOT), "/", true);
      this.activeCache.getListenable().addListener(new ActiveListener());
      this.activeCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
      for(ChildData data : this.activeCache.getCurrentData()) {
        updateActive(data);
      }
      this.featureCache = new PathChildrenCache(curator.usingNamespace(curator.getNamespace() + FEATURE_ROOT), "/", true);
      this.featureCache.getListenable().addListener(new FeatureListener());
      this.featureCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
      for(ChildData data : this.featureCache.getCurrentData()) {
        updateFeature(data);
      }
    } catch (Exception e) {
      // Any Curator setup failure is rethrown unchecked, which fails afterPropertiesSet.
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Nested finally blocks make each later cache close and the executor shutdown run even when an
   * earlier close throws. shutdownNow interrupts running training tasks, then the wait is capped
   * at 60 seconds, and an interrupt during that wait is restored on the thread.
   */
  public synchronized void destroy() throws IOException {
    try {
      try {
        try {
          if(this.modelCache != null) {
            this.modelCache.close(); 
            this.modelCache = null;
          }
        } finally {
          if(this.activeCache != null) {
            this.activeCache.close();
            this.activeCache = null;
          }
        }
      } finally {
        if(this.featureCache != null) {
          this.featureCache.close();
          this.featureCache = null;
        }
      }
    } finally {
      if(this.executor != null) {
        executor.shutdownNow();
        try {
          executor.awaitTermination(60000, TimeUnit.MILLISECONDS);
        } catch(InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        this.executor = null;
      }
    }
  }
  
  @Override
  public List<String> getRelevancyModelNames() {
    // Deduplicates case-insensitively by lowercase name; the spelling kept is the last one met in
    // map iteration. For example, "Foo" version 1 and "foo" version 2 yield one entry. The result
    // is sorted in String natural order and is a fixed-size list.
    Map<String,String> names = new HashMap<>();
    for(RelevancyModel model : this.models.values()) {
      names.put(model.getName().toLowerCase(), model.getName());
    }
    final String[] result = names.values().toArray(new String[names.size()]);
    Arrays.sort(result);
    return Arrays.asList(result);
  }
  
  @Override
  public List<RelevancyModel> getRelevancyModels(String name) {
    if(name != null) {
      List<RelevancyModel> result = new ArrayList<RelevancyModel>();
      for(RelevancyModel model : this.models.values()) {
        if(name.equalsIgnoreCase(model.getName())) {
          result.add(model);
        }
      }
      Collections.sort(result);
      return result;
    } else {
      throw new IllegalArgumentException("Model name must not be null");
    }
  }
  
  /**
   * Exact lookup on the local map; version 0 reaches the static model, and a miss returns null.
   */
  public RelevancyModel getRelevancyModel(String name, long version) {
    if(name != null) {
      return this.models.get(resolveKey(name, version));
    } else {
      throw new IllegalArgumentException("Model name must not be null");
    }
  }
  
  /**
   * Relative to the project namespace, so with the plain curator it addresses the same node the
   * model client sees as "/<key>".
   */
  private static String getModelPath(String name, long version) {
    return MODEL_ROOT + "/" + resolveKey(name, version);
  }
  
  private static String getActivePath(String name) {
    return ACTIVE_ROOT + "/" + encodePath(name);
  }
  
  /**
   * encodePath escapes '#', so the only '#' in a key is the separator; ("A/b", 3) gives "a%2fb#3".
   */
  public static String resolveKey(String baseName, long version) {
    return encodePath(baseName) + '#' + version;
  }
  
  /**
   * A bare name resolves through the published version, falling back to version 0, the static
   * slot; with foo published at 4, "Foo" becomes "foo#4", and unpublished it becomes "foo#0". A
   * versioned query is split with RelevancyModel's helpers instead.
   */
  private String searchKey(String query) {
    if(RelevancyModel.isBaseName(query)) {
      final Long version = active.get(encodePath(query));
      return version != null ? resolveKey(query, version) : resolveKey(query, 0);
    } else {
      return resolveKey(RelevancyModel.getBaseName(query), RelevancyModel.getVersion(query));
    }
  }
  
  /**
   * Tries the names in order and returns the first one present locally; null entries are skipped,
   * and null is returned when nothing matches or the array is null.
   */
  public RelevancyModel findRelevancyModel(String ... names) {
    if(names != null) {
      for(String name : names) {
        if(name != null) {
          final RelevancyModel model = this.models.get(searchKey(name));
          if(model != null) {
            return model;
          }
        }
      }
    }
    return null;
  }
  
  public long addRelevancyModel(RelevancyModel model) {
    if(model != null) {
      // The clone keeps the caller's instance unchanged when source and later version are set; the
      // stored version number is returned.
      model = model.clone();
      model.setSource(RelevancyModel.Source.DYNAMIC);
      return addRelevancyModelInternal(model);
    } else {
      throw new IllegalArgumentException("RelevancyModel cannot be null");
    }
  }
  
  /**
   * The named class needs an accessible no-arg constructor; a class that is not a TrainingTask
   * makes asSubclass throw ClassCastException, which is not caught here.
   */
  protected TrainingTask newTrainingTask(RelevancyModel model) {
    final String className = model.getOption(TRAINING_CLASS);
    if(className != null) {
      try {
        final Class<?> type = Class.forName(className).asSubclass(TrainingTask.class);
        return (TrainingTask)type.newInstance();
      } catch(ClassNotFoundException e) {
        throw new IllegalArgumentException("Training class not found: " + className);
      } catch(InstantiationException e) {
        throw new IllegalArgumentException("Training class instantiation failed: " + className, e);
      } catch(IllegalAccessException e) {
        throw new IllegalArgumentException("Training class illegal access: " + className, e);
      }
    } else {
      return new LibLinearTask();
    }
  }
  
  /**
   * Looked up from ServiceFactory on every call, with its checked failure turned into
   * IllegalStateException.
   */
  public SignalTrackingApi getSignals() {
    try {
      return ServiceFactory.getService(SignalTrackingApi.class);
    } catch(BradatoException e) {
      throw new IllegalStateException("Failed to initialize signal tracking api", e);
    }
  }
  
  /**
   * With maxSignalAge 86400000 and center time T, signals are requested for T minus 86400000
   * through T; a zero or negative age passes null bounds. The collector is flushed after the last
   * signal, and the iterable is closed in finally even when collection fails.
   */
  public final void getSignals(RelevancyModel model, SignalCollector collector) throws IOException {
    final Date centerTime = getCenterTime();
    Date startTime = null;
    Date endTime = null;
    final long maxSignalAge = model.getMaxSignalAge();
    if(maxSignalAge > 0 && centerTime != null) {
      startTime = new Date(centerTime.getTime() - maxSignalAge);
      endTime = centerTime;
    }
    final CloseableIterable<Signal> signals = getSignals().getSignals(model.getName(), startTime, endTime, 
        model.getSignalTypes());
    try {
      for(Signal signal : signals) {
        collector.addSignal(signal);
      }    
      collector.flush();
    } finally {
      signals.close();
    }
  }
  
  /**
   * Submits to the lazily started pool; the caller gets the Future to wait on or cancel.
   */
  protected Future<?> run(TrainingTask task) {
    return startExecutor().submit(task);
  }
  
  /**
   * Runs the task synchronously on the caller's thread against a clone, stores nothing, and
   * returns that clone as the test left it.
   */
  public RelevancyModel testRelevancyModel(RelevancyModel model) throws IOException {
    model = model.clone();
    final TrainingTask task = newTrainingTask(model);
    task.setService(this);
    task.setRelevancyModel(model);
    task.test(model);
    return model;
  }
  
  /**
   * The model is stored first with TRAINING source and no weights, reserving its version and
   * making it visible before the task starts. The version is then copied onto the local clone
   * because addRelevancyModelInternal stores its own clone. The version returns at once while
   * training runs on the pool, and the Future is discarded.
   */
  public long trainRelevancyModel(RelevancyModel model) {
    if(model != null) {
      model = model.clone();
      model.setSource(RelevancyModel.Source.TRAINING);
      model.setWeights(null);
      final long version = addRelevancyModelInternal(model);
      model.setVersion(version);
      final TrainingTask task = newTrainingTask(model);
      task.setService(this);
      task.setRelevancyModel(model);
      run(task);
      return version;
    } else {
      throw new IllegalArgumentException("RelevancyModel cannot be null");
    }
  }
  
  /**
   * The next version is one more than the highest stored version with the same encoded base name,
   * starting at 1, because version 0 is the static slot; children foo#1 and foo#3 give 4. If a
   * concurrent writer creates that node first, NodeExistsException restarts the loop, which
   * rereads the children and tries the following number.
   */
  protected long addRelevancyModelInternal(RelevancyModel model) {
    try {
      for(;;) {
        long version = 1;
        for(String key : this.modelCurator.getChildren().forPath("/")) {
          final String baseName = RelevancyModel.getBaseName(key);
          if(baseName.equalsIgnoreCase(encodePath(model.getName()))) {
            version = Math.max(version, RelevancyModel.getVersion(key) + 1);
          }
        }
        // A fresh clone per attempt, so version and lastModified from a failed attempt do not leak
        // into the stored data.
        model = model.clone();
        model.setVersion(version);
        model.setLastModified(System.currentTimeMillis());
        final byte[] data = toBytes(model);
        final String path = "/" + resolveKey(model.getName(), version);
        // Holding the monitor across the write and the local update makes the listener's later
        // callback for this node wait; it then finds an equal lastModified and leaves the entry
        // alone.
        synchronized(this) {
          try {
            this.modelCurator.create().forPath(path, data);
            updateModel(path, data);
            return version;
          } catch(KeeperException.NodeExistsException e) {
            // another writer took this version; retry with the next one
            continue;
          }
        }
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Optimistic update: the current node is read with its Stat and written back only if unchanged
   * since then. A BadVersionException becomes ConcurrentModificationException. A missing node is
   * reported as static when a version-0 bean holds that key, otherwise as nonexistent.
   */
  public void updateRelevancyModel(RelevancyModel model) {
    if(model != null) {
      final String key = resolveKey(model.getName(), model.getVersion());
      final String path = "/" + key;
      try {
        // STATIC and TRAINING sources are assigned only by this class, so an update may not set
        // them.
        if(model.getSource() == RelevancyModel.Source.STATIC) {
          throw new IllegalArgumentException("Cannot set source to STATIC during update: " 
              + model.getName() + ", version=" + model.getVersion());
        }
        if(model.getSource() == RelevancyModel.Source.TRAINING) {
          throw new IllegalArgumentException("Cannot set source to TRAINING during update: " 
              + model.getName() + ", version=" + model.getVersion());
        }
        final Stat stat = new Stat();
        final RelevancyModel previous = parseModel(this.modelCurator.getData().storingStatIn(stat).forPath(path));
        // A model being trained may leave TRAINING only as TRAINED or FAILED.
        if(previous.getSource() == RelevancyModel.Source.TRAINING
            && model.getSource() != RelevancyModel.Source.TRAINED 
            && model.getSource() != RelevancyModel.Source.FAILED) {
          throw new IllegalStateException("Cannot change source of model during training: " 
              + model.getName() + ", version=" + model.getVersion());
        }
        model = model.clone();
        // lastModified must exceed the stored value or updateModel would ignore the change; with a
        // stored 1000 and a clock reading 990, the new value is 1001.
        model.setLastModified(Math.max(System.currentTimeMillis(), previous.getLastModified() + 1));
        final byte[] data = toBytes(model);
        synchronized(this) {
          this.modelCurator.setData().withVersion(stat.getVersion()).forPath(path, data);
          updateModel(path, data);
        }
      } catch(KeeperException.BadVersionException e) {
        throw new ConcurrentModificationException();
      } catch (KeeperException.NoNodeException e) {
        if(isRelevancyModelStatic(model.getName(), model.getVersion())) {
          throw new IllegalStateException("Relevancy model is statically defined: " 
            + model.getName() + ", version=" + model.getVersion());
        } else {
          throw new IllegalStateException("Relevancy model does not exist: " 
            + model.getName() + ", version=" + model.getVersion());
        }
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalArgumentException("RelevancyModel cannot be null");
    }
  }
  
  /* (non-Javadoc)
   * @see com.bradato.sdk.client.RelevancyModelApi#deleteRelevancyModel(java.lang.String, long)
   */
  public void deleteRelevancyModel(String name, long version) {
    // When the publish node points at this version, deletion is refused if any other version of
    // the name exists locally, the static version included. When this is the only version, the
    // publish node, checked against the version just read, and the model node are deleted in one
    // transaction. Otherwise only the model node is deleted.
    if(name != null) {
      final String key = resolveKey(name, version);
      final String modelPath = MODEL_ROOT + "/" + key;
      final String activePath = getActivePath(name);
      try {
        final Stat stat = new Stat();
        byte[] active = null;
        try {
          active = this.curator.getData().storingStatIn(stat).forPath(activePath);
          if(parseLong(active) == version) {
            for(RelevancyModel model : getRelevancyModels(name)) {
              if(version != model.getVersion()) {
                throw new IllegalStateException("Relevancy model is active: " 
                    + name + ", version=" + version);
              }
            }
          } else {
            // The publish node points at another version, so it is left untouched.
            active = null;
          }
        } catch (KeeperException.NoNodeException e) {
          active = null;
        }
        // Empty publish data parses as 0, so it only matches a version-0 request and then falls
        // through to the plain model delete.
        if(active != null && active.length != 0) {
          this.curator.inTransaction().delete()
          .withVersion(stat.getVersion()).forPath(activePath).and()
          .delete().forPath(modelPath).and().commit();
        } else {
          this.curator.delete().forPath(modelPath);
        }
      } catch (KeeperException.NoNodeException e) {
        // A NoNodeException here comes from the model delete, so the model is reported as static
        // or missing.
        if(isRelevancyModelStatic(name, version)) {
          throw new IllegalStateException("Relevancy model is statically defined: " 
              + name + ", version=" + version);
        } else {
          throw new IllegalStateException("Relevancy model does not exist: " 
              + name + ", version=" + version, e);
        }
      } catch(KeeperException.BadVersionException e) {
        // The publish node changed between the read and the commit.
        throw new ConcurrentModificationException();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalArgumentException("RelevancyModel name cannot be null");
    }
  }

  /* (non-Javadoc)
   * @see com.bradato.sdk.client.RelevancyModelApi#publishRelevancyModel(java.lang.String, long)
   */
  public void publishRelevancyModel(String name, long version) {
    // Static models have no model node, so the publish node is created, or overwritten when it
    // already exists, with no further check; if it disappears between those two calls,
    // ConcurrentModificationException is thrown. The version is stored as decimal text, so 7
    // becomes "7".
    if(name != null) {
      final byte[] versionData = toBytes(version);
      try {
        if(isRelevancyModelStatic(name, version)) {
          try {
            try {
              this.curator.create().forPath(getActivePath(name), versionData);
            } catch (KeeperException.NodeExistsException e) {
              this.curator.setData().forPath(getActivePath(name), versionData);
            }
          } catch (KeeperException.NoNodeException e) {
            throw new ConcurrentModificationException();
          }
        } else {
          try {
            // A dynamic model is read with its Stat, rejected while TRAINING or FAILED, then
            // published in a transaction that also checks the model node is unchanged since the
            // read. When the publish node already exists, a second transaction sets its data under
            // the same check.
            final String modelPath = getModelPath(name, version);
            final Stat stat = new Stat();
            final RelevancyModel model = parseModel(this.curator.getData()
                .storingStatIn(stat).forPath(modelPath));
            if(model.getSource() == RelevancyModel.Source.TRAINING
                || model.getSource() == RelevancyModel.Source.FAILED) {
              throw new IllegalStateException("Cannot publish " + model.getSource()
                  + " model: " + name + ", version=" + version);
            }
            try {
              this.curator.inTransaction().check()
              .withVersion(stat.getVersion()).forPath(modelPath).and()
              .create().forPath(getActivePath(name), versionData).and().commit();
            } catch(KeeperException.NodeExistsException e) {
              this.curator.inTransaction().check()
              .withVersion(stat.getVersion()).forPath(modelPath).and()
              .setData().forPath(getActivePath(name), versionData).and().commit();
            }
          } catch(KeeperException.NoNodeException e) {
            throw new IllegalStateException("Relevancy model does not exist: " 
                + name + ", version=" + version);
          }
        }
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalArgumentException("RelevancyModel name cannot be null");
    }
  }
  
  /**
   * Decided from the local map only; true just when a STATIC entry holds this exact name and
   * version.
   */
  private boolean isRelevancyModelStatic(String name, long version) {
    final RelevancyModel model = this.models.get(resolveKey(name, version));
    return model != null && model.getSource() == RelevancyModel.Source.STATIC;
  }

  /* (non-Javadoc)
   * @see com.bradato.sdk.client.RelevancyModelApi#getRelevancyModelPublishVersion(java.lang.String)
   */
  public long getRelevancyModelPublishVersion(String name) {
    // Reads ZooKeeper directly instead of the active map, so it reflects writes the listener has
    // not yet delivered; no node or empty data gives 0, the static slot.
    if(name != null) {
      try {
        return parseLong(this.curator.getData().forPath(getActivePath(name)));
      } catch (KeeperException.NoNodeException e) {
        return 0;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalArgumentException("Model name must not be null");
    }
  }
  
  /**
   * Returns the publish node's ZooKeeper modification time when it points at this version, and 0
   * when it points at another. With no publish node, version 0 gives -1 and any other version 0.
   */
  public long getRelevancyModelPublishTime(String name, long version) {
    if(name != null) {
      try {
        final Stat stat = new Stat();
        final byte[] data = this.curator.getData().storingStatIn(stat).forPath(getActivePath(name));
        if(parseLong(data) != version) {
          return 0;
        }
        return stat.getMtime();
      } catch (KeeperException.NoNodeException e) {
        return version == 0 ? -1 : 0;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      throw new IllegalArgumentException("Model name must not be null");
    }
  }
  
  private String getKey(ChildData data) {
    return getKeyFromPath(data.getPath());
  }
  
  /**
   * Takes the last path segment, so "/relevancy/models/foo#2" and "/foo#2" both give "foo#2"; a
   * string without '/' is returned whole.
   */
  private String getKeyFromPath(String path) {
    final int pos = path.lastIndexOf('/');
    return pos != -1 ? path.substring(pos + 1) : path;
  }
  
  private void updateModel(ChildData data) {
    updateModel(data.getPath(), data.getData());
  }
  
  /**
   * A key held by a static model is logged and left alone. Otherwise the parsed model replaces the
   * entry only when none exists or its lastModified is strictly newer, so replayed or out-of-order
   * events do not roll a model back. Parse failures are logged instead of thrown, so one bad node
   * cannot abort listen or a cache callback.
   */
  private synchronized void updateModel(String path, byte[] data) {
    try {
      final String key = getKeyFromPath(path);
      final RelevancyModel previous = this.models.get(key);
      if(previous != null && previous.getSource() == RelevancyModel.Source.STATIC) {
        log.error(RelevancyError.CONFIGURATION_ERROR, "Static model exists in dynamic storage at %s", path);
      } else {
        final RelevancyModel model = parseModel(data);
        if(previous == null || model.getLastModified() > previous.getLastModified()) {
          this.models.put(key, model);
          notifyAll();
        }
      }
    } catch(RuntimeException e) {
      log.error(RelevancyError.CONFIGURATION_ERROR, e, "Failed to parse model stored at %s", path);
    }
  }
  
  /**
   * Static entries survive removal events, since they exist only in memory.
   */
  private synchronized void deleteModel(ChildData data) {
    final String key = getKey(data);
    final RelevancyModel previous = this.models.get(key);
    if(previous != null && previous.getSource() == RelevancyModel.Source.STATIC) {
      log.error(RelevancyError.CONFIGURATION_ERROR, "Static model exists in dynamic storage at %s", data.getPath());
    } else {
      this.models.remove(key);
      notifyAll();
    }
  }
  
  /**
   * Unlike models, features carry no modification time here, so the last event applied wins; parse
   * failures are logged and the entry is left as it was.
   */
  private synchronized void updateFeature(ChildData data) {
    try {
      final String key = getKey(data);
      if(this.staticFeatures.contains(key)) {
        log.error(RelevancyError.CONFIGURATION_ERROR, "Static feature exists in dynamic storage at %s", data.getPath());
      } else {
        this.features.put(key, parseFeature(data.getData()));
        notifyAll();
      }
    } catch(RuntimeException e) {
      log.error(RelevancyError.CONFIGURATION_ERROR, e, "Failed to parse feature stored at %s", data.getPath());
    }
  }
  
  /**
   * Static features are kept even when a stored node with the same key is removed.
   */
  private synchronized void deleteFeature(ChildData data) {
    final String key = getKey(data);
    if(this.staticFeatures.contains(key)) {
      log.error(RelevancyError.CONFIGURATION_ERROR, "Static feature exists in dynamic storage at %s", data.getPath());
    } else {
      this.features.remove(key);
      notifyAll();
    }
  }
  
  /**
   * Empty data parses as 0, so a publish node without content resolves bare names to the static
   * version.
   */
  private synchronized void updateActive(ChildData data) {
    this.active.put(getKey(data), parseLong(data.getData()));
    notifyAll();
  }
  
  private synchronized void deleteActive(ChildData data) {
    this.active.remove(getKey(data));
    notifyAll();
  }
  
  /**
   * Routes added and updated children to updateModel and removals to deleteModel; other event
   * types, such as connection changes, are ignored.
   */
  private class ModelListener implements PathChildrenCacheListener {
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
      switch(event.getType()) {
      case CHILD_ADDED:
        updateModel(event.getData());
        break;
      case CHILD_UPDATED:
        updateModel(event.getData());
        break;
      case CHILD_REMOVED:
        deleteModel(event.getData());
        break;
      default:
        break;
      }
    }
  }
  
  /**
   * Same routing as ModelListener, applied to the publish subtree and the active map.
   */
  private class ActiveListener implements PathChildrenCacheListener {
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
      switch(event.getType()) {
      case CHILD_ADDED:
        updateActive(event.getData());
        break;
      case CHILD_UPDATED:
        updateActive(event.getData());
        break;
      case CHILD_REMOVED:
        deleteActive(event.getData());
        break;
      default:
        break;
      }
    }
  }
  
  /**
   * Same routing as ModelListener, applied to the feature subtree and the features map.
   */
  private class FeatureListener implements PathChildrenCacheListener {
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
      switch(event.getType()) {
      case CHILD_ADDED:
        updateFeature(event.getData());
        break;
      case CHILD_UPDATED:
        updateFeature(event.getData());
        break;
      case CHILD_REMOVED:
        deleteFeature(event.getData());
        break;
      default:
        break;
      }      
    }
  }
  
  /**
   * Escapes '/', '#', '%', '<' and '>' as lowercase hex and lowercases every other character, so a
   * name fits in one ZooKeeper node name, keys compare case-insensitively, and a literal '#'
   * cannot be confused with the version separator. For example, "My/Model#1" becomes
   * "my%2fmodel%231".
   */
  protected static String encodePath(String name) {
    final StringBuilder buffer = new StringBuilder(name.length());
    for(int i = 0; i < name.length(); ++i) {
      final char c = name.charAt(i);
      if(c == '/') {
        buffer.append("%2f");
      } else if(c == '#') {
        buffer.append("%23");
      } else if(c == '%') {
        buffer.append("%25");
      } else if(c == '<') {
        buffer.append("%3c");
      } else if(c == '>') {
        buffer.append("%3e");
      } else {
        buffer.append(Character.toLowerCase(c));
      }
    }
    return buffer.toString();
  }
  
  /**
   * JSON through the shared mapper; checked Jackson exceptions are wrapped unchecked and runtime
   * ones pass through unchanged.
   */
  public byte[] toBytes(Object model) {
    try {
      return this.mapper.writeValueAsBytes(model);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Malformed JSON surfaces as an unchecked exception, which the cache handlers catch and log.
   */
  public RelevancyModel parseModel(byte[] value) {
    try {
      return this.mapper.readValue(value, RelevancyModel.class);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public RelevancyFeatureDef parseFeature(byte[] value) {
    try {
      return this.mapper.readValue(value, RelevancyFeatureDef.class);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Null or empty data means 0; anything else must be decimal text, the form toBytes(long) writes.
   */
  private static long parseLong(byte[] data) {
    return data == null || data.length == 0 ? 0 : Long.parseLong(new String(data, StandardCharsets.UTF_8));
  }
  
  private static byte[] toBytes(long version) {
    return Long.toString(version).getBytes(StandardCharsets.UTF_8);
  }
  
}
