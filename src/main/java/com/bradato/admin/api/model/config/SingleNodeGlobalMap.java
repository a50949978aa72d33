/*
 * Keeps a string-to-string map in memory, optionally mirrored to a file named after the map under
 * a root directory, and pushes every change to registered listeners. The constructor loads the
 * file once. After that, each put updates the map, rewrites the whole file and notifies a snapshot
 * of the listeners. listen replays the current entries to a new listener before registering it,
 * and the handle it returns unregisters that listener. put, listen and the handle's close all
 * synchronize on the map instance, so a replay never interleaves with an update.
 */
package com.bradato.admin.api.model.config;

import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.global.GlobalMap;
import com.bradato.sdk.server.global.GlobalMapListener;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.InputStreamDataInput;
import org.apache.lucene.store.OutputStreamDataOutput;

/** Non-dynamic global map. */
public final class SingleNodeGlobalMap implements GlobalMap
{
  private static final BradatoLogger log = BradatoLogger.getLogger(NonDynamicConfigurationManager.class);

  private final Set<GlobalMapListener> listeners = new LinkedHashSet<GlobalMapListener>();
  private final String name;
  private final File path;
  private final Map<String, String> globalMap;

  public SingleNodeGlobalMap(final File root, final String name)
  {
    this.name = name;
    // A null root keeps the map purely in memory: path stays null and no call touches the disk.
    if(root != null) {
      this.path = new File(root, name + "-map");
      this.globalMap = readMap(path);
    } else {
      this.path = null;
      this.globalMap = new HashMap<String, String>();
    }
  }

  public void close() {
    // nothing to close
  }

  /**
   * A missing file yields an empty map without logging. Any other read error is logged and also
   * yields an empty map, so construction does not fail on disk problems.
   */
  private static Map<String, String> readMap(final File path) {
    try {
      final FileInputStream in = new FileInputStream(path);
      try {
        final InputStreamDataInput input = new InputStreamDataInput(in);
        try {
          return input.readStringStringMap();
        } finally {
          input.close();
        }
      } finally {
        in.close();
      }
    } catch(FileNotFoundException e) {
    } catch(IOException e) {
      log.warn(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to read global map");
    }
    return new HashMap<String, String>();
  }

  private static void saveMap(final File path, final Map<String, String> map) {
    if(path != null) {
      try {
        // The parent directory is created first because the root may not exist yet when the first
        // value is written.
        FileUtils.createDirectory(path.getParentFile());
        final FileOutputStream out = new FileOutputStream(path);
        try {
          final OutputStreamDataOutput output = new OutputStreamDataOutput(out);
          try {
            output.writeStringStringMap(map);
          } finally {
            output.close();
          }
        } finally {
          out.close();
        }
      } catch(IOException e) {
        log.warn(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to persist global map");
      }
    }
  }

  public synchronized void put(final String key, final String value) {
    // A null value deletes the key, and listeners receive that null, so they must treat it as a
    // removal.
    if(value != null) {
      this.globalMap.put(key, value);
    } else {
      this.globalMap.remove(key);
    }
    if(path != null) {
      saveMap(path, this.globalMap);
    }
    // Iterating over a copy lets a listener close its own handle from inside updated without
    // disturbing this loop.
    for(final GlobalMapListener l : new LinkedHashSet<GlobalMapListener>(this.listeners)) {
      this.notify(l, key, value);
    }
  }

  private void notify(final GlobalMapListener listener, final String key, final String value) {
    // A RuntimeException from one listener is logged and swallowed, so the remaining listeners are
    // still notified and put still completes.
    try {
      listener.updated(key, value);
    } catch(RuntimeException e) {
      log.error(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to notify listener of global map change: map=%s, key=%s, value=%s", this.name, key, value);
    }
  }

  /**
   * The replay happens before the add, in the map's iteration order. For example, with {a=1, b=2}
   * the new listener first gets updated(a,1) and updated(b,2), then only later changes.
   */
  public synchronized Closeable listen(final GlobalMapListener listener) {
    for(Map.Entry<String, String> entry : this.globalMap.entrySet()) {
      this.notify(listener, entry.getKey(), entry.getValue());
    }

    this.listeners.add(listener);
    return new MapListener(listener);
  }

  /**
   * Handle returned by listen. Closing it removes only its own listener, and a repeated close has
   * no effect.
   */
  private final class MapListener implements Closeable
  {
    private final GlobalMapListener listener;

    public MapListener(final GlobalMapListener listener) {
      this.listener = listener;
    }

    @Override
    public void close() {
      synchronized(SingleNodeGlobalMap.this) {
        SingleNodeGlobalMap.this.listeners.remove(this.listener);
      }
    }
  }
}
