/**
 * Suppresses two FindBugs warning kinds for every class in this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI2", "Eq"}, justification = "performance")
package com.bradato.lucene.analysis;
