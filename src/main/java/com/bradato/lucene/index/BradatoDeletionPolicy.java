package com.bradato.lucene.index;

import com.bradato.util.BradatoLogger;

import java.util.List;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;

/**
 * Manages which commit points degfined by {@link BradatoIndexCommit}'s to keep
 * around during operations on backup commit points (when a commit point is being
 * copied for backup or hotbackup purposes).
 *
 */
public abstract class BradatoDeletionPolicy extends IndexDeletionPolicy {
  
  private static final BradatoLogger log = BradatoLogger.getLogger(BradatoDeletionPolicy.class);
  
  // Deletes commit points that are no longer used
  private final IndexCommitDeleter deleter;
  
  /**
   * Clients who want to are defining a commit state should subclass this class
   * and override this method
   */
  protected BradatoDeletionPolicy(IndexCommitDeleter deleter){
    super();
    this.deleter = deleter;
  }

  /**
   * Return the associated zon for which this deletion policy is for.
   *
   * @return Zone
   */
  public abstract ZoneConfig getZone();

  /**
   * Return the associated role for which this deletion policy is for.
   *
   * @return Role
   */
  public abstract IndexRole getRole();

  /**
   * Each Deletion Policy will have one of these. Certainly all deletion policies that are
   * associated with the same Deleter should return the same documents to delete - we may need
   * to restructure things a bit to achieve that end at some point.
   */
  public abstract void deleteUnusedFiles();
  
  /**
   * Sole purpose of this method is to log the number of commit points for the open index
   */
  @Override
  public void onInit(List<? extends IndexCommit> commits){
    // Only logs; no commit is removed when the index is opened.
    log.debug("Found %d Commit Points For Index: %s/%s", commits.size(), getZone(), getRole());
  }

  /**
   * Removed all but the final, most up to date commit point
   */
  @Override
  public void onCommit(List<? extends IndexCommit> commits){
    // Commits are taken as ordered oldest first, so the last entry is the one kept. With 3
    // commits, indexes 0 and 1 go to the deleter and index 2 stays.
    int ttl=commits.size();
    // Preserve the last commit
    for(int x=0; x<ttl-1; x++){
      IndexCommit commit = commits.get(x);
      // Commits already marked deleted are skipped so they are not handed to the deleter twice.
      if (commit.isDeleted()==false){
        // Deletion goes through the shared deleter rather than commit.delete, which this class's
        // own commit type does not support.
        deleter.delete(this, commit);
      }
    }
  }

}
