/*
 * Answers diagnostics queries from three sources: the injected SystemStateMonitor for document and
 * message state, a DiagnosticsApiMetricFetcher for per-component perfmon data, and the AVM
 * transport for queue statistics. It also publishes one perfmon metric, this node's count of
 * documents in flight, plus a derived metric built by SumAcrossDimension over the nodeset
 * dimension of that metric. The systemStateMonitor field is filled by Spring after construction,
 * so the methods that use it need injection to have happened first. When perfmon becomes
 * available, perfmonAvailable clears the fetcher's cached instances so they are rebuilt on the
 * next component-state query.
 */
package com.bradato.admin.beans;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.model.AvmStatistic;
import com.bradato.admin.api.model.CollapsedDocumentState;
import com.bradato.admin.api.model.ReadOnlyComponentState;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.perfmon.client.api.PerfmonNotificationListener;
import com.bradato.platform.perfmon.derived.SumAcrossDimension;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricGuiHelper;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.platform.transport.AVMQueue;
import com.bradato.platform.transport.AVMTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.Platform;
import com.bradato.sysstate.DocumentState;
import com.bradato.sysstate.MetricsCollector;
import com.bradato.sysstate.SystemStateMonitor;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of the DiagnosticsApi.  This implementation aggregates information from the following sources:
 * <p>
 * <ul>
 *    <li> In the performance monitoring database. </li>
 *    <li> In the SystemStateMonitor.</li>
 *    <li> In the Platform core system. </li>
 * </ul>
 * </p>
 */
public class DiagnosticsApiBean implements DiagnosticsApi, MetricDefinitionSource, PerfmonNotificationListener {

	/**
	 * These names link the live metric to its derived total: the derived definition uses
	 * NUM_DOCS_IN_FLIGHT as its source name.
	 */
	public static final String
		TOTAL_NUM_DOCS_IN_FLIGHT						= "total numDocsInFlight",
		NUM_DOCS_IN_FLIGHT								= "numDocsInFlight";
	/**
	 * Built with the bean; its constructor registers it as a MonitoringApi service listener and
	 * may throw BradatoException, which is why the bean constructor declares that exception.
	 */
	private final DiagnosticsApiMetricFetcher
		metricFetcher 									= new DiagnosticsApiMetricFetcher();


	public DiagnosticsApiBean() throws BradatoException {
	}

	@Override
	public List<DocumentState> getDocumentStates() {
		// Copies the monitor's states into a new ArrayList so the caller gets its own list.
		return new ArrayList<DocumentState>(systemStateMonitor.getDocumentStates());
	}

	public int getNumDocumentsInFlight() {
		return systemStateMonitor.getNumDocumentsInFlight();
	}

	@Override
	public List<CollapsedDocumentState> getCollapsedDocumentStates(){
		ArrayList<DocumentState> states = new ArrayList<DocumentState>(getDocumentStates());
		// Sort using the natural order of DocumentState
		Collections.sort(states);
		// The loop merges only consecutive states with the same message id, so the sort above
		// decides what gets merged; states of one message that are not adjacent after sorting
		// would produce more than one entry.
		ArrayList<CollapsedDocumentState> collapsedStates = new ArrayList<CollapsedDocumentState>();
		for(DocumentState ds: states){
			CollapsedDocumentState cds;
			// Ids are compared as strings because the collapsed entry stores String.valueOf of the
			// message id; a new entry takes component, thread, class and URI from the first state
			// of its message. For example, states for message 7 with document A waiting and B
			// processing collapse into one entry with docIds [A, B], status ProcessingDocument and
			// documentBeingProcessed B.
			if(collapsedStates.size() == 0 || !collapsedStates.get(collapsedStates.size() -1).getMessageId().equals(String.valueOf(ds.getMessageId()))){
				cds = new CollapsedDocumentState();
				cds.setComponentName(ds.getComponentName());
				cds.setMessageId(String.valueOf(ds.getMessageId()));
				cds.setStatus(ds.getState());
				cds.setThreadName(ds.getThreadName());
				cds.setMessageClass(ds.getMessageClass());
				if(ds.getThreadType() != null){
					cds.setThreadType(String.valueOf(ds.getThreadType()));
				}
				cds.setUri(ds.getFromOrToUri());
				collapsedStates.add(cds);
			}else{
				cds = collapsedStates.get(collapsedStates.size()-1);
			}
			// A ProcessingDocument state overrides the status copied from the first state; if
			// several documents of a message are processing, the last one seen becomes
			// documentBeingProcessed.
			if(ds.getState() == DocumentState.Status.ProcessingDocument){
				cds.setStatus(DocumentState.Status.ProcessingDocument);
				cds.setDocumentBeingProcessed(ds.getDocumentId());
			}
			// Every state appends its id and size, so docIds and docSizes stay parallel lists in
			// sorted order.
			cds.getDocIds().add(ds.getDocumentId());
			cds.getDocSizes().add(Float.valueOf(ds.getDocumentSize()));
		}
		return collapsedStates;
	}

	@Override
	public List<ReadOnlyComponentState> getClusterComponentStates(){
		return metricFetcher.getComponentStates();
	}

	@Override
	public ReadOnlyComponentState getClusterComponentState(String componentName){
		return metricFetcher.getComponentState(componentName);
	}

