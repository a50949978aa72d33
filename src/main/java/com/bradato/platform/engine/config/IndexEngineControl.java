package com.bradato.platform.engine.config;

import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.Topology;
import com.bradato.bus.PsbProperties;
import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.IndexMemory;
import com.bradato.configuration.features.core.IndexProperty;
import com.bradato.configuration.features.core.IndexSearchersModel;
import com.bradato.configuration.features.core.IndexStorageModel;
import com.bradato.configuration.features.core.IndexWriterModel;
import com.bradato.lucene.index.WriterConfig;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.store.FileIndexStorage;
import com.bradato.lucene.store.IndexStorage;
import com.bradato.lucene.store.hadoop.HadoopIndexStorage;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineMode;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * IndexEngine manager for Index
 */
public class IndexEngineControl {

  public static final long DEFAULT_MEMORY_SIZE = 4294967296L;
  public static final long MIN_HEAP_SIZE = 268435456L;
  public static final String PROCESS_OVERHEAD_PROPERTY = "index.process.overhead";
  public static final int DEFAULT_PROCESS_OVERHEAD = 30;
  public static final int DEFAULT_DISK_CACHE_USAGE = 50;

  private final Class<? extends BradatoEngine> engineClass;
  private final String indexName;
  private final String schemaName;
  private final int numPartitions;
  private final int searchRows;
  private final EngineMode writerMode;
  private final Semaphore optimizeSemaphore;
  private final boolean clustered;
  private final WriterConfig writerConfig;
  private final SearchConfig searchConfig;
  private final IndexStorage storage;
  private final List<Node> writerNodes;
  private final List<Node> searcherNodes;

  public IndexEngineControl(final Topology top, final Index index, final PartitionSetControl ps) throws BradatoException {

    final IndexWriterModel writerModel = index.isSetWriter() ? index.getWriter() : new IndexWriterModel();
    final IndexSearchersModel searcherModel = index.isSetSearchers() ? index.getSearchers() : new IndexSearchersModel();

    this.indexName = index.getName();
    this.schemaName = index.getSchema();
    this.numPartitions = ps.getSize();
    this.writerMode = writerModel.isSearch() ? EngineMode.READWRITE : EngineMode.WRITEONLY;
    // Rows may be given as a property reference and are resolved before parsing; an unparsable
    // value throws NumberFormatException.
    this.searchRows = searcherModel.isSetRows() ? Integer.parseInt(PsbProperties.processValue(searcherModel.getRows())) : 0;
    this.clustered = Platform.instance.mode() == Platform.Mode.Clustered;
    this.writerConfig = WriterConfig.valueOf(index);
    this.searchConfig = SearchConfig.valueOf(index);

    final int optimizePerNode = writerModel.isSetOptimizePartitionsPerNode() ?
        Integer.parseInt(PsbProperties.processValue(writerModel.getOptimizePartitionsPerNode())) : 0;
    // Zero or unset means no semaphore, so optimizes are not throttled; otherwise the semaphore is
    // shared by every engine this control creates.
    this.optimizeSemaphore = optimizePerNode > 0 ? new Semaphore(optimizePerNode) : null;

    if (this.clustered) {
      // Clustered mode: no engines are generated from the topology.
      this.writerNodes = new ArrayList<Node>();
      this.searcherNodes = new ArrayList<Node>();
    } else {
      // Initialize the node instance lists for standalone operation
      this.writerNodes = getNodes(top, writerModel.getNodeset(), this.numPartitions);
      this.searcherNodes = getNodes(top, searcherModel.getNodeset(), this.numPartitions * this.searchRows);
      // A write-only writer cannot serve searches, so standalone mode needs at least one searcher
      // row; clustered mode skips this check.
      if (this.writerMode == EngineMode.WRITEONLY && this.searchRows == 0) {
        throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION, "No search rows configured");
      }
    }

    // Storage is created after the node lists so a configuration error in topology is reported
    // before storage initialization runs.
    this.storage = createStorage(index, this.clustered);

