/**
 * Applies these FindBugs suppressions to every class in this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"Se", "EI", "EI2"}, justification = "performance")
package com.bradato.lucene.search.join;
