/**
 * Suppresses FindBugs Eq warnings for every class in this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Eq", justification = "never used")
package com.bradato.lucene.document.highlight;
