package com.bradato.platform.service;

import com.bradato.sdk.client.exposedapi.ExposedApi;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * Exposes information about the active fault tolerant service.
 * 
 */
public interface FaultTolerantServiceApi extends ExposedApi {

  /**
   * @return True if this server is currently master.
   */
  public boolean isMaster();
  
  /**
   * @return True if the last operation yielded no information to process.
   */
  public boolean isComplete();
  
  /**
   * @return The total number of records read.
   */
  public long getTotalRecords();
  
  /**
   * @return The total time spent polling audit information.
   */
  public long getTotalTime();
  
  /**
   * @return The current checkpoint identifier.
   */
  public long getCheckpointId();
  
  /**
   * @return The date of the last checkpoint.
   */
  public Date getCheckpointDate();
  
  /**
   * @return The number of records processed in the last checkpoint.
   */
  public long getCheckpointRecords();
  
  /**
   * @return The process time for the last checkpoint.
   */
  public long getCheckpointTime();
  
  /**
   * @return The set of clients operated upon during the last checkpoint.
   */
  public Set<UUID> getCheckpointClients();
}
