/**
 * Disables FindBugs EI and EI2 exposed-representation warnings across this package.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"EI", "EI2"}, justification = "performance")
package com.bradato.platform.engine.content;
