/**
 * Suppresses the FindBugs serialization and exposed-representation warnings across this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"Se", "EI", "EI2"}, justification = "performance")
package com.bradato.lucene.search.collapse;
