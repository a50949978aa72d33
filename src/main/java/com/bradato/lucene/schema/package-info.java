/**
 * Applies the listed FindBugs suppressions to the whole package, giving performance as the
 * justification.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"ES", "EI", "EI2"}, justification = "performance")
package com.bradato.lucene.schema;
