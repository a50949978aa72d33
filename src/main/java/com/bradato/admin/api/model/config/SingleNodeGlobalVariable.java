/*
 * Exposes one named string variable whose state lives in a map shared between instances, keyed by
 * the name plus a suffix for ephemeral or static mode. Each operation looks up, or lazily creates,
 * that shared Variable and then locks it. This serializes set, compareAndSet and getCurrentValue
 * on the same variable. A private local Variable only records the listeners this instance
 * registered, so close can detach just those from the shared one.
 */
package com.bradato.admin.api.model.config;

import com.bradato.admin.api.model.config.NonDynamicConfigurationManager.LinkNode;
import com.bradato.sdk.BradatoException;
import com.bradato.util.StringUtils;

import java.io.File;
import java.util.Map;

/**
 * Non-dynamic global variable.
 */
public class SingleNodeGlobalVariable implements GlobalVariable
{
  private final Map<String, NonDynamicConfigurationManager.Variable> globals;
  private final NonDynamicConfigurationManager.Variable local = new NonDynamicConfigurationManager.Variable(null);
  private final File root;
  private final String name;
  private final boolean ephemeral;

  protected SingleNodeGlobalVariable(final File root, final Map<String, NonDynamicConfigurationManager.Variable> globals, final String name, final boolean ephemeral) {
    this.root = root;
    this.globals = globals;
    // The suffix keeps an ephemeral and a static variable with the same base name apart, e.g.
    // "x-ephemeral" and "x-static".
    this.name = name + (ephemeral ? "-ephemeral" : "-static");
    this.ephemeral = ephemeral;
    // The check runs after the fields are assigned, but the exception still prevents the instance
    // from being returned.
    if(name.indexOf('/') != -1) {
      throw new IllegalArgumentException("variable names can not contain slashes: " + name);
    }
  }

  private NonDynamicConfigurationManager.Variable get(final File path, final Map<String, NonDynamicConfigurationManager.Variable> vars) {
    synchronized(vars) {
      NonDynamicConfigurationManager.Variable v = vars.get(this.name);
      if(v == null) {
        // Static variables get a file var-<name> under root, e.g. var-x-static; ephemeral ones get
        // null.
        v = new NonDynamicConfigurationManager.Variable(this.ephemeral ? null : new File(path, "var-" + this.name));
        vars.put(this.name, v);
      }
      return v;
    }
  }

  @Override
  public void listen(final VariableListener listener) {
    synchronized(this.local) {
      this.local.listeners = new LinkNode<VariableListener>(listener, this.local.listeners);
    }
    NonDynamicConfigurationManager.Variable v = this.get(this.root, this.globals);
    synchronized(v) {
      v.listeners = new LinkNode<VariableListener>(listener, v.listeners);
      // The listener is called with the current value immediately, while the variable's lock is
      // held.
      listener.changed(v.value);
    }
  }

  @Override
  public void set(final String value) {
    final NonDynamicConfigurationManager.Variable v = this.get(this.root, this.globals);
    synchronized(v) {
      v.setValue(value);
    }
  }

  @Override
  public String getCurrentValue() {
    final NonDynamicConfigurationManager.Variable v = this.get(this.root, this.globals);
    synchronized(v) {
      return v.value;
    }
  }

  @Override
  public void close() {
    final NonDynamicConfigurationManager.Variable v = this.get(this.root, this.globals);
    synchronized(this.local) {
      // Passes this instance's whole local listener chain to the shared variable. The local chain
      // itself is left as it is.
      v.remove(this.local.listeners);
    }
  }

  @Override
  public boolean compareAndSet(final String expectedValue, final String newValue) throws BradatoException {
    final NonDynamicConfigurationManager.Variable v = this.get(this.root, this.globals);
    synchronized(v) {
      // The check and the write happen under one lock, so only one of two callers expecting the
      // same value succeeds. With value "a", compareAndSet("a","b") returns true, and a following
      // compareAndSet("a","c") returns false.
      if(StringUtils.equals(expectedValue, v.value)) {
        v.setValue(newValue);
        return true;
      } else {
        return false;
      }
    }
  }
}
