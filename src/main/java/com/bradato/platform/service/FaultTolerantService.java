package com.bradato.platform.service;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.admin.api.model.config.GlobalVariable;
import com.bradato.admin.api.model.config.MasterEngine;
import com.bradato.admin.api.model.config.MasterEngineElection;
import com.bradato.app.config.ThreadSafe;
import com.bradato.app.config.spring.ConfigurationManagerAware;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.esb.ft.FaultTolerantStore;
import com.bradato.lucene.util.Closeables;
import com.bradato.platform.transport.NodeTransport;
import com.bradato.platform.transport.TransportUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.StoreError;
import com.bradato.sdk.esb.MessageMetadata;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.sdk.server.component.configuration.ComponentNameAware;
import com.bradato.sdk.server.component.lifecycle.Startable;
import com.bradato.sdk.server.component.lifecycle.Stoppable;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

/**
 * This component runs in the admin process to read advanced messaging audit data to find and
 * react to lost messages. For lost messages, the original message is loaded out of the
 * {@link FaultTolerantStore}, and it is refed into the system by sending it to the transport "lb".
 * 
 */
@ThreadSafe
public class FaultTolerantService implements FaultTolerantServiceApi, MasterEngine, PlatformService, Startable,
    Stoppable, ComponentNameAware, ConfigurationManagerAware {

  public static final int DEFAULT_RETRY_COUNT = 3;
  
  /** Logger for the service status tracker. */
  private final BradatoLogger log=BradatoLogger.getLogger(getClass());
  
  /** Override to suspend the fault tolerant service. */
  private volatile boolean active=false;
  
  /** To suspend the thread without telling the system the regretful news. */
  private volatile boolean polling=false;
  
  /** Lock object to notify when processing is requested. */
  private final Object condition=new Object();

  /**
   * The fault tolerant store, used to load persisted messages or metadata so they are
   * available for the fault tolerant service if required.
   */
  protected final FaultTolerantStore store=new FaultTolerantStore();
  
  /** The master lock, as returned by the master election registration. */
  private Lock masterLock=null;
  
  /** The polling executor thread, fetches audit records from the system. */
  private PollThread serviceThread=null;
  
  /** The active configuration manager, used to acquire the master role and communicate state. */
  private ConfigurationManager configManager=null;
  
  /** The configured checkpoint for audit data. */
  private GlobalVariable checkpoint=null;
  
  /** The master engine registration, so messing with the registration will control the component. */
  private MasterEngineElection election=null;
  
  /** Our component name, as given in configuration, if applicable. */
  private String componentName;
  
  /** Minimum time between polling checks. */
  private long minFrequency=250;
  
  /** Maximum time between polling checks. */
  private long maxFrequency=30000;
  
  /** Statistics. */
  private final AtomicLong totalTime=new AtomicLong(0);
  private final AtomicLong totalRecords=new AtomicLong(0);
  
  private final AtomicLong checkpointTime=new AtomicLong(0);
  private final AtomicLong checkpointRecords=new AtomicLong(0);
  private volatile Set<UUID> checkpointClients=new HashSet<>();
  private volatile boolean checkpointComplete=true;
  private volatile Date checkpointDate=null;
  
  /**
   * @return The minimum time between polling attempts.
   */
  public long getMinFrequency() {
    return minFrequency;
  }

  /**
   * @param value Set the minimum time between polling attempts.
   */
  public void setMinFrequency(long value) {
    minFrequency = value;
  }

  /**
   * @return The maximum time between polling attempts.
   */
  public long getMaxFrequency() {
    return maxFrequency;
  }

  /**
   * @param value Set the maximum time between polling attempts.
   */
  public void setMaxFrequency(long value) {
    maxFrequency = value;
  }

  @Override
  public void updateConfigurationManager(ConfigurationManager value) {
    configManager = value;
  }
  
  @Override
  public void setComponentName(String value) {
    componentName=value;
  }
  
  @Override
  public void startComponent() throws BradatoException {
    try{
      active=true;
      
      election=configManager.createMasterElection("ft-election");
      checkpoint=configManager.createGlobalVariable("ft-checkpoint");
      
      election.registerMaster(this);
      
    }
    catch(Throwable e) {
      throw e;
    }
  }

  @Override
  public synchronized void stopComponent() {
    active=false;
    
    try{
      try{
        // Stops polling and releases the master lock before the election and checkpoint are
        // closed, which keeps the poll thread from using a closed checkpoint.
        notMaster();
      }
      finally{
        Closeables.close(election);
        election=null;
      }
    }
    finally{
      Closeables.close(checkpoint);
      checkpoint=null;
    }
    
  }
  
  @Override
  public boolean isMaster() {
    return polling;
  }
  
  @Override
  public boolean isComplete() {
    return checkpointComplete;
  }
  
  @Override
  public long getCheckpointId() {
    try{
      // Returns -1 when the checkpoint cannot be read, and 0 when it has never been set.
      return parseCheckpoint(checkpoint.getCurrentValue(), 0);
    }
    catch(BradatoException ignore) {
      return -1;
    }
  }
  
  @Override
  public long getTotalRecords() {
    return totalRecords.get();
  }
  
  @Override
  public long getTotalTime() {
    return totalTime.get();
  }
  
  @Override
  public long getCheckpointRecords() {
    return checkpointRecords.get();
  }
  
  @Override
  public long getCheckpointTime() {
    return checkpointTime.get();
  }
  
  @Override
  public Date getCheckpointDate() {
    return checkpointDate;
  }
  
  @Override
  public Set<UUID> getCheckpointClients() {
    return checkpointClients;
  }
  
  @Override
  public boolean canMasterAcquire(String version){
    // Once stopComponent clears active, this instance declines the master role.
    return active;
  }
  
  @Override
  public synchronized void nowMaster(Lock lock, String version){
    try{
      
      // Waits for any earlier poll thread to stop before a new one starts, so two threads never
      // poll against the same checkpoint.
      joinBackgroundThread();
      
      log.info("Starting Fault Tolerant Service");
      
      masterLock=lock;
      
      polling=true;
      serviceThread=new PollThread();
      serviceThread.start();
    }
    catch(Exception e) {
      log.error(PlatformError.FT_SERVICE_ERROR, e, "Failed to start fault tolerant service: %s", e.getMessage());
      // If startup fails, the role is given up and the lock released, rather than holding the
      // master role with no thread running.
      notMaster();
    }
  }

  public synchronized void notMaster(){
    try{
      polling=false;
      
      joinBackgroundThread();
    }
    finally {
      releaseLock();
    }
  }
 
  /**
   * The notify wakes the thread from its backoff wait so it sees polling cleared at once. The join
   * waits at most 30 seconds. If the thread is still alive after that, the field is cleared
   * anyway.
   */
  private void joinBackgroundThread() {
    if(serviceThread!=null){
      synchronized(condition){
        condition.notifyAll();
      }
      try{
        serviceThread.join(30000);
        serviceThread=null;
      }
      catch(InterruptedException e) {
        // The interrupt flag is restored. serviceThread is left set in this case, so a later call
        // will try to join it again.
        Thread.currentThread().interrupt();
      }
    }
  }
  
  private void releaseLock() {
    // The field is cleared before unlocking. Both notMaster and the exiting poll thread call this,
    // and only the first caller sees the lock, so unlock runs at most once per lock.
    Lock tempLock=masterLock;
    masterLock=null;
    
    if(tempLock!=null) {
      tempLock.unlock();
    }
  }
  
  private long parseCheckpoint(String value, long defaultValue) {
    try{
      return (value!=null? Long.parseLong(value) : defaultValue);
    }
    catch(IllegalArgumentException e) {
      // NumberFormatException is a subclass of IllegalArgumentException, so text that is not a
      // number lands here.
      log.info("Fault Tolerant Service Reset Due to Checkpoint Parse Failure: %s", value);
      return defaultValue;
    }
  }
  
  /**
   * @return A reading API for raw audit and refeed data.
   */
  private AuditReaderApi getAuditReader() throws BradatoException{
    return ServiceFactory.getService(AuditReaderApi.class);
  }
  
  /**
   * Poll for audit details and handle them accordingly. This method calls the
   * {@link #lost(AuditDetail)} method for resolved lost messages.
   * 
   * @return The details read.
   */
  protected long poll() throws BradatoException{
    // Resumes from the stored checkpoint. A missing value starts from sequence 0, and so does an
    // unparseable one, which means every lost record is read again from the start.
    long checkpointId=parseCheckpoint(checkpoint.getCurrentValue(), 0);
    long totalCount=0;
    
    log.debug("Polling: checkpoint=%d", checkpointId);
    
    Set<UUID> clients=new HashSet<>();
    
    for(AuditDetail detail: getAuditReader().getLostDetails(checkpointId, Long.MAX_VALUE)){
      // Checked for each record so that notMaster can stop a long batch without waiting for it to
      // finish.
      if(!polling){
        break;
      }
      
      clients.add(detail.getClientId());
      
      try{
        if(detail.getResultCode()!=null){
          
          switch(detail.getResultCode()){
          
            case LOST:
              lost(detail);
              
              // The checkpoint advances only past LOST records that were handled. Records with any
              // other result code, or with none, leave it where it is and are read again on the
              // next poll.
              checkpointId=detail.getSequenceId()+1;
              ++totalCount;
            break;
            
            default:
              log.warn(StoreError.READ_ERROR, "Received audit detail with unexpected result code: %s", detail);
          }
        }
        else{
          log.warn(StoreError.READ_ERROR, "Received audit detail without a result code: %s", detail);
        }
      }
      catch(BradatoException e) {
        log.error(PlatformError.FT_SERVICE_ERROR, e, "Exception while processing audit detail: %s", detail);
        // Stops at the first failing record so the checkpoint stays on it and that record is
        // retried on the next poll. Records after it in this batch are not handled until then.
        break;
      }
    }
    
    // Written even when nothing was read, so the checkpoint is rewritten with its current value on
    // every poll. If polling was cleared mid-loop, the value saved covers only the records handled
    // before the break.
    checkpoint.set(Long.toString(checkpointId));
    
    if(totalCount!=0){
      // Replaced only when work was done, so an idle poll keeps reporting the clients from the
      // last poll that had work.
      checkpointClients=clients;
    }
    
    return totalCount;
  }

  /**
   * Return a list of details for an optional message class id, or an entire flow.
   * @param input The audit detail.
   * @return The details.
   * @throws BradatoException If thrown by the audit api.
   */
  private Iterable<AuditDetail> getDetails(AuditDetail input) throws BradatoException{
    
    // With no message class, the whole flow is fetched by correlation id. Otherwise only the
    // details for this id that carry the same message class are kept.
    if(input.getMessageClass()==null){
      return getAuditReader().getByCorrelationId(input.getClientId(), input.getCorrelationId());
    }
    else{
      List<AuditDetail> details=new ArrayList<>();
      
      for(AuditDetail detail: getAuditReader().getAuditDetails(input.getId(), input.getClientId())){
        if(!input.getMessageClass().equals(detail.getMessageClass())){
          continue;
        }
        
        details.add(detail);
      }
      
      return details;
    }
  }
  
  /**
   * Read the ".ftRetryCount" field of the documents or the message metadata
   * and return the value, or {@link #DEFAULT_RETRY_COUNT} if it is not found.
   * 
   * @param message The message to read.
   * @return The retry count.
   */
  public static int getRetryCount(PlatformMessage message) {
    // When several documents carry the field, the last parseable value wins. A value in the
    // metadata overrides any value from the documents.
    int retryCount = DEFAULT_RETRY_COUNT;
    
    if (message instanceof DocumentList) {
      for (IngestDocument doc : (DocumentList) message) {
        IngestFieldValue value=doc.getFirstValue(".ftRetryCount");
        
        if (value!=null) {
          try {
            retryCount = value.intValue();
          } catch (IllegalArgumentException ignore) {
          }
        }
      }
    }

    MessageMetadata metadata=message.getMetadata();
    if (metadata != null) {
      return metadata.getProperty(".ftRetryCount", retryCount);
    }

    return retryCount;
  }

  /**
   * Get the correct destination for the refeed operation.
   * 
   * @param workflow The workflow to convert.
   * @return The transport to use for dispatch.
   */
  protected String getDestination(String workflow) {
    String uri=TransportUtils.convertTransport(workflow, "lb");
    String nodePrefix="node://";
    
    if(uri.startsWith(nodePrefix)){
      return "lb://"+uri.substring(nodePrefix.length());
    }
    else{
      return uri;
    }
  }
  
  /**
   * Because the node information lives on the message metadata, we need to make sure that it gets
   * a destination with it.
   * @param message The message to set the node transport on.
   * @return The message that was set.
   */
  public static PlatformMessage convertToNodeTransport(PlatformMessage message){
    if(message!=null) {
      WorkflowQueue workflows=message.getWorkflowQueue();
      // Replaced in place by index, so the queue keeps its order and size.
      for(int i=0; i<workflows.size(); ++i){
        workflows.replace(i, NodeTransport.convertToNodeTransport(workflows.get(i)));
      }
    }
    
    return message;
  }

  
  /**
   * Process the lost audit event.
   * 
   * @param detail The audit event indicating that the message was lost.
   */
  protected void lost(AuditDetail detail) throws BradatoException {
    log.info("LOST: %s", detail);
    
    /*
      Step 1: Process the audit records in the flow to determine if we really need to refeed this
      lost message, or if maybe it was already refed by another instance that didn't get pruned.
      The following logic is followed:
      
      1. If LOST, we need to refeed.
      2. If REFEED, we don't need to refeed.
      3. Ignore other states e.g. commit, ingest, etc...
     */
    boolean lost=false;
    // Counts every REFEED in the flow, which is then compared against the retry limit. The last
    // LOST or REFEED seen decides the outcome: a LOST after a refeed means the refeed was lost as
    // well.
    int refeedCount=0;
    
    for(AuditDetail audit: getDetails(detail)){
      if(audit.getResultCode()==ProcessingResultCode.LOST){
        lost=true;
      }
      else if(audit.getResultCode()==ProcessingResultCode.REFEED) {
        ++refeedCount;
        lost=false;
      }
    }

    /*
      Step 2: Load the message, check retry count against current number of refeeds, re-send.
     */    
    if(lost) {
      // Workflows are converted to node transports before the first one is taken as the refeed
      // destination.
      PlatformMessage message=convertToNodeTransport(store.get(detail));
      
      if(message!=null){
        int retryCount=getRetryCount(message);
        
        if(refeedCount<retryCount){
          WorkflowQueue workflows=message.getWorkflowQueue();
          
          // The current workflow is removed from the queue, so the message carries only the
          // workflows that remain when it is dispatched.
          String uri=getDestination(workflows.removeFirst());
          AuditDetail refeed=AuditUtils.refeed(detail);
          
          try{
            log.info("Refeeding to %s: %s", uri, detail);
            
            MessageUtils.dispatch(message, uri);
            
            // Once dispatch succeeds, the refeed detail is cleared so the finally block records
            // nothing more. Clearing it after the catch also keeps the failure from being recorded
            // twice.
            refeed=null;
          }
          catch(BradatoException e){
            AuditUtils.lost(refeed, e);
            refeed=null;
          }
          finally{
            // Reached with a non-null refeed only when dispatch threw something other than an
            // BradatoException. The refeed is then recorded as lost with no cause.
            AuditUtils.lost(refeed, null);
          }
          
        }
        else{
          log.warn(PlatformError.FT_CANNOT_REFEED, "Cannot refeed message, retry limit of %d exceeded: %s", retryCount, detail);
          
          AuditUtils.drop(detail, new BradatoException(PlatformError.FT_CANNOT_REFEED, "Cannot refeed message, retry limit exceeded")); 
        }
      }
      else{
        log.warn(PlatformError.FT_CANNOT_REFEED, "Cannot refeed message, not available: %s", detail);
        
        AuditUtils.drop(detail, new BradatoException(PlatformError.FT_CANNOT_REFEED, "Cannot refeed message, not available"));
      }
    }
    else{
      log.info("Ignore already processed LOST for: %s", detail);
    }
      
  }
  
  /**
   * Periodic polling thread.
   */
  private class PollThread extends Thread {
    
    public PollThread(){
      super(componentName+"-polling-thread");
    }
    
    @Override
    public void run(){
      /*
        To keep the server from getting flooded, we're not going to just loop constantly. Start out
        checking every X milliseconds. If there is work to be done, reset the timer. Otherwise start
        to back off until Y milliseconds.
       */
      try{
        
        long frequency=minFrequency;
        
        while(polling) {
          long startTime=System.currentTimeMillis();
          long totalCount=poll();
          long pollTime=System.currentTimeMillis()-startTime;
          
          // If pollTime is 0, the rate shown is Infinity or NaN. This only affects the log line.
          log.debug("Polling complete: %d records in %dms (%.2frs)", totalCount, pollTime, (totalCount*1000.0/pollTime));
          
          totalTime.addAndGet(pollTime);
          totalRecords.addAndGet(totalCount);
          
          if(totalCount!=0) {
            checkpointComplete=false;
            checkpointTime.set(pollTime);
            checkpointRecords.set(totalCount);
            checkpointDate=new Date();
          }
          else {
            checkpointComplete=true;
          }
          
          if(totalCount==0){
            // Idle polls double the wait up to maxFrequency. For example, starting at 250 ms the
            // waits are 500, 1000 and so on, capped at 30000 ms. Any work resets the wait to
            // minFrequency.
            frequency=Math.min(maxFrequency, frequency*2);
          }
          else{
            frequency=minFrequency;
          }
          
          if(pollTime<frequency){
            synchronized(condition){
              // notMaster can cut this wait short through the condition's notifyAll.
              condition.wait(frequency-pollTime);
            }
          }
        }
        
      }
      catch(Exception e) {
        log.error(PlatformError.FT_SERVICE_ERROR, e, "Exception while polling audit api: %s", e.getMessage());
        polling=false;
      }
      finally{
        // The lock is released however the thread exits, including on an error, so a failed poller
        // does not keep the master role.
        releaseLock();
      }
    }
  }
}
