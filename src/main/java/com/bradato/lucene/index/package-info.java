/**
 * Turns off three FindBugs warning categories for every class in this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI", "NP", "Se"}, justification = "performance")
package com.bradato.lucene.index;
