/*
 * Runs each submitted batch of command strings through the registered handler, one batch at a
 * time, guarded by a single-permit semaphore. submitWork blocks until the permit is free, stores
 * the list and returns a fixed id. waitForCompletion then executes the commands in order, rolls
 * back on the first failure, and releases the permit in every case. Each submitWork must therefore
 * be followed by waitForCompletion, or later submissions block.
 */
package com.bradato.app.config;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * This is a simple local command queue implementation that runs submitted commands one batch at a time.
 */
public class LocalCommandQueue implements CoordinatedCommandQueue {

  private CommandHandler commandHandler;
  private final Semaphore commander = new Semaphore(1);
  private List<String> commandList;
  private final BradatoLogger log = BradatoLogger.getLogger(LocalCommandQueue.class);


  @Override
  public void registerWorker(CommandHandler handler) {
    commandHandler = handler;
  }

  @Override
  public String submitWork(List<String> commands) throws BradatoException {
    try {
      commander.acquire();
    } catch (InterruptedException e) {
      throw new BradatoException(PlatformError.INTERRUPTED_ERROR, e, "Interrupted while waiting to submit commands");
    }
    commandList = commands;
    // The id is always "1"; waitForCompletion uses it only when building the exception.
    return "1";
  }

  @Override
  public void waitForCompletion(String id) throws CommandQueueException {
    try {
      int idx = 0;
      List<Exception> res = new ArrayList<Exception>();
      String cmd = null;
      for (; idx<commandList.size(); idx++) {
        cmd = commandList.get(idx);
        try {
          commandHandler.execute(cmd);
        } catch (Exception ex) {
          res.add(ex);
          break;
        }
      }
      if (res.size()>0) {
        log.info("Dynamic change error.  Rolling back all executed commands.");
        // Rollback starts at the failed index and walks back to 0, so a failure at index 2 rolls
        // back 2, 1, then 0; a rollback exception ends the loop.
        for (int i=idx; i>=0; i--) {
          try {
            commandHandler.rollback(commandList.get(i));
          } catch (Exception ex) {
            log.error(PlatformError.DYNAMIC_CHANGE_FAILED, ex, "Exception rolling back command %s", commandList.get(i));
            break;
          }
        }
        log.info("Rollback complete.");
        throw new CommandQueueException(id, idx, res);
      }
    } finally {
      commander.release();
    }

  }

  public void close() throws IOException {

  }

  @Override
  public boolean isWorkInProgress() {
    // Zero permits means a batch has been submitted and its waitForCompletion has not yet
    // finished.
    return commander.availablePermits() == 0;
  }

}
