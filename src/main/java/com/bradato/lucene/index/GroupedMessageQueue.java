/*
 * Keeps one message group durable and tracks when every expected member has arrived. Each added
 * message is written as a frame (type byte, client id, group id, message id, then payload) to the
 * group's transaction log and synced before it is recorded in memory. The memory side is a sorted
 * map from message id to the payload's log offset, plus a map of per-parent counts of children
 * still missing. open rebuilds both from an existing log, append reuses a recovered queue or
 * starts a new one, replay reads payloads back in message-id order, and clear deletes the log and
 * stops further writes.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.store.TransactionStorage;
import com.bradato.platform.messages.NullMessage;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.MessageId;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Contains a single group of messages
 */
public class GroupedMessageQueue implements Closeable {
   private static final BradatoLogger log = BradatoLogger.getLogger(GroupedMessageQueue.class);
   
   /**
    * Counter key for the top level: any id with a single part has this empty prefix as its parent,
    * so the root expects exactly one top-level message.
    */
   private static final Key ROOT_KEY = new Key(new int[0]); 
   
   /**
    * Frame type bytes written first in each log frame; open maps them back to FrameId values.
    */
   private static final byte NULL_FRAME = 1;
   private static final byte DOCUMENT_FRAME = 2;
   private static final byte BULK_UPDATE_FRAME = 3;
   
   public static enum FrameId {
      NULL,
      DOCUMENT,
      BULK_UPDATE
   }
   
   private final UUID clientId;
   private final String groupId;
   private final TransactionStorage store;
   /**
    * Message id to payload location, kept sorted so replay emits messages in id order; a repeated
    * id replaces the earlier pointer.
    */
   private final TreeMap<MessageId, MessagePointer> map = new TreeMap<MessageId, MessagePointer>();
   /**
    * Outstanding child counts keyed by id-part prefix: positive means children are still expected,
    * negative means children arrived before their parent. The group is complete exactly when this
    * map is empty.
    */
   private final HashMap<Key, ChildCounter> counters = new HashMap<Key, ChildCounter>();
   /**
    * Append handle for the log; null after close, and assigned by append or open after
    * construction.
    */
   private TransactionStorage.TransactionOutput output;
   /**
    * Turned off only by clear; once false, every add is ignored and reports the group as complete.
    */
   private volatile boolean open = true;

   GroupedMessageQueue(TransactionStorage store, UUID clientId, String groupId) {
      this.store = store;
      this.clientId = clientId;
      this.groupId = groupId;
      // Seed the root counter so the group stays incomplete until its top-level message arrives.
      this.counters.put(ROOT_KEY, new ChildCounter(1));
   }
   
   public UUID getClientId() {
      return clientId;
   }
   
   public String getGroupId() {
      return groupId;
   }
   
   public boolean isOpen() {
      return open; 
   }
   
   /**
    * Returns the queue recovered from an existing log when at least one frame in it can be read;
    * otherwise builds a new queue with the given client id and opens the group's log for
    * appending.
    */
   public static GroupedMessageQueue append(TransactionStorage store, UUID clientId, String groupId) throws IOException {
      // open will always seek to the end of the log
      GroupedMessageQueue queue = open(store, groupId);
      if (queue != null) {
         return queue;
      } else {
         queue = new GroupedMessageQueue(store, clientId, groupId);
         queue.output = store.append(groupId);
         return queue;
      }
   }
   
   /**
    * Rebuilds a queue by scanning every frame in the named log and registering each message with
    * the offset of its payload, then opens the log for appending. Returns null when the log does
    * not exist or no frame could be read. The client and group ids come from the first frame read.
    */
   public static GroupedMessageQueue open(TransactionStorage store, String name) throws IOException {
      if (store.exists(name)) {
         GroupedMessageQueue queue = null;
         TransactionStorage.TransactionInput input = store.open(name);
         try {
            log.info("Recovering From Group Transaction Log: %s", input);
            while (input.sync()) {
               try {
                  byte frameId = input.readFrameId();
                  String clientIdStr = input.readString();
                  // An empty or null string stands for no client id, matching how the add methods
                  // write a null clientId.
                  UUID clientId = clientIdStr == null || clientIdStr.length() == 0 ? null : UUID.fromString(clientIdStr);
                  String groupId = input.readString();
                  MessageId id = input.readMessageId();
                  // Position just after the header, where the payload starts; this is the same
                  // offset the add methods compute, so replay can seek straight to it.
                  long offset = input.getPos();
                  if (queue == null) {
                     queue = new GroupedMessageQueue(store, clientId, groupId);
                  }
                  switch (frameId) {
                     case NULL_FRAME:
                        queue.add(FrameId.NULL, id, offset);
                        break;
                     
                     case DOCUMENT_FRAME:
                        // The payload is read only to move the input past it; its content is not
                        // kept.
                        input.readDocument();
                        queue.add(FrameId.DOCUMENT, id, offset);
                        break;
                     
                     case BULK_UPDATE_FRAME:
                        input.readObject(BulkUpdate.class);
                        queue.add(FrameId.BULK_UPDATE, id, offset);
                        break;
                     
                     default:
                        // The mask prints the byte unsigned, so a frame id of -1 appears as ff
                        // rather than ffffffff.
                        throw new IOException("Unexpected Frame Header: 0x" + Integer.toHexString((int) frameId & 0xff));
                  }
               } catch (Exception e) {
                  log.error(IndexEngineError.LOG_READ_ERROR, e, "Read error while reading message group log: %s", e.getMessage());
                  // A frame that fails to parse is logged and the input is reset before the next
                  // sync, so one damaged frame does not end recovery.
                  input.reset();
               }
            }
         } finally {
            input.close();
         }
         if (queue != null) {
            queue.output = store.append(name);
            return queue;
         }
      }
      return null;
   }
   
