/*
 * Offers HBase metrics for a clustered platform, each backed by a value source that queries a
 * Hadoop admin REST time-series endpoint for the latest reading when it is sampled.
 * getAvailableMetrics builds the metric definitions only when the admin URI property is set, and
 * each lambda calls fetchLatest with a series name and a look-back window. fetchLatest builds the
 * URL from CDH_FMT, reads a CSV reply, and returns NaN on any gap or error. An unauthorized reply
 * raises a warning system event once per instance through warnOneTimeForUnauthorized, in place of
 * an error log.
 */
package com.bradato.platform.perfmon;

import com.bradato.bus.PsbProperties;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricGuiHelper;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.HTTPUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.tools.ant.util.DateUtils;

/**
 * Generic default performance monitoring metrics provider for a hadoop cluster.
 * 
 */
public class HadoopPerformanceMonitorBean implements MetricDefinitionSource {
    
    private static final BradatoLogger log = BradatoLogger.getLogger(HadoopPerformanceMonitorBean.class);

    /**
     * Read once when the bean is built; a blank or missing value turns off every metric in
     * getAvailableMetrics.
     */
    private String hadoopUri = PsbProperties.getProperty("hadoop.admin.uri");
    private String hadoopAdminUser = PsbProperties.getProperty("hadoop.admin.user", "admin");
    private String hadoopAdminPassword = PsbProperties.getProperty("hadoop.admin.password", "admin");
    private String hadoopAdminKeystore = PsbProperties.getProperty("hadoop.admin.ks"); //pass-thru to HTTPUtils
    private String hadoopAdminKeystoreType = PsbProperties.getProperty("hadoop.admin.ks.type"); //pass-thru to HTTPUtils
    
    /**
     * Set after the first unauthorized failure and never cleared, so later failures of that kind
     * are silent.
     */
    private boolean everWarned = false;
    
