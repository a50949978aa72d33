/*
 * Turns an Index configuration model into runtime controls for partitioning, content dispatch,
 * query dispatch and index engines, and offers static helpers that build or read parts of that
 * model. modify stores the model, then runs configure and apply in that order. configure resolves
 * the schema, fixes the index name and builds the PartitionSetControl before the
 * IndexEngineControl that takes it, followed by the dispatcher controls. apply then hands the
 * partition set to each dispatcher and, only when a Spring bean factory exists, generates engines.
 * After startup the instance registers itself as a JMX bean named after its index.
 */
package com.bradato.platform.engine.config;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.CheckForInvalidComponentNames;
import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.bus.PsbProperties;
import com.bradato.client.exposedapi.JMXUtils;
import com.bradato.configuration.features.core.DispatcherModel;
import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.IndexProperty;
import com.bradato.configuration.features.core.IndexSearchersModel;
import com.bradato.configuration.features.core.IndexStorageModel;
import com.bradato.configuration.features.core.IndexWriterModel;
import com.bradato.configuration.features.core.PartitionRouteFilterModel;
import com.bradato.configuration.features.core.PartitionRouteIndexModel;
import com.bradato.configuration.features.core.PartitionRouteModel;
import com.bradato.configuration.features.core.PartitionSet;
import com.bradato.configuration.features.core.ZoneModel;
import com.bradato.configuration.features.core.ZoneRouteModel;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.util.SchemaRepository;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.schema.Schema;
import com.bradato.util.BradatoLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * This class represents the configuration for the Index engines.
 *
 */
public class IndexFeature implements AieStartedBean, ConfigurationModifier<Index> {

    protected final static BradatoLogger log = BradatoLogger.getLogger(IndexFeature.class);

    /**
     * The default feature name.
     */
    public static final String INDEX_NAME = "index";

    /**
     * Set only by modify or setModel; the configure overloads read the Index they are given and
     * never store it here.
     */
    private Index model = null;

    /**
     * Shared by every setProperty call; string values whose target type is an enum go through
     * enumValueOf, so a case mismatch can still resolve, and all other types use the normal
     * BeanUtils conversion.
     */
    private static final BeanUtilsBean beanUtils = new BeanUtilsBean(new ConvertUtilsBean() {
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Object convert(String value, Class clazz) {
            if (clazz.isEnum()) {
                return enumValueOf(value, clazz);
            }
            return super.convert(value, clazz);
        }
    });

    /**
     * Stays at the default until configure copies the (possibly defaulted) name from the model.
     */
    private String indexName = INDEX_NAME;

    /**
     * Null until configure runs; apply and getEngines depend on configure having been called
     * first.
     */
    private IndexEngineControl engines;

    /**
     * Null until configure runs, so getNumberOfPartitions and apply must follow configure.
     */
    private PartitionSetControl partitionSet;

    /**
     * configure appends to this list and the query list without clearing them; apply numbers the
     * entries from 0 in list order.
     */
    private List<ContentDispatcherControl> contentDispatchers = new ArrayList<ContentDispatcherControl>();

    private List<QueryDispatcherControl> queryDispatchers = new ArrayList<QueryDispatcherControl>();

    /**
     * @return the indexName
     */
    public String getName() {
        return indexName;
    }

    public Index getModel() {
        return model;
    }

    public void setModel(Index value) {
        model = value;
    }

    public boolean isSingleton() {
        return false;
    }

    public int getNumberOfPartitions() {
        return partitionSet.getSize();
    }

    /**
     * @return the contentDispatchers
     */
    public List<ContentDispatcherControl> getContentDispatchers() {
        return contentDispatchers;
    }

    /**
     * @return the queryDispatchers
     */
    public List<QueryDispatcherControl> getQueryDispatchers() {
        return queryDispatchers;
    }

    /**
     * @return the partitionSet
     */
    public PartitionSetControl getPartitionSet() {
        return partitionSet;
    }

    /**
     * @return the engines
     */
    public IndexEngineControl getEngines() {
        return engines;
    }

    @Override
    public void modify(Index index, Configuration cfg, Node currentNode) throws BradatoException {
        // The Configuration is passed as the schema source to configure; apply must come second
        // because it reads the controls that configure builds.
        model = index;
        configure(cfg.getTopology(), cfg, index);
        apply(cfg, currentNode);
    }

    /**
     * Apply the configuration. This basically just copies the configuration from
     * the Index to this Java class.
     */
    public void configure(SchemaRepository schemas, Index index) throws BradatoException {
        // Passes a null topology, which reaches IndexEngineControl as is.
        configure(null, schemas, index);
    }