    if (index.isSetEngineClass()) {
      try {
        this.engineClass = Class.forName(index.getEngineClass()).asSubclass(BradatoEngine.class);
      } catch (ClassNotFoundException e) {
        throw new BradatoException(PlatformError.CLASS_NOT_FOUND,
                                   e,
                                   "Could not load engineClass %s",
                                   index.getEngineClass());
      }
    } else {
      this.engineClass = BradatoEngine.class;
    }
  }

  public IndexStorage getStorage() {
    return this.storage;
  }

  /**
   * Look up a nodeset topology and expand it into its Node instances.
   * The <code>nodeset</code> size must evenly divide
   * the <code>engines</code> count.
   * @param top full node topology
   * @param nodeset node set name, null for default
   * @param engines number of engines to spread across the node set
   * @return full node list
   * @throws BradatoException if the topology is invalid
   */
  private static List<Node> getNodes(final Topology top, final String nodeset, final int engines)
          throws BradatoException {
    if (engines != 0 && top != null) {
      final String actualNodeset = nodeset != null ? nodeset : "*";
      final NodeSet nodes = top.getNodeSet(actualNodeset);
      if (nodes != null) {
        // A nodeset must be named when the topology has more than one node
        if (top.getNodes().size() > 1 && nodeset == null) {
          throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION,
                                     "Must specify nodeset when topology contains more than one node");
        }

        // The engine count must fill all the nodes evenly.
        if (engines % nodes.size() != 0) {
          throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION,
                                     "The nodeset '%s' has %d nodes and the index requires %d engines. " +
                                     "Nodeset size must evenly divide engine count.", actualNodeset, nodes.size(), engines);
        }
        return nodes.asList();
      }
    }
    // Zero engines, a null topology or an unknown nodeset all yield an empty list, which disables
    // engine generation for that role.
    return new ArrayList<Node>();
  }

  /** Returns true if this index is being built for a clustered environment. */
  public boolean isClustered() {
    return this.clustered;
  }

  public int getNumPartitions() {
    return this.numPartitions;
  }

  public int getSearchRows() {
    return this.searchRows;
  }

  public WriterConfig getWriterConfig() {
    return this.writerConfig;
  }

  public String getWriterName(final int partId) {
    return getEngineName("writer", partId);
  }

  public String getSearcherName(final int rowId, final int partId) {
    // Row numbers in names are one-based while rowId is zero-based: row 0, part 2 becomes
    // "searcher-part2-row1".
    return getEngineName("searcher", partId) + "-row" + (rowId + 1);
  }

  private String getEngineName(final String rowName, final int partId) {
    // Single-partition indexes drop the part suffix, so names stay "writer" and "searcher".
    return this.numPartitions > 1 ? rowName + "-part" + partId : rowName;
  }

  /**
   * Returns the name of the node on which to host the partition and row.
   * @param nodes non-empty list of candidate nodes
   * @param rowId ZERO-based row ID for multi-node processing
   * @param partId ZERO-based partition ID within an index
   * @return node on which to host the engine
   */
  private String getNodeForPartition(final List<Node> nodes, final int rowId, final int partId) {
    // Engines are assigned round-robin over the nodes, row by row.
    final int index = rowId * this.numPartitions + partId;
    // Even division of the engine count by node count, enforced in getNodes, keeps each node's
    // load equal.
    return nodes.get(index % nodes.size()).getName();
  }

  public void generateEngines(final DefaultListableBeanFactory factory, final Node currentNode) throws BradatoException {
    // An empty node list means clustered mode, no topology or no matching nodeset; no beans are
    // registered then.
    if (this.writerNodes.size() != 0) {
      // Writer partitions
      for (int partId = 0; partId < this.numPartitions; partId++) {
        // Writers occupy a single row, so rowId is always 0 here.
        final String node = getNodeForPartition(this.writerNodes, 0, partId);
        if (node != null && node.equals(currentNode.getName())) {
          createEngine(factory, getWriterName(partId), this.writerMode, partId);
        }
      }
    }

    if (this.searcherNodes.size() != 0) {
      // Reader partitions in rows
      for (int rowId = 0; rowId < this.searchRows; rowId++) {
        for (int partId = 0; partId < this.numPartitions; partId++) {
          final String node = getNodeForPartition(this.searcherNodes, rowId, partId);
          if (node != null && node.equals(currentNode.getName())) {
            createEngine(factory, getSearcherName(rowId, partId), EngineMode.READONLY, partId);
          }
        }
      }
    }
  }

  /** Create a writer engine for the specified partition. */
  public BradatoEngine createWriter(final int partId) throws BradatoException {
    return createWriter(getWriterName(partId), partId);
  }

  /** Create a writer engine for the specified partition and name. */
  public BradatoEngine createWriter(final String name, final int partId) throws BradatoException {
    return createEngine(name, this.writerMode, partId);
  }

  /** Create a searcher engine for the specified row and partition. */
  public BradatoEngine createSearcher(final int rowId, final int partId) throws BradatoException {
    return createSearcher(getSearcherName(rowId, partId), partId);
  }

  /** Create a searcher engine for the specified partition and name. */
  public BradatoEngine createSearcher(final String name, final int partId) throws BradatoException {
    return createEngine(name, EngineMode.READONLY, partId);
  }

  private BradatoEngine createEngine(final String name, final EngineMode mode, final int partId) throws BradatoException {
    final BradatoEngine engine = newInstance(this.engineClass);
    engine.setIndexName(this.indexName);
    engine.setSchemaName(this.schemaName);
    // The programmatic path always marks engines clustered, while the Spring bean path below
    // always sets clustered to false; these two entry points serve different deployments and must
    // not be unified blindly.
    engine.setClustered(true);
    engine.setEngineName(name);
    engine.setEngineMode(mode);
    engine.setIndexPartition(partId);
    engine.setIndexStorage(this.storage);
    engine.setOptimizeSemaphore(this.optimizeSemaphore);
    engine.setWriterConfig(this.writerConfig);
    if (mode != EngineMode.WRITEONLY) {
      engine.setSearchConfig(this.searchConfig);
    }
    return engine;
  }

  /**
   * Configure the Spring bean for a single indexing engine.
   * @param factory bean factory
   * @param name Engine name
   * @param mode Engine access mode
   * @param partId Engine index partition ID
   */
  private void createEngine(final DefaultListableBeanFactory factory, final String name,
                            final EngineMode mode, final int partId) {
    final BeanDefinitionBuilder bean = BeanDefinitionBuilder.genericBeanDefinition(this.engineClass);
    bean.setScope("singleton");
    // Eager init ensures each engine starts when the context refreshes rather than on first
    // lookup.
    bean.setLazyInit(false);    // Important: make sure each is initialized.
    bean.setDestroyMethodName("stopComponent");
    bean.addPropertyValue("indexName", this.indexName);
    bean.addPropertyValue("schemaName", this.schemaName);
    bean.addPropertyValue("clustered", false);
    bean.addPropertyValue("engineName", name);
    bean.addPropertyValue("engineMode", mode);
    bean.addPropertyValue("indexPartition", partId);
    bean.addPropertyValue("writerConfig", this.writerConfig);
    if (mode != EngineMode.WRITEONLY) {
      bean.addPropertyValue("searchConfig", this.searchConfig);
    }
    bean.addPropertyValue("indexStorage", this.storage);
    bean.addPropertyValue("optimizeSemaphore", this.optimizeSemaphore);
    // Bean names combine index and engine name, so two indexes with identically named engines do
    // not collide.
    factory.registerBeanDefinition(this.indexName + "-" + name, bean.getBeanDefinition());
  }

  // -------------------- Process memory management --------------------

  /**
   * Parse the memory size of an index configuration parameter.
   * @param value numeric value: number suffixed with 'G', 'M', 'K', or percent
   * @param percentBase if zero, no percent conversion is attempted
   * @return byte count equivalent of the value, or -1 if the value is empty
   * @throws NumberFormatException if the value is not in the format <integer>[suffix]
   */
  public static long parseMemoryUsage(String value, final long percentBase) {
    value = PsbProperties.processValue(value);
    if (value == null || value.length() == 0) {
      return -1L;
    }

    final char suffix = value.charAt(value.length() - 1);
    // A '%' with a zero percentBase falls through to Long.parseLong on the whole string and throws
    // NumberFormatException, so process memory sizes cannot be given as a percent.
    if (suffix == '%' && percentBase != 0) {
      // The percent is clamped to 0..100, so "150%" of 1000 yields 1000 and "-5%" yields 0.
      final int percent = Math.max(0, Math.min(100, Integer.parseInt(value.substring(0, value.length() - 1))));
      return percent * percentBase / 100;
    }
    if (suffix == 'G' || suffix == 'g') {
      // Suffix multipliers are binary: "4G" is 4 * 1024^3 = 4294967296 bytes, the same as
      // DEFAULT_MEMORY_SIZE.
      return Long.parseLong(value.substring(0, value.length() - 1)) * 1024L * 1024L * 1024L;
    }
    if (suffix == 'M' || suffix == 'm') {
      return Long.parseLong(value.substring(0, value.length() - 1)) * 1024L * 1024L;
    }
    if (suffix == 'K' || suffix == 'k') {
      return Long.parseLong(value.substring(0, value.length() - 1)) * 1024L;
    }
    return Long.parseLong(value);
  }

  public static int getProcessOverhead() {
    return PsbProperties.getProperty(PROCESS_OVERHEAD_PROPERTY, DEFAULT_PROCESS_OVERHEAD);
  }

  private static IndexMemory getMemory(final Index index) {
    return index.isSetMemory() ? index.getMemory() : new IndexMemory();
  }

  /** Returns the allocation of max java heap for the JVM, derived from the process address space size. */
  public static long getJavaMemory(final Index index) {
    return getJavaMemory(getProcessMemory(index), getProcessOverhead());
  }

  private static long getJavaMemory(final long processMemory, final int overhead) {
    // Reserve a percentage of the process memory as process overhead.
    return processMemory - (processMemory * overhead / 100);
  }

  /** Returns the size of the process address space. */
  public static long getProcessMemory(final Index index) {
    final IndexMemory memory = getMemory(index);
    return memory.isSetSize() ? parseMemoryUsage(memory.getSize(), 0) : DEFAULT_MEMORY_SIZE;
  }

  /**
   * Compute the max Java heap setting from the Index configuration model.
   * This consists of the address space size,
   * less a percentage for process overhead, less the portion reserved
   * for the disk cache.
   * @param index the Index configuration
   * @return heap size in bytes
   * @throws BradatoException if the index option is invalid
   */
  public static long getProcessHeapSize(final Index index) throws BradatoException {
    final long processMemory = getProcessMemory(index);
    final int processOverhead = getProcessOverhead();
    final long diskCacheSize = getDiskCacheSize(index);
    // The disk cache is carved out of the Java memory, so a 4 GiB process with 30% overhead and
    // the clustered HDFS default 50% cache leaves about 1.4 GiB of heap.
    final long heapSize = getJavaMemory(processMemory, processOverhead) - diskCacheSize;
    // Anything under MIN_HEAP_SIZE (256 MiB) is rejected; a negative result from an oversized
    // cache is caught here too.
    if (heapSize < MIN_HEAP_SIZE) {
      throw new IllegalArgumentException("Computed heap size less than 256M"
                                         + ": processMemory=" + processMemory
                                         + ", processOverhead=" + processOverhead + "%"
                                         + ", diskCacheSize=" + diskCacheSize
                                         + ", heapSize=" + heapSize);
    }
    return heapSize;
  }

  /**
   * Disk cache size taken from the indexing storage plan.
   * @param index index configuration model
   * @return max cache size in bytes; zero unless HDFS storage uses direct memory
   * @throws BradatoException if the storage plan is invalid
   */
  protected static long getDiskCacheSize(final Index index) throws BradatoException {
    // Builds a throwaway storage with clustered forced to true so direct memory is on and the disk
    // cache default applies; the instance is never initialized and is used only to read back the
    // cache size.
    final IndexStorage storage = configureStorage(index, true);
    if (storage instanceof HadoopIndexStorage) {
      final HadoopIndexStorage hdfs = (HadoopIndexStorage)storage;
      if (hdfs.isDirectMemory()) {
        return hdfs.getTotalMemory();
      }
    }

    return 0;
  }

  // -------------------- Index storage plan --------------------

  /**
   * Configure the index storage from the index configuration.
   * @param index index configuration
   * @param clustered true for cluster mode
   * @return configured storage plan
   * @throws BradatoException if the plan is invalid
   */
  protected static IndexStorage configureStorage(final Index index, final boolean clustered)
          throws BradatoException {
    final IndexStorageModel model = index.isSetStorage() ? index.getStorage() : new IndexStorageModel();
    final IndexStorage storage = newStorage(model.getClazz(), clustered);
    if (storage instanceof HadoopIndexStorage) {
      final HadoopIndexStorage hdfs = (HadoopIndexStorage)storage;
      // Only initialize the direct memory feature when in clustered mode.
      hdfs.setDirectMemory(clustered);
      final IndexMemory memory = getMemory(index);
      if (memory.isSetDiskCacheSize()) {
        // A percent disk cache size is taken against the Java heap budget, not the process memory:
        // "25%" of 3 GiB Java memory gives 768 MiB.
        hdfs.setTotalMemory(parseMemoryUsage(memory.getDiskCacheSize(), getJavaMemory(index)));
      } else if (clustered) {
        // Clustered HDFS storage with no explicit cache size reserves half of the Java memory: 3
        // GiB Java memory gives a 1.5 GiB cache.
        hdfs.setTotalMemory(getJavaMemory(index) * DEFAULT_DISK_CACHE_USAGE / 100);
      }
    }
    if (model.isSetProperties()) {
      for (final IndexProperty property : model.getProperties()) {
        try {
          // Explicit storage properties are applied after the memory settings, so they can
          // override direct memory or total memory set above.
          IndexFeature.setProperty(storage, property);
        } catch (Exception e) {
          throw new BradatoException(ConfigurationError.INVALID_PROPERTY_NAME, e,
                                     "Error setting index storage property: %s", property);
        }
      }
    }
    return storage;
  }

  /**
   * Create a configured storage plan.
   * @param index index configuration model
   * @param clustered true for distributed operation
   * @return storage plan
   * @throws BradatoException if the plan is invalid
   */
  public static IndexStorage createStorage(final Index index, final boolean clustered) throws BradatoException {
    final IndexStorage storage = configureStorage(index, clustered);
    // Only the returned storage is initialized; failures other than BradatoException and
    // RuntimeException are wrapped unchecked.
    if (storage instanceof InitializingBean) {
      try {
        ((InitializingBean)storage).afterPropertiesSet();
      } catch (BradatoException e) {
        throw e;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return storage;
  }

  private static IndexStorage newStorage(final String className, final boolean clustered) throws BradatoException {
    if ("hdfs".equalsIgnoreCase(className)) {
      return new HadoopIndexStorage();
    } else if ("fs".equalsIgnoreCase(className)) {
      return new FileIndexStorage();
    } else if (className != null) {
      try {
        return newInstance(Class.forName(className).asSubclass(IndexStorage.class));
      } catch (ClassNotFoundException e) {
        throw new BradatoException(PlatformError.CLASS_NOT_FOUND,
                                   e,
                                   "Storage class not found '%s'",
                                   className);
      }
    } else if (clustered) {
      return new HadoopIndexStorage();
    } else {
      return new FileIndexStorage();
    }
  }

  private static <T> T newInstance(final Class<T> instanceClass) throws BradatoException {
    try {
      // Class.newInstance needs an accessible no-argument constructor; exceptions thrown by that
      // constructor propagate unwrapped.
      return instanceClass.newInstance();
    } catch (IllegalAccessException e) {
      throw new BradatoException(PlatformError.CLASS_NOT_FOUND,
          e,
          "Class instantiation failed '%s': illegal access",
          instanceClass.getName());
    } catch (InstantiationException e) {
      throw new BradatoException(PlatformError.CLASS_NOT_FOUND,
          e,
          "Class instantiation failed '%s'",
          instanceClass.getName());
    }
  }
}
