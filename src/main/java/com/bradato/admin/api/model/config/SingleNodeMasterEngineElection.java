/*
 * Emulates master election among participants that share one Election record. Each instance joins
 * the record's pool when constructed, and at most one holds the election's locked flag at a time.
 * A participant becomes master only after registerMaster supplies its MasterEngine and that engine
 * accepts the election's current value through canMasterAcquire. When the master unlocks or
 * closes, or a rollback changes the value, elect walks the pool and gives the lock to the first
 * eligible participant. State changes happen under the Election's monitor, while nowMaster
 * callbacks run after it is released, using the version captured inside.
 */
package com.bradato.admin.api.model.config;

import com.bradato.admin.api.model.config.NonDynamicConfigurationManager.LinkNode;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * This class is used to emulate master engine elections. Only one engine within an election can "own" the election at a time. If
 * that engine closes, or relinquishes control, the remaining engines contend for the lock in the election.
 */
public class SingleNodeMasterEngineElection implements MasterEngineElection, Lock
{
  /**
   * Shared by all participants. Its monitor guards the pool, the locked flag, the value and the
   * listener chain.
   */
  private final NonDynamicConfigurationManager.Election election;
  /**
   * Records only this instance's variable listeners, so close can remove them from the election.
   */
  private final NonDynamicConfigurationManager.Variable local = new NonDynamicConfigurationManager.Variable(null);
  private MasterEngine listener = null;
  /**
   * True only for the participant that currently owns the election; election.locked mirrors it for
   * the whole group.
   */
  private boolean locked = false;

  protected SingleNodeMasterEngineElection(final NonDynamicConfigurationManager.Election election)
  {
    this.election = election;
    synchronized(this.election) {
      // Prepending means later participants are tried first by elect.
      this.election.pool = new LinkNode<SingleNodeMasterEngineElection>(this, this.election.pool);
    }
  }

  /**
   * Tries to acquire the lock for the master engine election.
   */
  private boolean acquire()
  {
    synchronized(this.election) {
      // All three conditions are required: an engine to notify, that engine's consent to the
      // current value, and no other owner.
      if(this.listener != null && this.listener.canMasterAcquire(this.election.value) && !this.election.locked) {
        this.locked = true;
        this.election.locked = true;
        return true;
      }
      return false;
    }
  }

  /**
   * Locks are taken in the order election then local, the same order close uses.
   */
  public void registerListener(final VariableListener listener)
  {
    synchronized(this.election) {
      synchronized(this.local) {
        this.local.listeners = new LinkNode<VariableListener>(listener, this.local.listeners);
      }
      this.election.listeners = new LinkNode<VariableListener>(listener, this.election.listeners);
      // The new listener receives the current value immediately.
      listener.changed(this.election.value);
    }
  }

  @Override
  public void registerMaster(final MasterEngine listener)
  {
    boolean nowMaster = false;
    String version = null;
    synchronized(this.election) {
      if(this.listener != null) {
        throw new IllegalStateException("Listener already registered");
      }
      this.listener = listener;
      nowMaster = this.acquire();
      version = this.election.value;
    }
    if(nowMaster) {
      // The callback runs outside the lock, so the engine's handler does not block the election
      // for other participants.
      listener.nowMaster(this, version);
    }
  }

  public void setGlobalVersion(final String value)
  {
    synchronized(this.election) {
      if(value == null) {
        throw new IllegalArgumentException("value cannot be null");
      }
      // Calls from a non-master are silently ignored, so only the owner can move the global
      // version.
      if(this.locked) {
        this.election.setValue(value);
      }
    }
  }

  public void rollback(final String newValue)
  {
    LinkNode<SingleNodeMasterEngineElection> newMaster = null;
    String version = null;
    synchronized(this.election) {
      // Rollback is allowed only while nobody owns the election. The new value is set first, so
      // candidates judge that value in canMasterAcquire.
      if(this.election.locked) {
        throw new IllegalStateException("Cannot rollback election while master holds lock");
      }
      this.election.setValue(newValue);
      newMaster = this.elect();
      version = this.election.value;
    }
    if(newMaster != null) {
      newMaster.key.listener.nowMaster(newMaster.key, version);
    }
  }

  /**
   * Retries acquisition for an instance with a registered engine, for when canMasterAcquire may
   * now answer differently for the same election value.
   */
  public void newLocalVersion()
  {
    boolean nowMaster = false;
    String version = null;
    synchronized(this.election) {
      nowMaster = this.listener != null && this.acquire();
      version = this.election.value;
    }
    if(nowMaster) {
      this.listener.nowMaster(this, version);
    }
  }

  @Override
  public void unlock()
  {
    LinkNode<SingleNodeMasterEngineElection> newMaster = null;
    String version = null;
    synchronized(this.election) {
      if(!this.locked) {
        throw new IllegalStateException("lock not acquired");
      }
      newMaster = this.internalUnlock();
      version = this.election.value;
    }
    if(newMaster != null) {
      newMaster.key.listener.nowMaster(newMaster.key, version);
    }
  }

  /**
   * Walks from the pool head and stops at the first participant that acquires. Null means nobody
   * is eligible, and the election stays unowned until registerMaster, newLocalVersion or another
   * hand-off succeeds.
   */
  private LinkNode<SingleNodeMasterEngineElection> elect()
  {
    synchronized(this.election) {
      for(LinkNode<SingleNodeMasterEngineElection> pool = this.election.pool; pool != null; pool = pool.next) {
        if(pool.key.listener != null && pool.key.acquire()) {
          return pool;
        }
      }
      return null;
    }
  }

  private LinkNode<SingleNodeMasterEngineElection> internalUnlock()
  {
    synchronized(this.election) {
      // Both flags are cleared before electing. Otherwise acquire would see the election as still
      // locked and no participant could take over.
      this.locked = false;
      this.election.locked = false;
      return this.elect();
    }
  }

  @Override
  public void close()
  {
    LinkNode<SingleNodeMasterEngineElection> newMaster = null;
    String version = null;
    synchronized(this.election) {
      synchronized(this.local) {
        this.election.remove(this.local.listeners);
      }
      if(this.election.pool != null) {
        // Leaving the pool before the hand-off keeps elect from choosing the closing instance
        // again.
        this.election.pool = this.election.pool.remove(this);
      }
      if(this.locked) {
        newMaster = this.internalUnlock();
        version = this.election.value;
      }
    }
    if(newMaster != null) {
      newMaster.key.listener.nowMaster(newMaster.key, version);
    }
  }

  @Override
  public void lock()
  {
    // Ownership comes only through the election, so lock, lockInterruptibly, tryLock and
    // newCondition always throw; unlock is the only usable Lock method.
    throw new UnsupportedOperationException("cannot lock");
  }

  @Override
  public synchronized void lockInterruptibly()
  {
    throw new UnsupportedOperationException("cannot lock");
  }

  @Override
  public Condition newCondition()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized boolean tryLock()
  {
    throw new UnsupportedOperationException("cannot lock");
  }

  @Override
  public synchronized boolean tryLock(long time, TimeUnit unit)
  {
    throw new UnsupportedOperationException("cannot lock");
  }
}
