/*
 * Owns the transaction storage for one replica's grouped messages and a map of live queues by
 * group id. The constructor recovers a queue for every log already in storage. get returns an
 * existing queue or starts one, getComplete lists those with every member present, and remove
 * drops a queue and deletes its log. When storage cannot be opened no queues exist and get returns
 * null.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.store.IndexStorage;
import com.bradato.lucene.store.TransactionStorage;
import com.bradato.platform.engine.EngineDef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Contains and replays grouped messages
 */
public class GroupedMessageStore {
   public static final String GROUPED_MESSAGE_PATH = "groupedMessages";

   private final TransactionStorage storage;
   private final Map<String, GroupedMessageQueue> queues = new HashMap<String, GroupedMessageQueue>();
   
   public GroupedMessageStore(IndexStorage indexStorage, EngineDef replica) throws IOException, InterruptedException {
      this.storage = indexStorage.openTransactionStorage(replica, GROUPED_MESSAGE_PATH);
      if (this.storage != null) {
         for (String groupId : this.storage.listNames()) {
            // open returns null for a log with no readable frame; that null entry is kept, and get
            // later replaces it by appending.
            GroupedMessageQueue queue = GroupedMessageQueue.open(storage, groupId);
            this.queues.put(groupId, queue);
         }
      }
   }
   
   /**
    * @return the number of bytes of memory used by the transaction storage, or 0 if there is none
    */
   public long ramBytesUsed() {
      return (this.storage != null) ? this.storage.ramBytesUsed() : 0; 
   }

   public synchronized List<GroupedMessageQueue> getComplete() {
      List<GroupedMessageQueue> complete = new ArrayList<GroupedMessageQueue>(this.queues.size());
      for (GroupedMessageQueue queue : this.queues.values()) {
         // Skips null entries left by unreadable logs.
         if (queue != null && queue.isComplete()) {
            complete.add(queue);
         }
      }
      return complete;
   }
   
   public GroupedMessageQueue get(UUID clientId, String groupId) throws IOException {
      if (groupId == null) {
         return null;
      } else {
         // Locks on the store, as getComplete and remove do.
         synchronized (this) {
            GroupedMessageQueue queue = this.queues.get(groupId);
            if (queue != null) {
               return queue;
            } else if (this.storage != null) {
               // open will always seek to the end of the log
               GroupedMessageQueue newQueue = GroupedMessageQueue.append(this.storage, clientId, groupId);
               this.queues.put(groupId, newQueue);
               return newQueue;
            } else {
               return null;
            }
         }
      }
   }
   
   /**
    * Unregisters first, so getComplete and get no longer see the queue, then clears it, which
    * deletes its log.
    */
   public synchronized void remove(GroupedMessageQueue queue) throws IOException {
      this.queues.remove(queue.getGroupId());
      queue.clear();
   }
}