    /**
     * Returns true for an UNAUTHORIZED BradatoException, so the caller skips its error log; the
     * system event is raised only once per bean instance.
     */
    private boolean warnOneTimeForUnauthorized(Exception ex) {
        if(ex instanceof BradatoException) {
            BradatoException ae = (BradatoException)ex;
            if(ae.getErrorCode() == KernelError.UNAUTHORIZED) {
                if(!everWarned) {
                    String txt = String.format("User %s is not authorized to access Hadoop Admin metrics REST API", hadoopAdminUser);
                    SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN, "ESB", txt);
                    try {
                        // Waits with a bound of 10000 passed to ServiceFactory; a failure to add
                        // the event is only logged.
                        ServiceFactory.getService(EventStoreApi.class, 10000).addEvent(event);
                    } catch (BradatoException e) {
                        log.error(e.getErrorCode(), e, "Could not add system event: %s", txt);
                    }
                    // Set even when adding the event failed, so the warning is not retried.
                    everWarned = true;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Doubled percent signs come out of String.format as single ones, keeping the query
     * URL-encoded; the three %s slots take the series name, a start time to whole seconds followed
     * by .000Z, and the rollup.
     */
    private static final String CDH_FMT = "api/v6/timeseries?query=SELECT+%s+WHERE+entityName+%%3D+%%22hbase%%22+AND+category+%%3D+SERVICE&contentType=text%%2Fcsv&from=%s.000Z&desiredRollup=%s";
    
    private double fetchLatest(String cdhName, final long minutesBack) {
        // For minutesBack 120 the window starts 7,200,000 ms before now; for 20 it starts
        // 1,200,000 ms back.
        long fromTime = System.currentTimeMillis() - minutesBack*60*1000L;
        // Windows over 20 minutes ask for hourly rollups: 120 gives HOURLY, while exactly 20 gives
        // TEN_MINUTELY.
        String rollup = minutesBack > 20 ? "HOURLY" : "TEN_MINUTELY";
        // Adds a slash only when the configured URI lacks one, so both forms yield a single
        // separator.
        String fullUri = (hadoopUri.endsWith("/") ? hadoopUri : hadoopUri + "/") +
                String.format(CDH_FMT, cdhName, DateUtils.format(new Date(fromTime), "yyyy-MM-dd'T'HH:mm:ss"), rollup);

        // A new client is built and closed for each sample, with the admin user, password and
        // keystore settings passed through.
        try (CloseableHttpClient client = HTTPUtils.singleUseClient(null, null, hadoopAdminUser, hadoopAdminPassword, hadoopAdminKeystore, hadoopAdminKeystoreType);){
            log.debug("try: %s", fullUri);
            HttpGet get = new HttpGet(fullUri);
            try (CloseableHttpResponse resp = client.execute(get)) {
                String csv = EntityUtils.toString(resp.getEntity());
                log.debug("Received cdh metric response: %s", csv);
                // Splitting on runs of CR and LF drops blank lines; fewer than two lines leaves no
                // row after the first, which is treated as no data.
                String lines[] = csv.split("[\\r\\n]+");
                if(lines == null || lines.length < 2) {
                    return Double.NaN;
                }
                
                // Only the last row is read; earlier rows in the window are ignored.
                String line = lines[lines.length-1];
                String[] values = line.split(",");
                // A row with fewer than four comma-separated fields yields NaN instead of an index
                // error.
                if(values == null ||values.length < 4) {
                    return Double.NaN;
                }

                // the value is in the fourth column of the last line
                double result = Double.parseDouble(values[3]);
                return result;
            }
        } catch (Exception ex) {
            // A non-numeric fourth field throws NumberFormatException, so it also ends up here, is
            // logged as unhandled, and gives NaN.
            if(!warnOneTimeForUnauthorized(ex)) {
                log.error(PlatformError.UNHANDLED_EXCEPTION, ex, "Unhandled exception trying to access Hadoop Admin metrics REST API");
            }
            return Double.NaN;
        }
    }

    @Override
    public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
        Map<MetricInstance, MetricValueSource> res = new HashMap<>();
        // Outside clustered mode the map stays empty and nothing is logged; in clustered mode with
        // a blank URI, a configuration warning is logged instead.
        if(Platform.instance.mode() == Platform.Mode.Clustered && !StringUtils.isBlank(hadoopUri)) {

            Metric m = new Metric();
            m.setName("hbase.total.size");
            m.setUnits("Gigabytes");
            m.setDesiredSampleInterval(1800_000L); // 30 minutes
            m.setType(Metric.Type.COUNT);
            m.setSubsystem("Store");

            MetricInstance mi = new MetricInstance();
            mi.setMetric(m);
            mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "hbase");

            // The lambda defers the REST call until sampling; storage size looks back 120 minutes,
            // so it gets hourly rollups.
            res.put(mi, () -> fetchLatest("total_storefiles_size_across_hregions", 2*60));
            
            // Fields not set after each clone keep whatever clone() carries over from the previous
            // metric, so the Store subsystem applies to all six.
            m = m.clone();
            m.setName("hbase.rate.request.increment");
            m.setDescription("increment rate");
            m.setType(Metric.Type.COUNT);
            m.setUnits("Read Writes Per Second");
            m.setDesiredSampleInterval(600_000L); // 10 minutes

            mi = new MetricInstance();
            mi.setMetric(m);
            mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "hbase");

            res.put(mi, () -> fetchLatest("total_increment_rate_across_regionservers", 20));
            
            // Units, type and the 10-minute interval are not set again, so this metric and the
            // read-request metric rely on the values cloned from the increment metric.
            m = m.clone();
            m.setName("hbase.rate.request.write");
            m.setDescription("write request rate");
            mi = new MetricInstance();
            mi.setMetric(m);
            mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "hbase");

            res.put(mi, () -> fetchLatest("total_write_requests_rate_across_regionservers", 20));
            
            m = m.clone();
            m.setName("hbase.rate.request.read");
            m.setDescription("read request rate");
            mi = new MetricInstance();
            mi.setMetric(m);
            mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "hbase");

            res.put(mi, () -> fetchLatest("total_read_requests_rate_across_regionservers", 20));
            
            m = m.clone();
            m.setName("hbase.rate.bytes.write");
            m.setUnits("Bytes Per Second");
            m.setDescription("write bytes per second rate");
            mi = new MetricInstance();
            mi.setMetric(m);
            mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "hbase");

            res.put(mi, () -> fetchLatest("total_write_bytes_rate_across_regionservers", 20));

            // Units come from the write-bytes metric cloned just above.
            m = m.clone();
            m.setName("hbase.rate.bytes.read");
            m.setDescription("read bytes per second rate");
            mi = new MetricInstance();
            mi.setMetric(m);
            mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "hbase");

            res.put(mi, () -> fetchLatest("total_read_bytes_rate_across_regionservers", 20));
        } else if (Platform.instance.mode() == Platform.Mode.Clustered) {
            log.warn(PlatformError.CONFIGURATION_ERROR, "No hadoop.admin.uri property was defined, hadoop metrics will not be captured");
        }
        return res;
    }

    @Override
    public List<DerivedMetricDefinition> getDerivedMetrics() {
        return Collections.emptyList();
    }
}
