package com.bradato.platform.engine.admin;

import com.bradato.admin.api.IndexApi;
import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexFileStatus;
import com.bradato.admin.api.IndexSnapshotStatus;
import com.bradato.admin.api.IndexStatus;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.feature.ConfigurationModifierContainer;
import com.bradato.app.config.feature.FeatureLoader;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.lucene.util.Closeables;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.platform.engine.config.IndexFeatureProvider;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.platform.util.VelocityUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.ingest.Backup;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.service.ServiceFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An {@link IndexApi} for querying the admin endpoints on all registered indexes.
 */
public class IndexAdminService implements IndexApi, RuntimeConfigurationAware, DisposableBean, MetricDefinitionSource {
	private static final long METRIC_CACHE_MAX_AGE = 10000L;

	/**
	 * Lazily filled by getIndexFeature under the instance lock and emptied by destroy; keyed by
	 * index feature name, so each index gets at most one IndexFeatureApi until destroy.
	 */
	private Map<String,IndexFeatureApi> indexFeatures = new HashMap<>();
	private Configuration cfg = null;
	/**
	 * Chain of every IndexFeatureApi created so far, built by Closeables.valueOf so destroy can
	 * close them all with one call; null until the first index is looked up.
	 */
	private Closeable resources = null;

	@Autowired
	private EngineClient client;

	protected EngineClient	getClient()	{ return client; }

	@Override
	public void updateRuntimeConfiguration(Configuration value) {
		cfg = value;
	}

	/**
	 * Sends an object as XML to an output stream.
	 *
	 * @param status Result to convert
	 * @param out Destination for output
	 * @throws IOException if there is any I/O error
	 */
	public static void toXML(
			Object status,
			OutputStream out
	) throws IOException {
		// The writer wraps the caller's stream and is only flushed, never closed, so the stream
		// stays open for the caller to finish or reuse.
		OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		toXML(status, writer);
		writer.flush();
	}

