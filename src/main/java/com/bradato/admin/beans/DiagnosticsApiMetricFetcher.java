/*
 * Caches, per component, the perfmon metric instances for seven fixed metric names and reads their
 * latest values into ReadOnlyComponentState objects. The cache maps a workflow-qualified component
 * name to a map from metric name to instance; it is filled when the MonitoringApi service becomes
 * available, and refilled lazily by either query method whenever it is empty, which is how reset
 * takes effect. A query collects instance ids, fetches the last data for all of them in one
 * monitoring call, and converts each component's values. Checked BradatoExceptions raised during a
 * query are rethrown wrapped in RuntimeException.
 */
package com.bradato.admin.beans;

import com.bradato.admin.api.model.ReadOnlyComponentState;
import com.bradato.app.config.Workflow;
import com.bradato.platform.perfmon.api.MonitoringApi;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricGuiHelper;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.ServiceFactory;
import com.bradato.service.ServiceListener;
import com.bradato.sysstate.InMemorySystemStateMonitor;
import com.bradato.util.BradatoLogger;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for getting and holding on to perfmon instances for each configured component.
 */
public class DiagnosticsApiMetricFetcher implements ServiceListener {

	/**
	 * Keyed by the qualified name from Workflow.qualifiedName, so callers of getComponentState
	 * must pass a name in that same form.
	 */
	private final Map<String, Map<String, MetricInstance>> instanceMap = new HashMap<String, Map<String, MetricInstance>>();
	private static final BradatoLogger log = BradatoLogger.getLogger(DiagnosticsApiMetricFetcher.class);
	/**
	 * Set only in serviceAvailable, so queries need the MonitoringApi service to have become
	 * available first.
	 */
	private MonitoringApi monitoringApi;

	/**
	 * Constructor.
	 * Adds a service listener to the service factory for the MonitoringApi.
	 */
	public DiagnosticsApiMetricFetcher() throws BradatoException{
		// Registering here is how serviceAvailable gets called for the MonitoringApi service,
		// which in turn fills the map.
		ServiceFactory.addServiceListener(MonitoringApi.class, this);
	}

	/**
	 * Method to refresh and store the information for each component.
	 */
	private void initializeMetricInstanceMap() throws BradatoException {
		// Clearing first drops components that no longer have instances; each short name below
		// must match a name that convert reads.
		instanceMap.clear();
		initializeMetricInstanceMap("docs");
		initializeMetricInstanceMap("docs/sec");
		initializeMetricInstanceMap("msgs");
		initializeMetricInstanceMap("msgs/sec");
		initializeMetricInstanceMap("pctInWait");
		initializeMetricInstanceMap("pctOutWait");
		initializeMetricInstanceMap("pctBusy");
	}

	/**
	 * Helper method for initializeMetricInstanceMap().
	 * @param metricName the name of the metric
	 */
	private void initializeMetricInstanceMap(String metricName) throws BradatoException {
		// The short name is turned into the stored metric name by
		// InMemorySystemStateMonitor.getMetricName with false; a null result leaves this metric
		// out for every component.
		List<MetricInstance> instances = monitoringApi.getMetricInstanceByName(InMemorySystemStateMonitor.getMetricName(metricName, false));
		if (instances == null) return;
		for(MetricInstance mi : instances){
			Map<String, String> dims = mi.getDimensions();
			// Workflow and component dimensions form the map key; a later instance with the same
			// key and metric name replaces an earlier one.
			String cname = Workflow.qualifiedName(dims.get(MetricGuiHelper.InstanceDimension.workflow.name()), dims.get(MetricGuiHelper.InstanceDimension.component.name()));
			Map<String, MetricInstance> ciMap = instanceMap.get(cname);
			if(ciMap == null){
				ciMap = new HashMap<String, MetricInstance>();
				instanceMap.put(cname, ciMap);
			}
			ciMap.put(metricName, mi);
		}
	}
	/**
	 * Gets the most recent stats for the given component.
	 * @return ReadOnlyComponentState containing the stats
	 */
	public ReadOnlyComponentState getComponentState(String componentName){
		try{
			// An empty map, whether never filled or cleared by reset, is rebuilt before reading; a
			// component still without instances gets a state that carries only its name.
			if(instanceMap.size() == 0){
				initializeMetricInstanceMap();
			}
			Map<String, MetricInstance> instancesMap = instanceMap.get(componentName);
			if(instancesMap == null || instancesMap.size() == 0){
				ReadOnlyComponentState res = new ReadOnlyComponentState();
				res.setComponentName(componentName);
				return res;
			}
			Collection<MetricInstance> instances = instancesMap.values();
			// Gathers the ids of this component's instances, at most seven, one per metric name.
			long ids[] = new long[instances.size()];
			int idx = 0;
			for(MetricInstance mi : instances){
				ids[idx++] = mi.getId();
			}
			// One call returns the latest data for these instances, keyed by instance id, which
			// convert uses to look up each metric.
			Map<Long, MetricData> data = monitoringApi.getLastDataByMetricInstance(ids);
			return convert(componentName, data);
		}catch(BradatoException ae){
			throw new RuntimeException(ae);
		}
	}

