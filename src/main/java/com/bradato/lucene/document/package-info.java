/**
 * Silences FindBugs warnings about exposed internal references and serialization package-wide.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI", "EI2", "Se"}, justification = "performance, no serialization")
package com.bradato.lucene.document;
