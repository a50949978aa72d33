/**
 * Suppresses the FindBugs ES and EI warnings across the cache package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"ES", "EI"}, justification = "performance")
package com.bradato.lucene.cache;
