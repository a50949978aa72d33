/*
 * Keeps index directories entirely in heap memory, one RAM-backed directory per index name,
 * partition, zone and role path. openIndexDirectory builds that key and creates a directory on
 * first use, then hands the same instance back on later calls. listFiles and getFileCount walk the
 * stored directories, and clear drops them all at once. getFileCount, openIndexDirectory and clear
 * take the instance lock while touching the map.
 */
package com.bradato.lucene.store;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexFileStatus;
import com.bradato.lucene.index.IndexRole;
import com.bradato.platform.engine.EngineDef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.store.BradatoRAMFile;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.RAMFile;

public class MemoryIndexStorage extends IndexStorage {
  
  // Key is indexName/partition/zone/rolePath
  private final Map<String,MemoryDirectory> store = new HashMap<>();
  
  /** {@inheritDoc} */
  @Override
  public TransactionStorage openTransactionStorage(EngineDef replica, String ... path) {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void addStatus(IndexEngineStatus status) {
    // Only the storage kind is reported; nothing else is added to the status here.
    status.setDiskCacheType("ram");
  }

  /**
   * Returns the number of files in storage.
   * 
   * @return the number of files in storage.
   * @throws IOException if an error occurs.
   */
  public synchronized long getFileCount() throws IOException {
    // Sums the names each stored directory lists; a directory whose listing is null adds nothing
    // to the count.
    long count = 0;
    for(MemoryDirectory dir: store.values()) {
      String[] files = dir.listAll();
      if(files != null) {
        count += files.length;
      }
    }
    return count;
  }
  
  @Override
  public IndexFileStatus[] listFiles(String indexName) {
    final ArrayList<IndexFileStatus> out = new ArrayList<IndexFileStatus>();
    for(Map.Entry<String,MemoryDirectory> entry: store.entrySet()) {
      // The trailing slash limits the prefix match to whole key segments, so an index named
      // "orders" does not pick up keys under "orders2/".
      if(entry.getKey().startsWith(indexName + "/")) {
        listFiles(out, entry.getValue(), "ram:///" + entry.getKey());
      }
    }
    return out.toArray(IndexFileStatus.EMPTY_ARRAY);
  }
  
  /**
   * Adds one status per file with its length and read-write access for user, group and other; a
   * file whose length lookup throws is logged at debug level and left out, so one bad entry does
   * not fail the whole listing.
   */
  private void listFiles(List<IndexFileStatus> out, MemoryDirectory fs, String path) {
    String[] names = fs.listAll();
    if(names != null && names.length != 0) {
      for(String name: names) {
        try {
          IndexFileStatus s = new IndexFileStatus();
          s.setPath(path + "/" + name);
          s.setSize(fs.fileLength(name));
          s.setDirectory(false);
          s.setUserAccess(IndexFileStatus.Permission.RW);
          s.setGroupAccess(IndexFileStatus.Permission.RW);
          s.setOtherAccess(IndexFileStatus.Permission.RW);
          out.add(s);
        } catch (IOException e) {
          log.debug("Error listing file: %s/%s", path, name);
        }
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public synchronized Directory openIndexDirectory(EngineDef replica, String zone, IndexRole role) {
    String key = replica.getIndexName() + 
        "/" + replica.getPartition() + 
        "/" + zone +
        "/" + role.getPath();
    log.info("Opening Memory Index: " + key);
    MemoryDirectory d = store.get(key);
    // Returning the stored directory lets data written earlier survive a later open with the same
    // replica, zone and role.
    if(d != null) return d;
    d = new MemoryDirectory(key); 
    store.put(key, d);
    return d;
  }
  
  /**
   * Clear all index data in memory.
   */
  public synchronized void clear() {
    store.clear();
  }
  
  /**
   * A RAMDirectory that keeps its key for toString and does not shut down on close, so a caller
   * closing its handle leaves the directory usable for the next openIndexDirectory call; its
   * contents go away only when clear drops the map.
   */
  private static final class MemoryDirectory extends RAMDirectory {
    
    private final String key;
    
    public MemoryDirectory(final String key) {
      this.key = key;
    }

    @Override
    public void close() {
      // This is a no-op
      return;
    }
    
    @Override
    protected BradatoRAMFile newRAMFile() {
      // Every file created here is a BradatoRAMFile bound to this directory, which is what the
      // instanceof check in deleteFile matches.
      return new BradatoRAMFile(this);
    }
    
    @Override
    public void deleteFile(String name) throws IOException {
      // fileMap is the inherited name-to-file map; the file is told of its deletion before the
      // superclass removes the entry.
      RAMFile file = fileMap.get(name);
      if(file instanceof BradatoRAMFile) {
        ((BradatoRAMFile)file).delete();
      }
      super.deleteFile(name);
    }
    
    @Override
    public String toString() {
      return "MemoryDirectory(" + key + ")";
    }
    
  }
  
}