	/**
	 * Gets the most recent stats for all configured components.
	 * @return List of ReadOnlyComponentState for all the components.
	 */
	public List<ReadOnlyComponentState> getComponentStates(){
		try{
			if(instanceMap.size() == 0){
				initializeMetricInstanceMap();
			}
			// Ids from every component go into one fastutil long list so a single monitoring call
			// covers all components.
			LongArrayList ids = new LongArrayList();
			for (Map.Entry<String, Map<String, MetricInstance>> entry : instanceMap.entrySet()) {
				for(MetricInstance mi : entry.getValue().values()){
					ids.add(mi.getId());
				}
			}
			Map<Long, MetricData> data = monitoringApi.getLastDataByMetricInstance(ids.toLongArray());
			ArrayList<ReadOnlyComponentState> res = new ArrayList<ReadOnlyComponentState>();
			// One state is produced per cached component, in HashMap iteration order.
			for(String componentName : instanceMap.keySet()){
				res.add(convert(componentName, data));
			}
			return res;
		}catch(BradatoException ae){
			throw new RuntimeException(ae);
		}
	}

	/**
	 * Helper method to transform the metric data into the ReadOnlyComponentState object.
	 */
	private ReadOnlyComponentState convert(String name, Map<Long, MetricData> data){
		ReadOnlyComponentState res = new ReadOnlyComponentState();
		Map<String, MetricInstance> mis = instanceMap.get(name);
		res.setComponentName(name);
		// A missing instance or missing data raises NullPointerException, which stops filling: the
		// state keeps the values set before the gap and the rest stay at their defaults. For
		// example, with no docs/sec data the state carries only the component name.
		try{
			String dps = "docs/sec";
			String mps = "msgs/sec";
			String docs = "docs";
			String msgs = "msgs";
			res.setDocumentsPerSecond(data.get(mis.get(dps).getId()).getValues()[0]);
			// Each setter reads the first value of the metric's latest data; the docs and msgs
			// counts are cast, which truncates them to long.
			res.setDocumentsProcessed((long)data.get(mis.get(docs).getId()).getValues()[0]);
			res.setMessagesPerSecond(data.get(mis.get(mps).getId()).getValues()[0]);
			res.setMessagesProcessed((long)data.get(mis.get(msgs).getId()).getValues()[0]);
			res.setPercentBlockedForInput(data.get(mis.get("pctInWait").getId()).getValues()[0]);
			res.setPercentBlockedSending(data.get(mis.get("pctOutWait").getId()).getValues()[0]);
			res.setPercentProcessing(data.get(mis.get("pctBusy").getId()).getValues()[0]);
		}catch(NullPointerException ex){
			// No values were available
		}
		return res;
	}


	/**
	 * @see com.bradato.service.ServiceListener#serviceAvailable()
	 */
	public void serviceAvailable() {
		try {
			// A failure is logged rather than thrown; if the map is left empty, the next query
			// tries to fill it again.
			monitoringApi = ServiceFactory.getService(MonitoringApi.class);
			initializeMetricInstanceMap();
		} catch (BradatoException e) {
			log.error(PlatformError.PERFORMANCE_MONITOR_UNAVAILABLE, e, "Could not initialize metric instance map");
		}	
	}

	/**
	 * Resets the map.
	 */
	public void reset(){
		// Only clears the map; the refill happens on the next query.
		instanceMap.clear();
	}
}
