package com.bradato.lucene.tools;

import com.bradato.commandline.BradatoRunnable;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.util.BradatoLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Tool used to merge two or more {@link com.bradato.sdk.server.component.IngestEngine} indexes.
 *
 */
public final class IndexMergeTool implements BradatoRunnable {
  private static final BradatoLogger log = BradatoLogger.getLogger(IndexMergeTool.class);

  /**
   * The name of the subdirectory where the primary index is stored.
   */
  public static final String INDEX = "index";
  /**
   * The name of the subdirectory where the real time field index is stored.
   */
  public static final String REALTIME_FIELD_ROOT = "rtf";

  /*
   * Open the the directory
   */
  public static Directory open(File path) throws IOException {
    // Each call opens a new Directory that the caller owns and must close.
    return FSDirectory.open(path.toPath());
  }
  /*
   * Close the output directory and all input directories.
   * Failures are logged and do not stop the remaining directories from being closed.
   */
  private static void close(Directory[] input, Directory output) {
    // The output is closed before the inputs; a failure on one directory is logged and the loop
    // keeps going, so every non-null directory gets a close attempt.
    try { 
      if (output != null)
        output.close();
    } catch (IOException e) {
      log.info("Failed to close directory '%s': %s", output,e);
    }
    for (Directory dir : input) {
      try {
        // Entries can still be null when opening a later source failed partway through the loop in
        // the caller.
        if (dir != null)
          dir.close(); 
      } catch(IOException e){
        log.info("Failed to close directory '%s': %s", dir,e);
      }
    }
  }

  public static Directory openPrimaryIndex(File root) throws IOException {
    return open(new File(root,INDEX));
  }

  public static Directory openRealTimeFieldIndex(File root) throws IOException {
    return open(new File(root,REALTIME_FIELD_ROOT));
  }
  /**
   * Merge and optionally optimize the given input directories and 
   * write the output to the given output directory.
   */
  public static void merge(Directory[] input, Directory output, boolean optimize) throws IOException {
    // Merge with lucene merge
    IndexWriter writer = new IndexWriter(output, new IndexWriterConfig(new SimpleAnalyzer()));
    try {
      log.info("Merging Indexes to directory %s",output);
      // All source segments are copied into the output writer; the inputs are only read and are
      // left unchanged.
      writer.addIndexes(input);
      if (optimize) {
        log.info("Optimizing %s",output);
        // This merges the output down to at most 4 segments, not to a single one.
        writer.forceMerge(4);
      }
    } finally {
      // Closing the writer commits the added indexes. It runs even if the merge throws, so the
      // output directory lock is always released.
      writer.close();
    }
  }
  /**
   * Merge the primary index from  a set of source directories into a destination directory.
   * @param source The source directories to merge.  Each directory must contain a "index" directory.
   * @param dest The destination directory.  This directory is expected to not exist before this call.
   */
  public static void mergePrimaryIndex(File[] source, File dest,boolean optimize) throws IOException {
    log.info("Merging primary index.");
    // The output is opened before the inputs, so the finally block below can always close it, even
    // if opening an input fails.
    Directory output = openPrimaryIndex(dest);
    Directory[] input = new Directory[source.length];
    try {
      for (int i = 0; i < source.length; i++) {
        input[i] = openPrimaryIndex(source[i]);
      }
      IndexMergeTool.merge(input, output,optimize);
    } finally {
      // This closes every directory opened so far, including the ones opened before a failure.
      close(input, output);
    }
  }

