/**
 * Suppresses the EI, EI2 and Eq FindBugs warnings for every class in this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI", "EI2", "Eq"}, justification = "performance")
package com.bradato.platform.engine.query;