    public void configure(Topology top, SchemaRepository schemas, Index index) throws BradatoException {
        // Uses the default schema unless the index names one; a named schema that cannot be found
        // fails with INVALID_PROPERTY_VALUE instead of falling back.
        Schema schema = schemas.getDefaultSchema();
        if (index.isSetSchema()) {
            schema = schemas.getSchema(index.getSchema());
            if (schema == null) {
                throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE,
                                           "Index feature '%s' uses schema '%s' which is not defined",
                                           indexName, index.getSchema());
            }
        }
        configure(top, schema, index);
    }

    /**
     * Apply the configuration. This basically just copies the configuration from
     * the Index to this Java class.
     */
    public void configure(Topology top, Schema schema, Index index) throws BradatoException {

        // Only an explicit name is validated; an unset name is written back into the model, so
        // later calls to the static getName(Index) see "index" as well.
        if (index.isSetName()) {
            CheckForInvalidComponentNames.validateName("Index", index.getName());
        }
        else {
            index.setName(INDEX_NAME);
        }

        this.indexName = index.getName();

        // The partition set is built first because the engine control takes it as input, and
        // building it also validates size, load factor and routes.
        partitionSet = new PartitionSetControl(schema, index);

        engines = new IndexEngineControl(top, index, partitionSet);

        // With no dispatchers configured, one is created from an empty DispatcherModel, so after
        // configure each dispatcher list has at least one entry.
        if (index.isSetContentDispatchers()) {
            for (DispatcherModel cd : index.getContentDispatchers()) {
                contentDispatchers.add(new ContentDispatcherControl(index, cd));
            }
        }
        else {
            contentDispatchers.add(new ContentDispatcherControl(index, new DispatcherModel()));
        }

        if (index.isSetQueryDispatchers()) {
            for (DispatcherModel qd : index.getQueryDispatchers()) {
                queryDispatchers.add(new QueryDispatcherControl(index, qd));
            }
        }
        else {
            queryDispatchers.add(new QueryDispatcherControl(index, new DispatcherModel()));
        }
    }

    public void apply(Configuration cfg, Node currentNode) throws BradatoException {
        ConfigurableApplicationContext ctx = cfg.getApplicationContext();
        // A missing application context leaves beanFactory null; dispatchers still get created
        // with a null factory, but engine generation is skipped. The cast requires the context's
        // factory to be a DefaultListableBeanFactory.
        DefaultListableBeanFactory beanFactory = ctx != null ? (DefaultListableBeanFactory) ctx.getBeanFactory() : null;

        // Ids are per kind and follow list order: two content dispatchers get 0 and 1, and query
        // dispatchers count from 0 again.
        int cdId = 0;
        for (ContentDispatcherControl cd : contentDispatchers) {
            cd.createContentDispatcher(cfg, beanFactory, partitionSet, cdId++);
        }

        int qdId = 0;
        for (QueryDispatcherControl qd : queryDispatchers) {
            qd.createQueryDispatcher(cfg, beanFactory, partitionSet, qdId++);
        }

        // Engines are only generated when there is an application context
        if (beanFactory != null) {
            engines.generateEngines(beanFactory, currentNode);
        }
    }

    @Override
    public void afterAieStarted() throws BradatoException {
        try {
            // For the default name this yields
            // "Bradato:type=feature,category=IndexFeature,name=index"; a failure, including a
            // malformed name, is logged rather than thrown, so startup continues.
            JMXUtils.registerMBean(this, new ObjectName("Bradato:type=feature,category=IndexFeature,name=" + getName()));
        }
        catch (JMException e) {
            log.error(PlatformError.JMX_ERROR, e, "Failed to register index feature JMX bean for index %s", getName());
        }
    }

    /**
     * Lookup and return the process memory from the index configuration.
     */
    public static long getProcessMemory(Index index) {
        return IndexEngineControl.getProcessMemory(index);
    }

    /**
     * Calculate and return the memory for an index process.
     */
    public static long getProcessHeapSize(Index index) throws BradatoException {
        return IndexEngineControl.getProcessHeapSize(index);
    }

    /**
     * Get the fully qualified feature name for an index.
     */
    public static String getFeatureName(String indexName) {
        // For example, "docs" gives the Index class's fully qualified name followed by ".docs".
        return Index.class.getName() + "." + indexName;
    }

    /**
     * Return a new instance of the default zone model.
     */
    public static ZoneModel createDefaultZone() {
        ZoneModel defaultZone = new ZoneModel();
        defaultZone.setName("default");
        return defaultZone;
    }

    /**
     * Add a new default zone to the {@link Index}
     *
     * @param model
     * @return The added zone if one was added, null if none were added.
     */
    public static ZoneModel addDefaultZone(Index model) {
        // Creates the writer on demand; a zone is added only when the writer has none, and the
        // default zone name set here matches the name used by createDefaultZone.
        if (!model.isSetWriter()) {
            model.setWriter(new IndexWriterModel());
        }

        List<ZoneModel> zones = model.getWriter().getZone();
        if (zones.size() == 0) {
            ZoneModel zone = createDefaultZone();
            model.getWriter().setDefaultZoneName("default");
            zones.add(zone);
            return zone;
        }
        return null;
    }

    /**
     * Get the index loadFactor value. The partition set's loadFactor (1 if unset) is the
     * default, which the engine's loadFactor attribute can override.
     *
     * @param model
     * @return The number of processes that will load each partition.
     */
    public static int getLoadFactor(Index model) {
        // The partition set may be absent; PartitionSetControl.getLoadFactor then yields 1. An
        // engine loadFactor attribute stored under the index name takes precedence over that
        // value.
        int defaultValue = PartitionSetControl.getLoadFactor(model.getPartitionSet());
        return EngineDef.getAttribute(getName(model), EngineDef.Attribute.loadFactor).intValue(defaultValue);
    }

    public static int getSearchersRowCount(Index model) {
        int defaultValue = 0;

        if (model.isSetSearchers() && model.getSearchers().isSetRows()) {
            // The rows text goes through PsbProperties.processValue before parsing, and a
            // non-numeric result throws NumberFormatException; with no rows set the default is 0
            // unless the engine numRows attribute overrides it.
            defaultValue = Integer.parseInt((PsbProperties.processValue((model.getSearchers().getRows()))));
        }
        return EngineDef.getAttribute(getName(model), EngineDef.Attribute.numRows).intValue(defaultValue);
    }

    public static int getNumInstances(Index model) {
        // Integer division: 8 partitions with load factor 2 gives 4 instances. The divisibility
        // check lives in PartitionSetControl, and the load factor here can come from an engine
        // attribute, so 8 with 3 would give 2.
        return getPartitionCount(model) / getLoadFactor(model);
    }

    /**
     * The partition set is expect to exist, this fetches it or creates it as needed
     */
    public static PartitionSet getPartitionSet(Index model) {
        // Creates the partition set on first access and stores it in the model, so later calls
        // return the same object.
        if (!model.isSetPartitionSet()) {
            model.setPartitionSet(new PartitionSet());
        }
        return model.getPartitionSet();
    }

    /**
     * Add a default route if the partition set has no routes yet.
     */
    public static void addDefaultRoute(Index model) {
        PartitionSet ps = getPartitionSet(model);
        // The added route has no filters, which PartitionRouteControl treats as the default route,
        // so it must stay last in the list.
        if (!ps.isSetRoutes()) {
            ps.getRoutes().add(new PartitionRouteModel());
        }
    }

    public static void prependRoute(Index model, PartitionRouteModel... route) {
        // Inserts before the existing routes, which keeps a trailing default route last, as
        // PartitionSetControl requires.
        getPartitionSet(model).getRoutes().addAll(0, Arrays.asList(route));
    }

    public static void addRoute(Index model, PartitionRouteModel... route) {
        getPartitionSet(model).getRoutes().addAll(Arrays.asList(route));
    }

    public static PartitionRouteModel addRoute(Index model) {
        PartitionRouteModel route = new PartitionRouteModel();
        getPartitionSet(model).getRoutes().add(route);
        return route;
    }

    /**
     * value must be non-null because it is converted with toString.
     */
    public static ZoneRouteModel addRoute(ZoneModel zone, String field, Object value) {
        ZoneRouteModel route = new ZoneRouteModel();
        route.setField(field);
        route.setValue(value.toString());
        zone.getRoute().add(route);
        return route;
    }

    public static void addFilter(PartitionRouteModel route, String field, Object value) {
        PartitionRouteFilterModel f = new PartitionRouteFilterModel();
        f.setField(field);
        // A null value leaves the filter's value unset, which PartitionRouteControl turns into a
        // field-exists test instead of a value match.
        if (value != null) {
            f.setValue(value.toString());
        }
        route.getFilter().add(f);
    }

    public static void addPartition(PartitionRouteModel route, int partId) {
        PartitionRouteIndexModel p = new PartitionRouteIndexModel();
        // Stored as text; PartitionRouteControl parses it later and rejects ids outside 0 to
        // size-1.
        p.setIndex(Integer.toString(partId));
        route.getPartition().add(p);
    }

    public static String getName(Index model) {
        // Uses the same default name that configure writes into an unnamed model.
        return model.getName() != null ? model.getName() : INDEX_NAME;
    }

    /**
     * Get the partition count. If not set then 1 is returned.
     *
     * @param model
     * @return number of partitions
     *
     */
    public static int getPartitionCount(Index model) {
        // The size text goes through PsbProperties.processValue; the default of 1 matches
        // PartitionSetControl.getSize.
        if (model.isSetPartitionSet() && model.getPartitionSet().isSetSize()) {
            return Integer.parseInt(
                                    PsbProperties.processValue((model.getPartitionSet().getSize())));
        }
        return 1;
    }

    public static ZoneModel addZone(Index model, ZoneModel zone) {
        // A null zone is ignored and returned unchanged; otherwise the writer is created on
        // demand.
        if (zone != null) {
            if (!model.isSetWriter()) {
                model.setWriter(new IndexWriterModel());
            }
            model.getWriter().getZone().add(zone);
        }

        return zone;
    }

    public static ZoneModel addZone(Index model, String zoneName) {
        ZoneModel zone = new ZoneModel();
        zone.setName(zoneName);
        return addZone(model, zone);
    }

    public static IndexWriterModel getWriter(Index config) {
        // Creates and stores an empty writer when none exists, so callers can add properties
        // directly; getSearchers does the same for searchers.
        if (config.getWriter() == null) {
            config.setWriter(new IndexWriterModel());
        }

        return config.getWriter();
    }

    public static IndexSearchersModel getSearchers(Index config) {
        if (config.getSearchers() == null) {
            config.setSearchers(new IndexSearchersModel());
        }
        return config.getSearchers();
    }

    public static IndexStorageModel setIndexStorage(Index config, String className) {
        IndexStorageModel storage = new IndexStorageModel();
        storage.setClazz(className);
        config.setStorage(storage);
        return storage;
    }

    public static void addSearchProperty(Index config, String name, Object value) {
        addProperty(getSearchers(config).getProperties(), name, value);
    }

    public static void addIndexProperty(Index config, String name, Object value) {
        addProperty(getWriter(config).getProperties(), name, value);
    }

    public static void addProperty(ZoneModel zone, String name, Object value) {
        addProperty(zone.getProperties(), name, value);
    }

    public static void addProperty(DispatcherModel dispatcher, String name, Object value) {
        addProperty(dispatcher.getProperties(), name, value);
    }

    public static IndexProperty newProperty(String name, Object value) {
        IndexProperty prop = new IndexProperty();
        prop.setName(name);
        // value must be non-null because of toString; addProperty checks for null before calling
        // this.
        prop.setValue(value.toString());
        return prop;
    }

    /**
     * Replaces by name: every existing entry with that name is removed, then one is appended. For
     * example, [a=1, b=2, a=3] with ("a", 5) becomes [b=2, a=5]. A null value only removes, and a
     * null name changes nothing.
     */
    public static void addProperty(List<IndexProperty> list, String name, Object value) {
        if (name == null) {
            return;
        }

        if (list.size() != 0) {
            for (Iterator<IndexProperty> iter = list.iterator(); iter.hasNext();) {
                if (name.equals(iter.next().getName())) {
                    iter.remove();
                }
            }
        }

        if (value != null) {
            list.add(newProperty(name, value));
        }

    }

    public static void setProperty(Object bean, IndexProperty property)
                    throws IllegalAccessException, InvocationTargetException {
        // BeanUtils converts the string value to the bean property's type, using the custom
        // converter for enum properties.
        Object v = getPropertyValue(property);
        beanUtils.setProperty(bean, property.getName(), v);
    }

    public static Object getPropertyValue(IndexProperty property) {
        return property.getValue();
    }

    /**
     * Like Enum.valueOf but falls back to the upper-cased value.
     */
    private static <T extends Enum<T>> T enumValueOf(String value, Class<T> clazz) {
        // For an enum constant FAST, the value "fast" fails the exact lookup and succeeds once
        // upper-cased; if both lookups fail, the first exception is rethrown so its message names
        // the value as given.
        try {
            return Enum.valueOf(clazz, value);
        }
        catch (IllegalArgumentException e) {
            try {
                return Enum.valueOf(clazz, value.toUpperCase());
            }
            catch (IllegalArgumentException e2) {
                throw e;
            }
        }
    }
}
