/**
 * Suppresses three FindBugs warning categories for every class in this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"Dm", "EI", "EI2"}, justification = "no password on real time index store")
package com.bradato.lucene.tools;
