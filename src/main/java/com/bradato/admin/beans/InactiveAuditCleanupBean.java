package com.bradato.admin.beans;

import com.bradato.platform.perfmon.PeriodicGlobalRunnable;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditWriterApi;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A runnable that runs periodically to clean up all inactive audit client metadata 
 * older than the interval specified by the {@value InactiveAuditCleanupBean#AUDIT_PURGE_RETENTION_TIME_PROP} property. The 
 * default setting for this is 6 hours
 */
public class InactiveAuditCleanupBean implements PeriodicGlobalRunnable, InitializingBean {

	/** The default interval in which the purge method is called ({@value InactiveAuditCleanupBean#DEFAULT_AUDIT_PURGE_INTERVAL})*/
	public static final long DEFAULT_AUDIT_PURGE_INTERVAL = 15 * 60; // in seconds
	/** The system property used to configure the purge interval ({@value InactiveAuditCleanupBean#AUDIT_PURGE_INTERVAL_PROP}) */
	public static final String AUDIT_PURGE_INTERVAL_PROP = "bradato.audit.purge.interval";
	/**
	 * Read once per bean instance from a system property in seconds; defaults to 900 (15 minutes).
	 */
	private long auditPurgeInterval = Long.getLong(AUDIT_PURGE_INTERVAL_PROP, DEFAULT_AUDIT_PURGE_INTERVAL);
	/** The default amount of time since last use for which audit client submissions should be retained */
	public static final long DEFAULT_AUDIT_PURGE_RETENTION_TIME = 6 * 60 * 60; // 6 hours
	/** The system property used to configure the time in seconds since last activity for inactive client submissions to be retained
	 * 
	 * @see DEFAULT_AUDIT_PURGE_RETENTION_TIME
	 */
	public static final String AUDIT_PURGE_RETENTION_TIME_PROP = "bradato.audit.purge.inactiveretentiontime";
	/**
	 * Seconds since last activity; a value <= 0 disables purging.
	 */
	private long auditRetentionTime = Long.getLong(AUDIT_PURGE_RETENTION_TIME_PROP, DEFAULT_AUDIT_PURGE_RETENTION_TIME);
	private static final BradatoLogger log = BradatoLogger.getLogger(InactiveAuditCleanupBean.class);
	private SystemEventPublisher pub = null;
	/**
	 * Captured when the bean is constructed, so later changes to fault tolerance are not seen.
	 */
	private final boolean ft = Platform.instance.isFaultTolerant();
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Only rejects a non-positive retention when purging is enabled; in fault tolerant mode
		// any value is accepted because the purge never runs.
		if(auditRetentionTime <= 0 && isPurgingEnabled()){
			throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, 
					"Property %s cannot be <= 0. Was %d", AUDIT_PURGE_RETENTION_TIME_PROP, auditRetentionTime);
		}
	}
	
	@Override
	public void run() {
		if(!isPurgingEnabled()){
			return;
		}
		long startTime = System.currentTimeMillis();
		
		try {
			// Retention is in seconds, so it is scaled to milliseconds; with the 6 hour default,
			// clients last active more than 21,600,000 ms before this run are purged.
			long lastTimeToKeep = startTime - (auditRetentionTime * 1000);
			log.debug("Beginning auto-purge of all clients inactive since before %d", lastTimeToKeep);
			
			// Waits up to 5000 ms for the audit writer; if none is available this run is skipped
			// without the slow-run warning.
			AuditWriterApi writerApi = ServiceFactory.getService(AuditWriterApi.class, 5000L);
			if(writerApi == null){
				return;
			}
			
			int purgeCount = writerApi.purgeInactiveClients(lastTimeToKeep);
			
			log.info("Completed purge of %d clients in %d ms", purgeCount, System.currentTimeMillis() - startTime);
			
		}catch(BradatoException ae){
			log.error(ae);
		}
		
		// Log a warning message if this tool took longer than it really should.
		if(pub != null && System.currentTimeMillis() - startTime > 5 * 60 * 1000){
			SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN, "Process", "InactiveAuditCleanupBean took longer than 5 minutes to purge inactive clients");
			pub.publishSystemEvent(event);
		}
	}

	private boolean isPurgingEnabled(){
		return (!ft && auditRetentionTime > 0);
	}
	
	
	@Override
	public long getDelay() { 
		// First run starts 60 seconds after scheduling.
		return 60; // 1 minute
	}

	
	@Override
	public long getPeriod() {
		// A period of -1 is returned whenever purging is disabled (fault tolerant, or retention <=
		// 0).
		if(isPurgingEnabled()){
			return auditPurgeInterval;
		}else{
			return -1;
		}
	}
	
	
	@Autowired
	public void setSystemEventPublisher(SystemEventPublisher p) {
		pub = p;
	}

}