   /**
    * Closes the output and deletes the group's log even if closing fails; open turns false only
    * when both steps succeed, after which adds are ignored and replay throws.
    */
   public synchronized void clear() throws IOException {
      if (this.open) {
         try {
            this.close();
         } finally {
            this.store.remove(this.groupId);
         }
         this.open = false;
      }
   }

   /**
    * Closes the output, then seeks to each recorded offset and passes documents and bulk updates
    * to out in message-id order. NULL entries only count toward completeness and carry no payload.
    * The queue stays open, so it can still be cleared afterwards.
    */
   public synchronized void replay(GroupMessageOutput out) throws IOException {
      if (this.open) {
         this.close();
         
         TransactionStorage.TransactionInput input = this.store.open(this.groupId);
         try {
            for (MessagePointer ptr : this.map.values()) {
               switch (ptr.frameId) {
                  case NULL:
                     break;
                  
                  case DOCUMENT:
                     input.seek(ptr.offset);
                     out.processGroupDocument(input.readDocument());
                     break;
                     
                  case BULK_UPDATE:
                     input.seek(ptr.offset);
                     out.processGroupUpdate(input.readObject(BulkUpdate.class));
                     break;
                  
                  default:
                     // do nothing
               }
            }
         } finally {
            input.close();
         }
      } else {
         throw new IllegalStateException("Message Group Already Closed");
      }
   }

   /**
    * Only the first call closes the log output; later calls find it null and do nothing.
    */
   public synchronized void close() throws IOException {
      if (this.output != null) {
         this.output.close();
         this.output = null;
      }
   }
   
   /**
    * Maps a grouped message onto one frame type: an empty DocumentList or a NullMessage becomes a
    * NULL frame, a one-document list a DOCUMENT frame, a BulkUpdate a BULK_UPDATE frame. Returns
    * whether the group is complete after the add.
    */
   public boolean add(GroupedMessage msg) throws IOException {
      MessageId id = msg.getGroupedMessageId();
      if (id != null) {
         if (msg instanceof DocumentList) {
            DocumentList docs = (DocumentList) msg;
            if (docs.size() == 0) {
               return this.add(id);
            } else if (docs.size() == 1) {
               return this.add(id, docs.get(0));
            } else {
               throw new IllegalArgumentException("DocumentList in message group cannot contain more than one document");
            }
         } else if (msg instanceof BulkUpdate) {
            return this.add(id, (BulkUpdate) msg);
         } else if (msg instanceof NullMessage) {
            return this.add(id);
         } else {
            throw new IllegalArgumentException("Unsupported grouped message: " + msg);
         }
      } else {
         throw new IllegalArgumentException("DocumentList must specify grouped message id");
      }
   }
   
   /**
    * Each add writes and syncs its frame before updating memory, so every message in the map has
    * already been written to the log.
    */
   public synchronized boolean add(MessageId id) throws IOException {
      if (this.open) {
         TransactionStorage.FrameOutputStream frame = this.store.startFrame(NULL_FRAME);
         frame.writeString(this.clientId == null ? null : this.clientId.toString());
         frame.writeString(this.groupId);
         frame.writeMessageId(id);
         frame.writeTo(this.output);
         this.output.sync();
         // -1 marks no payload; replay skips NULL pointers, so this offset is never read.
         return this.add(FrameId.NULL, id, -1);
      } else {
         // A cleared queue records nothing and reports itself complete.
         return true;
      }
   }
   
