package com.bradato.app;

/**
 * Holds the static Bradato instance in a class separate from Bradato itself.
 */
public class BradatoSingletonHelper {

  /**
   * Created eagerly when this class loads, so the JVM's class initialization makes one instance
   * without extra locking.
   */
  static Bradato singleton = new Bradato();
}