	/**
	 * Converts a {@link IndexApi} result into its XML representation.
	 *
	 * @param status Result to convert
	 * @throws IOException if there is any I/O error
	 */
	public static void toXML(
			final Object status,
			final Writer writer
	) throws IOException {
		// A null status writes nothing and raises no error.
		if (status != null) {
			try {
				// A new JAXB context is built per call from the runtime class of the object, so
				// any JAXB-annotated type works, at the cost of building the context on every
				// call.
				JAXBContext jaxbContext = JAXBContext.newInstance(status.getClass());

				Marshaller marshaller = jaxbContext.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				marshaller.marshal(status, writer);
				writer.flush();

			} catch (JAXBException e) {
				// JAXB failures are rethrown as IOException so callers handle one checked
				// exception type.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Returns the full path of a Velocity template in this package
	 *
	 * @param name Base template name
	 * @return Full template name
	 */
	public static String getVelocityTemplate(final String name) {
		// Turns the package name into a classpath path, e.g. "EngineAdmin.vm" becomes
		// "com/bradato/platform/engine/admin/EngineAdmin.vm".
		return IndexAdminService.class.getPackage().getName().replace(".", "/") + "/" + name;
	}

	/**
	 * Renders the engine admin Velocity template with the given context.
	 *
	 * @param context Map of data to render
	 * @param out Output destination
	 * @throws IOException if there is any I/O error
	 * @throws BradatoException if there is any template issue
	 */
	public static void renderEngineAdmin(
			final Map<String,Object> context,
			final OutputStream out
	) throws IOException, BradatoException {
		OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		VelocityUtils.render(getVelocityTemplate("EngineAdmin.vm"), context, writer);
		writer.flush();
	}

	/**
	 * Returns all defined index features
	 *
	 * @param cfg Configuration to use
	 * @return List of all {@link IndexFeature} configurations
	 */
	public static List<IndexFeature> getIndexFeatures(final Configuration cfg) {
		List<IndexFeature> features = new ArrayList<>();

        // Requires a runtime configuration with an application context; before
        // updateRuntimeConfiguration has been called cfg is null and this fails.
        FeatureLoader featureLoader = cfg.getApplicationContext().getBean(FeatureLoader.class);

        for (ConfigurationModifierContainer<? extends SystemFeature> container : featureLoader.getFeatures()) {
            final ConfigurationModifier<?> feature = container.getModifier();
			// A feature counts as an index either by being an IndexFeature itself or by providing
			// one; a provider returning null is skipped.
			if (feature instanceof IndexFeature) {
				features.add((IndexFeature)feature);
			} else if (feature instanceof IndexFeatureProvider) {
				IndexFeature f = ((IndexFeatureProvider)feature).getIndexFeature();
				if (f != null) {
					features.add(f);
				}
			}
        }

        return features;
    }

	protected List<IndexFeature> getIndexFeatures() {
		return getIndexFeatures(cfg);
	}

	@Override
	public List<String> getIndexNames() {
		List<String> engines = new ArrayList<>();
		for (IndexFeature f : getIndexFeatures()) {
			engines.add(f.getName());
		}

		return engines;
	}

	/**
	 * Creates an IndexApi on the given index feature
	 *
	 * @param f Index feature to wrap
	 * @return {@link IndexFeatureApi} instance
	 */
	protected IndexFeatureApi createIndexFeature(
			final IndexFeature f
	) {
		return new IndexFeatureApi(getClient(), f);
	}

	/**
	 * Returns an IndexApi on the given index
	 *
	 * @param indexName Name of index to wrap
	 * @return {@link IndexFeatureApi} instance
	 */
	protected synchronized IndexFeatureApi getIndexFeature(
			final String indexName
	) {
		// Holding the instance lock keeps two callers from each creating and registering an
		// IndexFeatureApi for the same index.
		IndexFeatureApi index = indexFeatures.get(indexName);

		if (index == null) {
			for (IndexFeature f : getIndexFeatures()) {
				if (f.getName().equals(indexName)) {
					try {
						index = createIndexFeature(f);
					} catch (Exception e) {
						// Construction failures surface as an unchecked IllegalStateException that
						// names the index, keeping them apart from the IllegalArgumentException
						// thrown for an unknown name.
						throw new IllegalStateException("Failed to initialize IndexApi for index " + indexName, e);
					}
					// Registered for closing before it is cached, so every instance handed out is
					// closed by destroy.
					resources = Closeables.valueOf(index, resources);

					indexFeatures.put(f.getName(), index);
					return index;
				}
			}

			// Only reached when no configured feature has this exact, case-sensitive name.
			throw new IllegalArgumentException("Index name not found: " + indexName);
		}
		else {
			return index;
		}
	}

	@Override
	public IndexStatus getIndexStatus(
			String indexName
	) {
		return getIndexFeature(indexName).getStatus();
	}

	/**
	 * Blocks until all engines indicate they are searchable.
	 *
	 * @return Final status information
	 * @throws InterruptedException if blocking is interrupted while waiting for any engine to respond
	 */
	public IndexStatus waitUntilSearchable(
			final String indexName
	) throws InterruptedException {
		return getIndexFeature(indexName).waitUntilSearchable();
	}

	/**
	 * Blocks until all engines indicate they are fully functional for indexing new documents
	 *
	 * @return Final status information
	 * @throws InterruptedException if blocking is interrupted while waiting for any engine to respond
	 */
	public IndexStatus waitUntilIndexing(
			final String indexName
	) throws InterruptedException {
		return getIndexFeature(indexName).waitForIndex();
	}

	/**
	 * Blocks until an engine with the given name is found to be no longer active.
	 *
	 * @param indexName Name of index feature
	 * @param engineName Name of engine to test
	 * @throws InterruptedException if blocking is interrupted while waiting for any engine to respond
	 */
	public void waitUntilOffline(
			final String indexName,
			final String engineName
	) throws InterruptedException {
		getIndexFeature(indexName).waitForOffline(engineName);
	}

	public IndexEngineStatus getEngineStatus(
			final String indexName,
			final String engineName
	) {
		return getIndexFeature(indexName).getEngineStatus(engineName);
	}

	@Override
	public IndexFileStatus[] listIndexFiles(
			String indexName
	) {
		return getIndexFeature(indexName).listIndexFiles();
	}

	@Override
	public void optimize(
			String indexName
	) throws BradatoException {
		getIndexFeature(indexName).send(new Optimize());
	}

	@Override
	public void upgrade(String indexName, boolean doWait) throws BradatoException {
		Optimize msg = new Optimize();
		msg.setMode(Optimize.OptimizeMode.UPGRADE);
		// Waiting runs the upgrade in the foreground with a commit; otherwise it runs in the
		// background uncommitted, so the call returns before the upgrade is done.
		if (doWait) {
			msg.setBackgroundMode(Optimize.BackgroundMode.FOREGROUND);
			msg.setCommit(true);
		}
		else {
			msg.setBackgroundMode(Optimize.BackgroundMode.BACKGROUND);
			msg.setCommit(false);
		}

		getIndexFeature(indexName).send(msg);
	}

	@Override
	public void commit(
			String indexName
	) throws BradatoException {
		getIndexFeature(indexName).send(new Commit());
	}

	/**
	 * Creates a backup
	 *
	 * @param snapshotName Name to give backup
	 * @throws BradatoException if there was a problem executing the command
	 */
	public void createSnapshot(
			final String indexName,
			final String snapshotName
	) throws BradatoException {
		Backup message = new Backup();
		message.setSnapshotName(snapshotName);
		// Backups are sent with a 60000 timeout rather than the default one used by the other
		// messages.
		getIndexFeature(indexName).send(message, 60000);
	}

	/**
	 * Deletes a backup
	 *
	 * @param snapshotName Name of snapshot to delete
	 * @throws BradatoException if there was a problem executing the command
	 */
	public void deleteSnapshot(
			final String indexName,
			final String snapshotName
	) throws BradatoException {
		getIndexFeature(indexName).deleteSnapshot(snapshotName);
	}

	/**
	 * List existing snapshots
	 *
	 * @return List of snapshot information
	 * @throws BradatoException if there was a problem executing the command
	 */
	public IndexSnapshotStatus[] getSnapshots(
			final String indexName
	) throws BradatoException {
		return getIndexFeature(indexName).getSnapshots();
	}

	@Override
	public void unlock(
			String indexName,
			int partId
	) throws BradatoException {
		getIndexFeature(indexName).unlock(partId);
	}

	public void delete(
			String indexName,
			String... ids
	) throws BradatoException {
		BulkUpdate msg = new BulkUpdate(DocumentMode.DELETE);
		msg.setDocumentIds(ids);
		getIndexFeature(indexName).send(msg);
	}

	@Override
	public void deleteAll(
			String indexName,
			String... zoneNames
	) throws BradatoException {
		// Record a warning event before deleting everything
		StringBuilder buffer = new StringBuilder();
		buffer.append("Executing deleteAll on '").append(indexName).append("'");
		// A null or empty zone list only drops the zone clause from the event text; the null or
		// empty array is still passed to setZones below.
		if (zoneNames == null || zoneNames.length == 0) {
			// Do nothing
		} else if (zoneNames.length == 1) {
			buffer.append(" for zone '").append(zoneNames[0]).append("'");
		} else {
			// Lists zones as quoted, comma-separated names, e.g. "for zones 'a', 'b', 'c'".
			buffer.append(" for zones '").append(zoneNames[0]).append("'");
			for (int i = 1; i < zoneNames.length; i++) {
				buffer.append(", '").append(zoneNames[i]).append("'");
			}
		}

		SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN, "Index", buffer.toString());
		event.addMetadata("index.name", indexName);
		// The warning event is stored before the delete is sent, so it is recorded even if sending
		// fails.
		ServiceFactory.getService(EventStoreApi.class).addEvent(event);

		BulkUpdate msg = new BulkUpdate(DocumentMode.DELETE);
		// Deletes by a match-all query instead of by ids, limited to the given zones.
		msg.setQuery(PhraseQuery.matchAll());
		msg.setZones(zoneNames);
		getIndexFeature(indexName).send(msg);
	}

	/**
	 * Synchronized with getIndexFeature so no instance can be created and registered while the
	 * chain is being closed; later lookups start a fresh chain.
	 */
	public synchronized void destroy() {
		Closeables.close(resources);
		resources = null;
		indexFeatures.clear();
	}

	/**
	 * An abstract class that manages the caching and retrieval of metric values using an {@link IndexStatus}.
	 */
	private abstract class CachedIndexStatusMetricValueSource implements MetricValueSource {

		private final IndexFeatureApi indexFeatureApi;

		public CachedIndexStatusMetricValueSource(String indexName) {
			// Resolves the index once when the source is built, so an unknown index name fails in
			// getAvailableMetrics rather than at sampling time.
			this.indexFeatureApi = getIndexFeature(indexName);
		}

		abstract double getUnsafeValue(IndexStatus status);

		@Override
		public double getValue() {
			// Asks for a status no older than METRIC_CACHE_MAX_AGE (10 seconds), so the seven
			// metrics of one index can share one status fetch.
			IndexStatus status = indexFeatureApi.getStatus(METRIC_CACHE_MAX_AGE);
			if (status != null) {
				return getUnsafeValue(status);
			}
			// With no status available every metric reads 0.0 instead of throwing.
			return 0.0;
		}
	}

	@Override
	public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
		Map<MetricInstance, MetricValueSource> map = new LinkedHashMap<>();

		// Each index yields seven metrics, each with its own value source over that index's shared
		// IndexFeatureApi.
		for (String name : getIndexNames()) {

			MetricInstance commitTimeMetric = getIndexStatusMetricInstance("commit.time", "Total time spent committing the index", "Milliseconds", Metric.Type.TREND, name);
			map.put(commitTimeMetric, new CachedIndexStatusMetricValueSource(name){
				@Override
				public double getUnsafeValue(IndexStatus status) {
					return status.getTotalCommitTime();
				};
			});

			MetricInstance commitCountMetric = getIndexStatusMetricInstance("commit.count", "Total number of times the index was committed", "Count", Metric.Type.COUNT, name);
			map.put(commitCountMetric, new CachedIndexStatusMetricValueSource(name){
				@Override
				public double getUnsafeValue(IndexStatus status) {
					return status.getCommitCount();
				};
			});

			MetricInstance optimizeTimeMetric = getIndexStatusMetricInstance("optimize.time", "Total time spent optimizing the index", "Milliseconds", Metric.Type.TREND, name);
			map.put(optimizeTimeMetric, new CachedIndexStatusMetricValueSource(name){
				@Override
				public double getUnsafeValue(IndexStatus status) {
					return status.getTotalOptimizeTime();
				};
			});

			MetricInstance optimizeCountMetric = getIndexStatusMetricInstance("optimize.count", "Total number of times the index was optimized", "Count", Metric.Type.COUNT, name);
			map.put(optimizeCountMetric, new CachedIndexStatusMetricValueSource(name){
				@Override
				public double getUnsafeValue(IndexStatus status) {
					return status.getOptimizeCount();
				};
			});

			MetricInstance diskUsedMetric = getIndexStatusMetricInstance("disk.used", "Total disk used by the index", "Gigabytes", Metric.Type.COUNT, name);
			map.put(diskUsedMetric, new CachedIndexStatusMetricValueSource(name){
				// The product 1073741824 still fits in an int before being widened to double; e.g.
				// an index size of 2147483648 bytes reports 2.0.
				private static final double GB = 1024 * 1024 * 1024;

				@Override
				public double getUnsafeValue(IndexStatus status) {
					return status.getIndexSize() / GB;
				};
			});

			MetricInstance docsMetric = getIndexStatusMetricInstance("docs", "Total searchable documents in the index", "Count", Metric.Type.COUNT, name);
			map.put(docsMetric, new CachedIndexStatusMetricValueSource(name){
				@Override
				public double getUnsafeValue(IndexStatus status) {
					return status.getActiveDocuments();
				};
			});

			MetricInstance queryErrorsMetric = getIndexStatusMetricInstance("query.errors", "Total number errors encountered while processing queries", "Count", Metric.Type.COUNT, name);
			map.put(queryErrorsMetric, new CachedIndexStatusMetricValueSource(name){
				@Override
				public double getUnsafeValue(IndexStatus status) {
					return status.getQueryErrors();
				};
			});
		}

		return map;
	}

	/**
	 * Creates a new {@link MetricInstance} with the given parameters and returns it
	 */
	private MetricInstance getIndexStatusMetricInstance(String metricName, String description, String units, Metric.Type type, String indexName) {
		Metric metric = new Metric();
		metric.setDescription(description);
		// Requests a sample every 300000 ms, five minutes, well above the 10-second status cache
		// age.
		metric.setDesiredSampleInterval(300000L);
		metric.setHostSpecific(false);
		// Metric names share the "index." prefix; the index is told apart by the "index"
		// dimension, not by the name.
		metric.setName("index." + metricName);
		metric.setSubsystem("Index");
		metric.setType(type);
		metric.setUnits(units);

		MetricInstance instance = new MetricInstance();
		instance.putDimension("index", indexName);
		instance.setMetric(metric);

		return instance;
	}

	@Override
	public List<DerivedMetricDefinition> getDerivedMetrics() {
		// Returns null rather than an empty list when no derived metrics are defined.
		return null;
	}

}