   public synchronized boolean add(MessageId id, IngestDocument doc) throws IOException {
      if (this.open) {
         TransactionStorage.FrameOutputStream frame = this.store.startFrame(DOCUMENT_FRAME);
         frame.writeString(this.clientId == null ? null : this.clientId.toString());
         frame.writeString(this.groupId);
         frame.writeMessageId(id);
         // The header bytes already buffered in the frame plus the current log position give where
         // the document will start once the frame is written, e.g. log at 500 with a 40-byte
         // header gives 540.
         long offset = this.output.getPos() + frame.size();
         frame.writeDocument(doc);
         frame.writeTo(this.output);
         this.output.sync();
         return this.add(FrameId.DOCUMENT, id, offset);
      } else {
         return true;
      }
   }

   public synchronized boolean add(MessageId id, BulkUpdate update) throws IOException {
      if (this.open) {
         TransactionStorage.FrameOutputStream frame = this.store.startFrame(BULK_UPDATE_FRAME);
         frame.writeString(this.clientId == null ? null : this.clientId.toString());
         frame.writeString(this.groupId);
         frame.writeMessageId(id);
         long offset = this.output.getPos() + frame.size();
         frame.writeObject(update);
         frame.writeTo(this.output);
         this.output.sync();
         return this.add(FrameId.BULK_UPDATE, id, offset);
      } else {
         return true;
      }
   }

   /**
    * Records a message and updates the child counters; a duplicate id only refreshes its pointer.
    * Worked example: a top-level id with parts [0] announcing 2 children removes the root counter
    * and adds {[0]:2}; children [0,0] and [0,1] bring it to 1 and then remove it, leaving the map
    * empty and the group complete.
    */
   public synchronized boolean add(FrameId frameId, MessageId id, long offset) {
      if (this.open) {
         MessagePointer prev = this.map.put(id, new MessagePointer(frameId, id, offset));
         if (prev == null) {
            Key key = new Key(id.getParts());
            Key parentKey = key.getParent();
            ChildCounter parentCounter = this.counters.get(parentKey);
            // Child arrived before its parent: start at -1 so the parent's announced count later
            // cancels it.
            if (parentCounter == null) {
               this.counters.put(parentKey, new ChildCounter(-1));
            } else if (parentCounter.value == 1) {
               this.counters.remove(parentKey);
            } else {
               --parentCounter.value;
            }
            
            // Adds the announced child count to any negative balance left by early children; e.g.
            // -2 plus 2 reaches zero and drops the key.
            if (id.getNumberOfChildren() > 0) {
               ChildCounter childCounter = this.counters.get(key);
               if (childCounter == null) {
                  this.counters.put(key, new ChildCounter(id.getNumberOfChildren()));
               } else if (childCounter.value + id.getNumberOfChildren() == 0) {
                  this.counters.remove(key);
               } else {
                  childCounter.value += id.getNumberOfChildren();
               }
            }
         }
         return this.isComplete();
      } else {
         return true;
      }
   }

   /**
    * Not synchronized; it only reads the size of the counters map.
    */
   public boolean isComplete() {
      return this.counters.size() == 0;
   }
   
   public static interface GroupMessageOutput {
      public void processGroupDocument(IngestDocument doc);
      public void processGroupUpdate(BulkUpdate update);
   }

   /**
    * Id-part prefix used as a counter key; equality and hash cover only the first length entries,
    * so a parent key can share its child's array.
    */
   private static final class Key {
      private final int[] value;
      private final int length;
      
      public Key(int[] value) {
         this(value, value.length);
      }
      
      public Key(int[] value, int length) {
         this.value = value;
         this.length = length;
      }
      
      public Key getParent() {
         return new Key(this.value, this.length - 1);
      }
      
      @Override
      public int hashCode() {
         int hash = 1;
         for (int i = 0; i < this.length; ++i) {
            hash = 31 * hash + this.value[i];
         }
         return hash;
      }

      @Override
      public boolean equals(Object other) {
         if (other instanceof Key) {
            Key o = (Key) other;
            if (o.length == this.length) {
               for (int i = 0; i < this.length; ++i) {
                  if (this.value[i] != o.value[i]) {
                     return false;
                  }
               }
               return true;
            }
         }
         return false;
      }
   }
   
   /**
    * Mutable count so add can adjust it in place without putting the map entry again.
    */
   private static final class ChildCounter {
      private int value;
      
      public ChildCounter(int value) {
         this.value = value;
      }
   }
   
   /**
    * Log location of one message's payload and its frame type, as used by replay.
    */
   private static final class MessagePointer {
      private final MessageId id;
      private final long offset;
      private final FrameId frameId;
      
      public MessagePointer(FrameId frameId, MessageId id, long offset) {
         this.frameId = frameId;
         this.id = id;
         this.offset = offset;
      }
   }   
}
