/**
 * Suppresses the FindBugs warning for exposing internal representation across the whole package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI", justification = "performance")
package com.bradato.lucene.session;
