/**
 * Suppresses the listed FindBugs warnings for every class in this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI", "EI2", "ES", "MS", "Se", "BSHIFT"}, justification = "performance")
package com.bradato.lucene.util;
