/**
 * Suppresses FindBugs serialization and equality warnings for this whole package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"Se", "Eq"}, justification = "never serialized")
package com.bradato.lucene.index.document;
