/**
 * Suppresses the listed FindBugs warning categories for every class in this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI", "EI2", "Nm", "MS"}, justification = "performance")
package com.bradato.lucene.search;
