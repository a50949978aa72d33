/*
 * Tracks which Lucene commit points are still held by leases and holds back deletion of any commit
 * a lease still holds. Leases come from ZooKeeper children seen through a PathChildrenCache, plus
 * one in-process lease for the writer's own version. Each lease's data is parsed into CommitIds,
 * and `update` keeps two maps in step: `commits` maps each commit to its holders, and `leases`
 * maps each lease to its commits. A deletion policy calls `delete`. A commit with no holder is
 * deleted at once; otherwise it is parked in `pendingDeletes`. After every lease change,
 * `deleteUnusedFiles` asks each policy with a freed pending commit to run its own cleanup again.
 */
package com.bradato.lucene.index;

import com.bradato.platform.engine.EngineDef;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.lucene.index.IndexCommit;

/**
 * Coordinates deletion of all segments from the Lucene Index based on all index readers that may still be active.
 *
 * IndexCommitDeleter listens to changes in the commit point lease path in ZooKeeper. It tracks the available commit points that it knows about.
 * If the code indicates that a commit point is being deleted, the file is only deleted if no index reader still has the commit point open.
 * Likewise, files are deleted (if possible) when ZooKeeper reports that a commit point is no longer in use.
 *
 */
public class IndexCommitDeleter implements PathChildrenCacheListener {
     private static final BradatoLogger log = BradatoLogger.getLogger(IndexCommitDeleter.class);

     /**
      * Lease name under which `setWriterVersion` records the writer's commit points, so the writer
      * holds them the same way as any reader lease.
      */
     private static final String MASTER_LEASE = "<writer>";

     private final EngineDef config;
     /**
      * Volatile because `expire` reads it without holding the object lock, while `start` and
      * `stop` change it under the lock.
      */
     private volatile PathChildrenCache cache;

     /**
      * Each entry lives only while at least one lease names the commit; `update` removes a commit
      * once its holder set becomes empty, so a null lookup means the commit is free.
      */
     protected final Map<CommitId,Set<String>> commits = new ConcurrentHashMap<CommitId,Set<String>>();
     /**
      * Reverse index of `commits`; `update` uses it to find which commits a lease held before its
      * latest change.
      */
     protected final Map<String,Set<CommitId>> leases = new ConcurrentHashMap<String,Set<CommitId>>();
     /**
      * Keyed by object identity rather than `equals`, so a second `delete` call with the same
      * IndexCommit object reuses its entry. It is only read and written inside synchronized
      * methods.
      */
     protected final Map<IndexCommit,PendingDelete> pendingDeletes = new IdentityHashMap<IndexCommit,PendingDelete>();

     public IndexCommitDeleter(EngineDef config) {
          this.config = config;
     }

