/**
 * Disables the FindBugs EI2 check for the whole package, for performance.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI2", justification = "performance")
package com.bradato.lucene.document.aggregate;
