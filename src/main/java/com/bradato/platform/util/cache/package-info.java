/**
 * Suppresses the FindBugs EI and EI2 reports across this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI", "EI2"}, justification = "performance")
package com.bradato.platform.util.cache;
