/**
 * Silences the FindBugs ES warning for every class here.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ES", justification = "performance")
package com.bradato.lucene.search.facet;