     /**
      * Does nothing while a cache is already set. The listener is added before `start`, so events
      * that arrive during the initial load still reach `childEvent`. BUILD_INITIAL_CACHE makes
      * `start` wait until the current children are loaded. A null listener from the config leaves
      * the deleter with no ZooKeeper leases.
      */
     public synchronized void start() {
          if (cache == null) {
               try {
                    cache = config.commitLeaseListener();
                    if (cache != null) {
                         log.debug("Listening to commit point leases for partition %s", config.getPartition());

                         cache.getListenable().addListener(this);
                         cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);

                         // Discards earlier lease state, including the writer lease, before
                         // rebuilding it from the cache's current snapshot.
                         commits.clear();
                         leases.clear();

                         for (ChildData data : cache.getCurrentData()) {
                              update(getLeaseName(data.getPath()), getLeaseCommit(data.getData()));
                         }
                    }
               } catch (Exception e) {
                    log.warn(IndexEngineError.DELETE_UNUSED_FILES_ERROR, e, "Failed to listen to commit point leases for partition %s", config.getPartition());
               }
          }
     }

     /**
      * The field is cleared only after a successful close. The lease maps are kept as they are.
      */
     public synchronized void stop() {
          if (cache != null) {
               try {
                    cache.close();
                    cache = null;
               } catch (IOException e) {
                    log.warn(IndexEngineError.DELETE_UNUSED_FILES_ERROR, e, "Failed to close commit point lease listener for partition %s", config.getPartition());
               }
          }
     }

     private String getLeaseName(String path) {
          int pos = path.lastIndexOf('/');

          // For example, "/leases/p1/reader-7" gives "reader-7", and a path with no slash is
          // returned unchanged.
          return (pos != -1) ? path.substring(pos + 1) : path;
     }

     private ZoneVersion[] getLeaseCommit(byte[] data) {
          return CommitLease.parseCommitPoint(config.decode(data));
     }

     @Override
     public synchronized void childEvent(CuratorFramework client, PathChildrenCacheEvent event) {
          // The logger component name is swapped in for the length of the event and restored in
          // the finally block, even on early return.
          final String previousComponent = this.config.setLoggerComponentName();
          try {
              // connection state events carry no child data
              if (event.getData() == null) {
                   return;
              }

              final String leaseName = getLeaseName(event.getData().getPath());
              final String data = this.config.decode(event.getData().getData());

              log.debug("Commit Lease Notification %s: %s %s", event.getType(), leaseName, data);

              switch (event.getType())
              {
              case CHILD_ADDED:
                   update(leaseName, CommitLease.parseCommitPoint(data));
                   break;

              case CHILD_UPDATED:
                   update(leaseName, CommitLease.parseCommitPoint(data));
                   break;

              case CHILD_REMOVED:
                   // A removed lease is updated to the default version. `update` then releases
                   // every commit the lease held that this version does not name.
                   update(leaseName, ZoneVersion.getDefaultVersion());
                   break;

              default:
                   // ignore anything else
              }

              // Runs after every event, ignored types included, so any commit freed by the change
              // can be reclaimed.
              deleteUnusedFiles();
          } finally {
              this.config.setLoggerComponentName(previousComponent);
          }
     }

     /**
      * Not synchronized itself, but `update` and `deleteUnusedFiles` each take the lock. Expiry
      * runs after the writer's own commits are recorded.
      */
     public void setWriterVersion(ZoneVersion[] newMasterVersion) {
          update(MASTER_LEASE, newMasterVersion);

          deleteUnusedFiles();
          expire();
     }

     /**
      * Expire any leases that have expired without being cleaned up properly (e.g., because the holder crashed).
      */
     public void expire() {
          if (cache != null) {
               long currentTime = System.currentTimeMillis();

               for (ChildData data : cache.getCurrentData()) {
                    String leaseName = getLeaseName(data.getPath());
                    String value = config.decode(data.getData());
                    long expireTime = CommitLease.parseExpireTime(value);

                    // Strictly earlier than now; a lease whose expiry time equals the current
                    // millisecond is kept.
                    if (expireTime < currentTime) {
                         log.info("Expiring lease for commit point: %s, currentTime=%s, expireTime=%s, path=%s", value, currentTime, expireTime, data.getPath());

                         try {
                              config.deleteCommitLease(leaseName, data.getStat());
                         } catch (Throwable e) {
                              log.warn(IndexEngineError.LEASE_EXPIRATION_ERROR, e, "Failed to delete expired commit lease");
                         }
                    }
               }
          }
     }

     /**
      * A non-empty major version becomes a SEARCH commit and a non-empty minor version becomes a
      * REALTIME_FIELDS commit. For example, zone "a" with major 5 and an empty minor yields just
      * {a#5}. The set removes duplicates across zones.
      */
     private static Set<CommitId> getCommits(ZoneVersion... version) {
          Set<CommitId> commits = new HashSet<CommitId>();

          for (ZoneVersion zone : version) {
               CommitVersion major = zone.getMajor();

               if (!major.isEmpty()) {
                    commits.add(new CommitId(zone.getName(), IndexRole.SEARCH, major));
               }

               CommitVersion minor = zone.getMinor();

               if (!minor.isEmpty()) {
                    commits.add(new CommitId(zone.getName(), IndexRole.REALTIME_FIELDS, minor));
               }
          }

          return commits;
     }

     /**
      * First the lease is added to every commit it now names, then removed from each previous
      * commit it no longer names. For example, a lease that held {A,B} and now holds {B,C} gains
      * C, keeps B and loses A. A is dropped from `commits` only if this lease was its last holder.
      * An empty result removes the lease entirely.
      */
     private synchronized void update(String leaseName, ZoneVersion[] version) {
          Set<CommitId> next = getCommits(version);

          if (next.size() != 0) {
               for (CommitId commit : next) {
                    Set<String> names = commits.get(commit);

                    if (names == null) {
                         names = new HashSet<String>();
                         commits.put(commit, names);
                    }

                    names.add(leaseName);
               }
          }

          Set<CommitId> previous = leases.get(leaseName);

          if (previous != null) {
               for (CommitId commit : previous) {
                    if (!next.contains(commit)) {
                         Set<String> names = commits.get(commit);

                         if (names != null) {
                              names.remove(leaseName);

                              if (names.size() == 0) {
                                   commits.remove(commit);
                              }
                         }
                    }
               }
          }

          if (next.size() != 0) {
               leases.put(leaseName, next);
          } else {
               leases.remove(leaseName);
          }

          if (log.isDebugEnabled()) {
               log.debug("Active Leases: %s", leases);
               log.debug("Active Commit Points: %s", commits);
          }
     }

     /**
      * Collects the distinct policies that have an undeleted pending commit with no remaining
      * holder, and calls each one once even if it has several freed commits.
      */
     public synchronized void deleteUnusedFiles() {
          if (pendingDeletes.size() != 0) {
               Set<BradatoDeletionPolicy> reclaim = null;

               for (PendingDelete delete : pendingDeletes.values()) {
                    if (!delete.deleted && commits.get(delete.commitId) == null) {
                         if (reclaim == null) {
                              reclaim = new HashSet<BradatoDeletionPolicy>();
                         }

                         reclaim.add(delete.policy);
                    }
               }

               if (reclaim != null) {
                    for (BradatoDeletionPolicy policy : reclaim) {
                         policy.deleteUnusedFiles();
                    }
               }
          }
     }

     public synchronized void delete(BradatoDeletionPolicy policy, IndexCommit commit) {
          try {
               // The PendingDelete constructor reads the commit's version and may throw
               // IOException. In that case nothing is recorded or deleted, and the error is logged
               // below.
               PendingDelete delete = pendingDeletes.get(commit);

               if (delete == null) {
                    delete = new PendingDelete(policy, commit);
                    pendingDeletes.put(commit, delete);
               }

               Set<String> lease = commits.get(delete.commitId);

               // A held commit stays in `pendingDeletes` so `deleteUnusedFiles` can trigger the
               // policy again once its last lease goes away.
               if (lease != null) {
                    log.debug("Keeping Active Commit Point %s: %s", delete.commitId, lease);
               } else {
                    log.debug("Deleting Inactive Commit Point %s", delete.commitId);

                    // The flag is set before deleting, so `deleteUnusedFiles` skips this entry
                    // even if it is still in the map when `commit.delete()` fails.
                    delete.deleted = true;
                    commit.delete();
                    pendingDeletes.remove(commit);

               }
          } catch (IOException e) {
               log.warn(IndexEngineError.DELETE_UNUSED_FILES_ERROR, e, "Failed To Read Commit Point: %s", commit);
          }
     }

     /**
      * Value key shared by lease data and pending deletes. Two ids are equal when zone, role and
      * numeric version all match.
      */
     private static final class CommitId {
          public final String zone;
          public final IndexRole role;
          public final long version;

          public CommitId(String zone, IndexRole role, CommitVersion version) {
               this.zone = zone;
               this.role = role;
               this.version = version.getVersion();
          }

          @Override
          public String toString() {
               if (role == IndexRole.SEARCH) {
                    // The version is written in hexadecimal; zone "z" with version 255 prints
                    // "z#ff", or "z/rtf#ff" for the realtime-fields role.
                    return zone + "#" + Long.toString(version, 16);
               } else {
                    return zone + "/rtf#" + Long.toString(version, 16);
               }
          }

          @Override
          public int hashCode() {
               // Built from the same three fields that `equals` compares, so equal ids always hash
               // alike.
               return zone.hashCode() ^ Long.hashCode(version) ^role.hashCode();
          }

          @Override
          public boolean equals(Object other) {
               if (other instanceof CommitId) {
                    CommitId o = (CommitId)other;
                    return version == o.version && role == o.role && zone.equals(o.zone);
               }

               return false;
          }
     }

     private static class PendingDelete {
          private final BradatoDeletionPolicy policy;
          private final IndexCommit commit;
          private final CommitId commitId;

          private volatile boolean deleted = false;

          public PendingDelete(BradatoDeletionPolicy policy, IndexCommit commit) throws IOException {
               this.policy = policy;
               this.commit = commit;
               // Built from the policy's fully qualified zone name, its role and the commit's
               // version, so it can be looked up in `commits` against ids parsed from lease data.
               this.commitId = new CommitId(policy.getZone().fqn(), policy.getRole(), new CommitVersion(commit));
          }
     }
}