  /**
   * Merge the real time fields if necessary.
   * @param source The source directories to merge.  Each directory must contain a "index" directory.
   * @param dest The destination directory.  This directory is expected to not exist before this call.
   */
  public static void mergeRealTimeFields(File[] source, File dest,boolean optimize) throws IOException {
    List<File> rtf = new ArrayList<File>();
    log.info("Merging real time fields.");
    // Any single source with an rtf directory is enough to start the merge.
    for (File path : source) {
      File root = new File(path,REALTIME_FIELD_ROOT);
      if (root.isDirectory()) {
        rtf.add(path);
      }
    }
    /*
     * If any of the inputs have a real time fields index then merge them,
     */
    if (!rtf.isEmpty()) {
      // Only the sources that have an rtf directory are merged: an empty one holds no index.
      mergeRealTimeFieldIndex(rtf.toArray(new File[rtf.size()]), dest,optimize);
    } else {
      log.info("Real time fields empty/not used");
    }
  }

  /**
   * Merge the real time field index from  a set of source directories into a destination directory.
   * @param source The source directories to merge.  Each directory must contain a {@link #REALTIME_FIELD_ROOT} directory.
   * @param dest The destination directory.  This directory is expected to not exist before this call.
   */
  public static void mergeRealTimeFieldIndex(File[] source, File dest,boolean optimize) throws IOException {
    log.info("Merging real time field index.");
    Directory output = openRealTimeFieldIndex(dest);
    Directory[] input = new Directory[source.length];
    try {
      for (int i = 0; i < source.length; i++) {
        input[i] = openRealTimeFieldIndex(source[i]);
      }
      IndexMergeTool.merge(input, output,optimize);
    } finally {
      close(input, output);
    }
  }
  /**
   * Merge a collection of source index directories into the given dest directory.
   * @param source Directory to merge.  The directories must exist.
   * @param dest Destination directory.  The directory must not exist.
   * @param optimize If true a final optimization on the output is done.
   * @throws IOException for any I/O error.
   */
  public static void merge(File[] source, File dest,boolean optimize) throws IOException {
    log.info("Merging Indexes");
    /*
     * Validate source
     */
    for (File path : source) {
      // Every source is checked before anything is written, so one bad path fails the run without
      // creating dest.
      if (path.isDirectory()) {
        log.info(" Input: %s",path);
      } else {
        throw new RuntimeException(String.format("Input Directory %s does not exist",path));
      }
    }
    if (dest == null) {
      throw new RuntimeException("Destination directory not specified");
    }
    // An existing destination is rejected so the merge never adds segments into an index that
    // already has content.
    if (dest.exists()) {
      throw new RuntimeException(String.format("Destination directory %s already exists",dest));
    } else {
      log.info(" Output: %s",dest);
    }
    // The primary index is merged first. If it fails, the real time fields are never touched, but
    // dest may already exist on disk.
    mergePrimaryIndex(source,dest,optimize);
    mergeRealTimeFields(source,dest,optimize);
  }
  private boolean optimize = false;
  private String [] input = null;
  private String output = null;
  
  @ConfigurationOption( required = true, shortOpt = "i", longOpt="input", description = "Specify input directory")
  public String[] getInput() {
    return this.input;
  }

  public void setInput(String [] value) {
    this.input =  value;
  }
  
  @ConfigurationOption( required = true, shortOpt = "o", longOpt="output", description = "Specify output directory")
  public String getOutput() {
    return this.output;
  }

  public void setOutput(String value) {
    this.output =  value;
  }
  
  @ConfigurationOption(longOpt="optimize", description = "Optimize the index after merging [default = don't optimize]", switchValue="true")
  public boolean isOptimize() {
    return this.optimize;
  }

  public void setOptimize(boolean value) {
    this.optimize =  value;
  }
  
  @Override
  public int run() throws BradatoException {
    // Both input and output are required options, so they are expected to be set before run is
    // called.
    File dest = new File(this.output);
    File[] source = new File[this.input.length];
    for (int i = 0; i < this.input.length; i++) {
      source[i] = new File(this.input[i]);
    }
    try {
      merge(source,dest,this.optimize);
      return 0;
    } catch(IOException e){
      // I/O failures are wrapped as MERGE_ERROR. The RuntimeExceptions thrown by validation pass
      // through unwrapped.
      throw new BradatoException(IndexEngineError.MERGE_ERROR, e,"Merge failed");
    }
  }

}
