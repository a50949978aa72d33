package com.bradato.sysstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComponentRuntimeStateTest {

  @Test
  public void repeatedChangesOfOneThreadCountOnce() throws Exception {
    long start = System.currentTimeMillis();
    // Two instances, but only this thread reports a state.
    ComponentRuntimeState s = new ComponentRuntimeState("wf.c", 2);
    s.changeState(InstanceState.Processing);
    // a second report of the same state by the same thread must not count a second instance
    s.changeState(InstanceState.Processing);
    // 60 ms shared by two instances gives about 30 ms of processing; the 25 to 55 bounds leave
    // room for timer slack.
    Thread.sleep(60);
    s.changeState(InstanceState.Inactive);
    long processing = s.getProcessingTime();
    long waiting = s.getInputWaitTime();
    // one of the two instances processed: half of the component's time
    assertTrue("processing " + processing, processing >= 25 && processing < 55);
    // the second instance waited for input the whole time, and the shares make up no more than the time
    assertTrue("waiting " + waiting, waiting >= 25);
    assertTrue(processing + waiting <= System.currentTimeMillis() - start);
    // After every instance is back to Inactive the processing time must stop growing, so a later
    // read returns the same value.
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
    // Time spent in WaitingToSend counts as sending, so the 40 ms sleep lands in sending rather
    // than processing.
    assertTrue(s.getProcessingTime() < s.getSendingTime());
  }
}
