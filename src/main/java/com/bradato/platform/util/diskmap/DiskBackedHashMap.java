/*
 * Appends the bytes of each value stream to one file and keeps in memory only a DiskPointer per
 * key, holding the file, start offset and byte count. get, remove and entrySet turn those pointers
 * back into input streams over the file. put rejects duplicate keys, so stored values are never
 * overwritten. clear, and close through it, forget every pointer and delete the file; values and
 * containsValue are unsupported.
 */
package com.bradato.platform.util.diskmap;

import com.bradato.util.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * A map whose values are stored as bytes in a file on disk.
 */
public class DiskBackedHashMap<K> implements Map<K, InputStream>,
        Closeable {

  // a file we use for disk storage
  private File file = null;

  // the map
  private Map<K, DiskPointer> map = new HashMap<K, DiskPointer>();

  public DiskBackedHashMap(File f) throws IOException {
    file = f;
  }

  @Override
  public InputStream put(K key, InputStream bytes) {
    // A key can be stored only once; putting it again throws instead of replacing the pointer.
    if (map.containsKey(key)) {
      throw new IllegalArgumentException("Duplicate key " + key);
    }
    FileOutputStream out = null;
    try {
      // Append mode places the new bytes after all earlier values.
      out = new FileOutputStream(file, true);
      // The length is read before copying, so it marks where this value begins; if the file
      // already holds 100 bytes and the stream yields 40, the pointer records start 100 and size
      // 40.
      long start = file.length();
      long size = IOUtils.copyStream(bytes, out, false);

      // only the location of the bytes in the file is kept in memory
      DiskPointer pointer = new DiskPointer();
      pointer.setFile(file);
      pointer.setSize(size);
      pointer.setStart(start);
      map.put(key, pointer);
    } catch (IOException e) {
      // Map.put cannot throw IOException, so failures become unchecked; since map.put comes after
      // the copy, no pointer is stored when copying fails.
      throw new RuntimeException("Exception adding to queue", e);
    } finally {
      IOUtils.close(out);
    }
    // Always null, as a previous value cannot exist once duplicates are rejected.
    return null;
  }

  @Override
  public void clear() {
    try {
      map.clear();
      if (file.exists()) {
        // Deleting the whole file is the only place stored bytes are released; remove only drops
        // the pointer.
        FileUtils.forceDelete(file);
      }
    } catch (IOException e) {
      throw new RuntimeException("Exception closing queue", e);
    } finally {
      map.clear();
    }
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    throw new UnsupportedOperationException("Unable to compare values");
  }

  @Override
  public Set<java.util.Map.Entry<K, InputStream>> entrySet() {
    Set<java.util.Map.Entry<K, InputStream>> set = new HashSet<java.util.Map.Entry<K, InputStream>>();
    // Builds a new snapshot set, so changing it does not affect the map; each entry reads its
    // bytes only when getValue is called.
    for (java.util.Map.Entry<K, DiskPointer> entry : map.entrySet()) {
      final DiskEntry<K> tmp = new DiskEntry<K>();
      tmp.key = entry.getKey();
      tmp.val = entry.getValue();
      set.add(tmp);
    }
    return set;
  }

  private final static class DiskEntry<K> implements
          java.util.Map.Entry<K, InputStream> {
    private K key = null;
    private DiskPointer val = null;

    @Override
    public K getKey() {
      return key;
    }

    @Override
    public InputStream getValue() {
      try {
        return val.getInputStream();
      } catch (IOException e) {
        throw new RuntimeException("Error reading file", e);
      }
    }

    @Override
    public InputStream setValue(InputStream value) {
      throw new UnsupportedOperationException("can't set the value of an entry");
    }
  }

  @Override
  public InputStream get(Object key) {
    DiskPointer pointer = map.get(key);
    if (pointer == null) {
      return null;
    }
    try {
      return pointer.getInputStream();
    } catch (IOException e) {
      throw new RuntimeException("Error reading file", e);
    }
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public Set<K> keySet() {
    // This is the live key set of the inner map, so removing a key through it drops the pointer
    // but leaves the bytes in the file.
    return map.keySet();
  }

  @Override
  public void putAll(Map<? extends K, ? extends InputStream> m) {
    if (m == null) {
      return;
    }
    for (java.util.Map.Entry<? extends K, ? extends InputStream> entry : m.entrySet()) {
      // this does all the bookkeeping again, its not simply copying
      put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public InputStream remove(Object key) {
    // The pointer leaves the map first, then a stream over its still-stored bytes is returned.
    DiskPointer pointer = map.remove(key);
    if (pointer == null) {
      return null;
    }
    try {
      return pointer.getInputStream();
    } catch (IOException e) {
      throw new RuntimeException("Error reading file", e);
    }
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public Collection<InputStream> values() {
    throw new UnsupportedOperationException("values not implemented");
  }

  @Override
  public void close() throws IOException {
    // Closing clears the map and deletes the backing file, so the map is empty afterwards.
    clear();
  }
}
