/*
 * Tracks named groups of node names and their listeners using two tables. One membership table is
 * shared with other instances; the other is a per-instance table recording what this instance
 * added or registered. Every operation touches the per-instance record first and then the shared
 * one, and get creates each on demand. close detaches all per-instance records and passes each
 * one, with its shared counterpart, to removeAll.
 */
package com.bradato.admin.api.model.config;

import com.bradato.admin.api.model.config.NonDynamicConfigurationManager.LinkNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Allows for membership across all nodes in a platform. */
public class SingleNodeGlobalMembership implements GlobalMembership
{
  /**
   * Passed in by the caller and shared across instances. This class locks it only while looking up
   * or inserting a group.
   */
  private final Map<String, NonDynamicConfigurationManager.Membership> global;
  /**
   * Holds only this instance's own names and listeners, so close can find them.
   */
  private final Map<String, NonDynamicConfigurationManager.Membership> ephemeral = new HashMap<String, NonDynamicConfigurationManager.Membership>();

  protected SingleNodeGlobalMembership(final Map<String, NonDynamicConfigurationManager.Membership> global) {
    this.global = global;
  }

  /**
   * Creates an empty Membership for an unknown group, so lookups never return null. Group names
   * containing a slash are rejected before any map is touched.
   */
  private static NonDynamicConfigurationManager.Membership get(final Map<String, NonDynamicConfigurationManager.Membership> members, final String group) {
    if(group.indexOf('/') != -1) {
      throw new IllegalArgumentException("group names can not contain slashes: " + group);
    }
    synchronized(members) {
      NonDynamicConfigurationManager.Membership m = members.get(group);
      if(m == null) {
        m = new NonDynamicConfigurationManager.Membership();
        members.put(group, m);
      }
      return m;
    }
  }

  @Override
  public void listen(final String group, final MembershipListener listener) {
    NonDynamicConfigurationManager.Membership m = get(this.ephemeral, group);
    synchronized(m) {
      // Listeners are prepended, so the newest listener sits at the head of the chain.
      m.listeners = new LinkNode<MembershipListener>(listener, m.listeners);
    }
    m = get(this.global, group);
    synchronized(m) {
      m.listeners = new LinkNode<MembershipListener>(listener, m.listeners);
      // Names already in the shared group are replayed to the new listener while that group's
      // monitor is held.
      for(LinkNode<String> name = m.names; name != null; name = name.next) {
        listener.added(name.key);
      }
    }
  }

  public void unlisten(final String group, final MembershipListener listener) {
    NonDynamicConfigurationManager.Membership m = get(this.ephemeral, group);
    synchronized(m) {
      m.remove(listener);
    }
    m = get(this.global, group);
    synchronized(m) {
      // A group with no listeners has a null chain. The result of LinkNode.remove replaces the
      // head.
      if(m.listeners != null) {
        m.listeners = m.listeners.remove(listener);
      }
    }
  }

  @Override
  public void add(final String group, final String name) {
    // Same slash rule as for group names, checked before either table is changed, so a rejected
    // name leaves both tables untouched.
    if(name.contains("/")) {
      throw new IllegalArgumentException("node names can not contain slashes: " + name);
    }
    NonDynamicConfigurationManager.Membership m = get(this.ephemeral, group);
    synchronized(m) {
      m.names = new LinkNode<String>(name, m.names);
    }
    get(this.global, group).add(name);
  }

  @Override
  public void remove(final String group, final String name) {
    if(name.contains("/")) {
      throw new IllegalArgumentException("node names can not contain slashes: " + name);
    }
    NonDynamicConfigurationManager.Membership m = get(this.ephemeral, group);
    synchronized(m) {
      if(m.names != null) {
        m.names = m.names.remove(name);
      }
    }
    get(this.global, group).remove(name);
  }

  @Override
  public void close() {
    // The local table is copied into arrays and cleared under its own lock, and removeAll runs
    // after that lock is released. The get calls on the shared table nest its lock inside the
    // local one.
    int count = 0;
    final NonDynamicConfigurationManager.Membership[] go;
    final NonDynamicConfigurationManager.Membership[] lo;

    synchronized(this.ephemeral) {
      final String[] groups = new String[this.ephemeral.size()];
      go = new NonDynamicConfigurationManager.Membership[groups.length];
      lo = new NonDynamicConfigurationManager.Membership[groups.length];
      for(Map.Entry<String, NonDynamicConfigurationManager.Membership> entry : this.ephemeral.entrySet()) {
        groups[count] = entry.getKey();
        go[count] = get(this.global, entry.getKey());
        lo[count] = entry.getValue();
        count++;
      }
      this.ephemeral.clear();
    }

    for(int i = 0; i < count; i++) {
      if(go[i] != null) {
        lo[i].removeAll(go[i]);
      }
    }
  }

  @Override
  public List<String> listMembers(final String group) {
    // Asking about an unknown group creates an empty entry in the shared table rather than
    // failing.
    NonDynamicConfigurationManager.Membership m = get(this.global, group);
    return m.getMembers();
  }
}