	@Override
	public List<AvmStatistic> getAvmStatistics(){
		ArrayList<AvmStatistic> res = new ArrayList<AvmStatistic>();
		// Looks up the transport registered as "avm" and casts it to AVMTransport; each queue
		// becomes one AvmStatistic.
		AVMTransport transport = (AVMTransport)BradatoConnector.getTransport("avm");
		for(AVMQueue queue: transport.getQueues()){
			AvmStatistic stat = new AvmStatistic();
			stat.setAdds(queue.getAdds());
			stat.setAverageSize(queue.getAverageSize());
			stat.setCurrentSize(queue.size());
			// The largest size is narrowed to int to fit the statistic's setter.
			stat.setLargestSize((int)queue.getLargestSize());
			stat.setMaximumAllowedSize(queue.getMaxSize());
			stat.setForcedSize(queue.getForcedSize());
			stat.setName(queue.getName());
			res.add(stat);
		}
		return res;
	}

	public BaseTypesMap<String, Object> getCollectedMetricsForComponent(String componentName,
			String metricsCollectorClassName) throws BradatoException {
		Class<? extends MetricsCollector> metricsCollectorClass = null;
		try{
			// The name is loaded by reflection; a missing class becomes a BradatoException with
			// PlatformError.CLASS_NOT_FOUND before the monitor is called.
			metricsCollectorClass = (Class<? extends MetricsCollector>) Class.forName(metricsCollectorClassName);
		}catch(ClassNotFoundException cnfe){
			throw new BradatoException(PlatformError.CLASS_NOT_FOUND, cnfe, "MetricsCollector class requested could not be found!");
		}
		return systemStateMonitor.getCollectedMetricsForComponent(componentName, metricsCollectorClass);
	}

	public void clearCollectedMetricsForComponent(String componentName,
			String metricsCollectorClassName) throws BradatoException {
		Class<? extends MetricsCollector> metricsCollectorClass = null;
		try{
			// Resolves the collector class the same way as getCollectedMetricsForComponent, then
			// asks the monitor to clear that component's collected metrics.
			metricsCollectorClass = (Class<? extends MetricsCollector>) Class.forName(metricsCollectorClassName);
		}catch(ClassNotFoundException cnfe){
			throw new BradatoException(PlatformError.CLASS_NOT_FOUND, cnfe, "MetricsCollector class requested could not be found!");
		}
		systemStateMonitor.clearCollectedMetricsForComponent(componentName, metricsCollectorClass);
	}

	/**
	 * @see com.bradato.perfmon.client.api.MetricDefinitionSource#getAvailableMetrics()
	 */
	public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
		// A LinkedHashMap keeps metrics in insertion order; only the documents-in-flight metric is
		// added.
		Map<MetricInstance, MetricValueSource> map = new LinkedHashMap<>();
		{	//Metric for number of documents in flight
			Metric m1 = new Metric();
			m1.setDescription("Number of documents in flight");
			// Asks for a sample every 30000 ms, that is every 30 seconds, counted in documents and
			// not marked host specific.
			m1.setDesiredSampleInterval(30000L);
			m1.setHostSpecific(false);
			m1.setName(NUM_DOCS_IN_FLIGHT);
			m1.setSubsystem("Ingestion");
			m1.setType(Metric.Type.COUNT);
			m1.setUnits("Documents");
			MetricInstance mi1 = new MetricInstance();
			mi1.setMetric(m1);
			// The nodeset dimension carries this node's name, the same dimension named in the
			// derived metric definition.
			mi1.putDimension(MetricGuiHelper.InstanceDimension.nodeset.name(), Platform.instance.getNodeName());
			// The value source calls getNumDocumentsInFlight on each read, so every sample
			// reflects the monitor's count at that moment.
			map.put(mi1, new MetricValueSource(){@Override
				public double getValue() {return getNumDocumentsInFlight();}});
		}
		return map;
	}

	public List<DerivedMetricDefinition> getDerivedMetrics(){
		// The derived definition passes the source metric name and the nodeset dimension name as
		// its parameters to SumAcrossDimension.
		return ObjectUtils.newList(
				new DerivedMetricDefinition(TOTAL_NUM_DOCS_IN_FLIGHT, SumAcrossDimension.class.getName(), ObjectUtils.newMap("sourceName", NUM_DOCS_IN_FLIGHT, "dimension", MetricGuiHelper.InstanceDimension.nodeset.name()))
				);
	}

	/**
	 * Filled by Spring through the field or the setter below; until then it is null and the
	 * monitor-backed methods cannot run.
	 */
	@Autowired
	private SystemStateMonitor systemStateMonitor;

	/**
	 * @return the systemStateMonitor
	 */
	public SystemStateMonitor getSystemStateMonitor() {
		return systemStateMonitor;
	}

	/**
	 * <p>
	 *   Method called by spring to set the SystemStateMonitor.
	 * </p>
	 *
	 * @param systemStateMonitor the systemStateMonitor to set
	 */
	public void setSystemStateMonitor(SystemStateMonitor systemStateMonitor) {
		this.systemStateMonitor = systemStateMonitor;
	}

	@Override
	public void perfmonAvailable(){
		// Clearing the fetcher's map makes the next getClusterComponentState or
		// getClusterComponentStates call rebuild it from the monitoring service.
		metricFetcher.reset();
	}

	@Override
	public boolean isProcessing(UUID clientId, UUID correlationId){
		// Both overloads ask the monitor whether something for this client is still present: here
		// by correlation id, below by message id.
		return systemStateMonitor.isDocumentPresent(clientId, correlationId);
	}

	@Override
	public boolean isProcessing(UUID clientId, String msgId){
		return systemStateMonitor.isMessagePresent(clientId, msgId);
	}
}
