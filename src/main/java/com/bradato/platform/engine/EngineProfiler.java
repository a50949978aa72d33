/*
 * Wraps an optional profiler Controller for the engine server: starts and stops profiling, reports
 * whether it is running and captures snapshots into a "profiler" folder under the data directory.
 * The constructor creates that folder first and then tries to build the controller. If the
 * profiler classes cannot be loaded the controller stays null, and every operation then does
 * nothing or reports false. Captured snapshots are renamed with a timestamp inside that folder,
 * which getSnapshot, getSnapshots and clear also use.
 */
package com.bradato.platform.engine;

import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.DateUtils;
import com.bradato.util.FileUtils;
import com.yourkit.api.Controller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EngineProfiler {
    private static final BradatoLogger log = BradatoLogger.getLogger(EngineProfiler.class);
    /**
     * Typed as Object so this class can load and run without the profiler classes present;
     * getController casts only after its callers have checked for null.
     */
    private final Object controller;
    private final File dataDir = new File(Resources.getDataDirectory(), "profiler");
    
    /**
     * A missing profiler class is the expected case and yields null silently; any other failure is
     * logged before returning null.
     */
    private static Object newController() { 
        try {
            return new Controller();
        }
        catch (NoClassDefFoundError e) {
            return null;
        }
        catch (Throwable e) {
            // log this surprising condition.
            log.error(PlatformError.CLASS_NOT_FOUND, e, "Could not initialize profiler: %s", e.getMessage());
            return null;
        }
    }
    private Controller getController() {
        return (Controller)controller;
    }
    
    /**
     * Fails only if the data folder cannot be created; a missing profiler is not an error here.
     */
    public EngineProfiler() throws BradatoException {
        try {
            if (!dataDir.exists()) {
                FileUtils.createDirectory(dataDir);
            }
        }
        catch (IOException ioe) {
            throw new BradatoException(IndexEngineError.PROFILER_ERROR, ioe, "Failed to initialize profiler data directory: %s", dataDir);
        }
        
        log.info("Starting engine profiler: %s", dataDir);
        controller = newController();
    }
    
    public boolean isAvailable() {
        return controller != null;
    }
    
    public boolean isRunning() throws BradatoException {
        return checkMode(4L);
    }
    
    /**
     * Tests the given mask against the controller's status bits; with no controller it reports
     * false instead of throwing.
     */
    private boolean checkMode(long mode) throws BradatoException {
        if (controller != null) {
            try {
                return (getController().getStatus() & mode) != 0L;
            }
            catch (Exception e) {
                throw new BradatoException(IndexEngineError.PROFILER_ERROR, e, "Failed to check profiler status");
            }
        }
        else {
            return false;
        }
    }
    
    /**
     * Example: "../x/snap.zip" resolves to snap.zip inside the profiler folder.
     */
    public File getSnapshot(String name) {
        // Strip out any directory information in the name
        return new File(dataDir, new File(name).getName());
    }
    
    public void start() throws BradatoException {
        if (controller != null) {
            try {
                getController().startCPUSampling("");
                getController().startMonitorProfiling(); 
                getController().enableStackTelemetry();
            }
            catch (Exception e) {
                throw new BradatoException(IndexEngineError.PROFILER_ERROR, e, "Failed to start profiler");
            }
        }
    }
    
    public void stop() throws BradatoException {
        if (controller != null) {
            try {
                getController().stopCPUProfiling();
                getController().stopMonitorProfiling();
                getController().disableStackTelemetry();
            }
            catch (Exception e) {
                throw new BradatoException(IndexEngineError.PROFILER_ERROR, e, "Failed to stop profiler");
            }
        }
    }
    
    public void captureSnapshot() throws BradatoException {
        if (controller != null) {
            try {
                // The controller returns the written file's path, which is then moved into the
                // data folder under a timestamped name.
                String ssf = getController().captureSnapshot(0L);
                normalizeSnapshotFileName(ssf, "IndexEngine");
            }
            catch (Exception e) {
                throw new BradatoException(IndexEngineError.PROFILER_ERROR, e, "Failed to capture snapshot");
            }
        }
    }
   
    /**
     * Builds the new name from the prefix, a UTC timestamp to the millisecond and the original
     * extension, then moves the file into the data folder. A null input is returned as is; a
     * failed rename is only logged, and the intended new path is returned either way.
     */
    private String normalizeSnapshotFileName(String ssf, String prefix) {
        if (ssf == null) {
            return ssf;
        }
        
        File f = new File(ssf);
        String ext = FileUtils.getFileExtension(ssf, true);
        String filename = prefix + '_' + DateUtils.formatDate((new Date()), "yyyy-MM-dd_HH-mm-ss-SSS", DateUtils.UTC) + ext;
        File newFile = new File(dataDir, filename);
        boolean success = f.renameTo(newFile);
        if (!success) {
            log.warn(IndexEngineError.PROFILER_ERROR, "Unable to rename snapshot %s -> %s", ssf, newFile);
        }
        
        return newFile.getAbsolutePath();
    }
    
    public void clear() throws IOException {
        FileUtils.cleanDirectory(dataDir);
    }
    
    /**
     * Returns bare file names rather than paths; a missing or unreadable folder gives an empty
     * list.
     */
    public List<String> getSnapshots() {
        List<String> snapshots = new ArrayList<String>();
        File[] files = dataDir.listFiles();
        if (files != null) {
            for (File f : files) {
                snapshots.add(f.getName());
            }
        }
        return snapshots;
    }

}
