package com.bradato.sysstate;

import java.lang.instrument.Instrumentation;

/**
 * This exists as a separate class because the premain method is required to return a void, but the
 * agent needs to be able to give its consumers an {@link Instrumentation} object.
 * 
 *
 */
public class JavaAgent {

  /**
   * Set once by the JVM before main when this class is loaded as an agent with -javaagent.
   */
  private static Instrumentation inst = null;

  public static void premain(final String agentArgs, final Instrumentation instP) {
    // A second premain call means the agent was loaded twice; this fails rather than replacing the
    // instance.
    if (inst != null) {
      throw new IllegalStateException("The JavaAgent has already been loaded.");
    }
    inst = instP;
  }

  public static Instrumentation getInstrumentation() {
    // Fails fast when the JVM was started without this agent.
    if (inst == null) {
      throw new IllegalStateException("The JavaAgent has not been loaded.");
    }
    return inst;
  }

}
