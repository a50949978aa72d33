package com.bradato.lucene.index;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;

/**
 * Bradato implementation of lucene's IndexCommit. 
 * Contains the necessary information required for conducting file operations on
 * certain commit points. There are various reasons for why you might want to
 * do this:
 * <li> Backup
 * <li> Perform file operations with zero lock time while the index is open (HOT Backup)
 *  
 *
 */
public final class BradatoIndexCommit extends IndexCommit {
  
  private final SegmentInfos infos;
  private final Directory dir;
  
  /**
   * Create a new commit point
   */
  public BradatoIndexCommit(SegmentInfos infos, Directory dir) throws IOException {
              
    // The segmentInfos point to the set of files that define the state of the current version
    this.infos = infos;

    // The directory defines the base path where we can find files
    this.dir = dir;
  }

  /** Returns number of segments referenced by this commit. */
  public int getSegmentCount() {
    return infos.size();
  }

  /** 
   * Returns name of segments_N file for this commit 
   * @return filename
   */
  public String getSegmentsFileName(){
    return infos.getSegmentsFileName();
  }

  /**
   * Returns all index files referenced by this commit point.
   * This unmodifiable collection is a snapshot at the time this
   * method returned; any changes in the index won't be reflected!
   * @return the list of files
   * @throws IOException 
   */
  public Collection<String> getFileNames() throws IOException {
    // Passing true includes the segments_N file itself in the returned names.
    return Collections.unmodifiableCollection(infos.files(dir, true));
  }

  /** Returns the {@link Directory} for the index. */
  public Directory getDirectory() {
    return dir;
  }

  /** Returns the generation (the _N in segments_N) for this point. */
  public long getGeneration() {
    return infos.getGeneration();
  }
  
  /**
   * Return the version for this index commit.
   */
  public long getVersion(){
    return infos.getVersion();
  }

  /** Returns true if this commit should be deleted; this is
   *  only used by {@link IndexWriter} after invoking the
   *  {@link IndexDeletionPolicy}. */
  public boolean isDeleted() {
    // Always false because delete is never supported, so a commit of this type is never marked
    // deleted.
    return false;
  }

  /** 
   * @return userData (committed to the index with this commit)
   */
  public Map<String, String> getUserData(){
    return infos.getUserData();
  }

  @Override
  public void delete(){
    // Deletion is done by the deletion policy's deleter; calling this directly always throws.
    throw new UnsupportedOperationException("Delete Not Supported");
  }

  @Override
  public String toString(){
    StringBuilder result = new StringBuilder();
    result.append("IndexCommit(");
    result.append(getSegmentsFileName());
    result.append(")");

    return result.toString();
  }

  public static BradatoIndexCommit getLatest(Directory dir) throws IOException{
    // Reads the newest segments_N in the directory; this throws if the directory has no commit.
    SegmentInfos infos = SegmentInfos.readLatestCommit(dir);
    return new BradatoIndexCommit(infos, dir);
  }

}
