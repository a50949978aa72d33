package com.bradato.sysstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComponentRuntimeStateTest {

  @Test
  public void repeatedChangesOfOneThreadCountOnce() throws Exception {
    ComponentRuntimeState s = new ComponentRuntimeState("wf.c", 2);
    s.changeState(InstanceState.Processing);
    // a second report of the same state by the same thread must not count a second instance
    s.changeState(InstanceState.Processing);
    Thread.sleep(60);
    s.changeState(InstanceState.Inactive);
    long processing = s.getProcessingTime();
    long waiting = s.getInputWaitTime();
    assertTrue("processing " + processing, processing >= 50 && processing < 110);
    // the second instance waited for input the whole time
    assertTrue("waiting " + waiting, waiting >= 50);
    long before = s.getProcessingTime();
    Thread.sleep(20);
    assertEquals(before, s.getProcessingTime());

    s.incrementMessageCount();
    s.incrementDocumentCount();
    s.incrementDocumentCount();
    assertEquals(1, s.getMessagesProcessed());
    assertEquals(2, s.getDocumentsProcessed());
  }

  @Test
  public void sendingIsTimedApart() throws Exception {
    ComponentRuntimeState s = new ComponentRuntimeState("wf.c", 1);
    s.changeState(InstanceState.Processing);
    s.changeState(InstanceState.WaitingToSend);
    Thread.sleep(40);
    s.changeState(InstanceState.Processing);
    s.changeState(InstanceState.Inactive);
    assertTrue(s.getSendingTime() >= 30);
    assertTrue(s.getProcessingTime() < s.getSendingTime());
  }
}
