package com.bradato.sdk.server.export;

import com.bradato.sdk.BradatoException;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * Adds diagnostic information to a diagnostic export.
 */
public interface DiagnosticExportProvider {

    /**
     * @return whether each node exports its own information, rather than one node for all
     */
    boolean isPerNode();

    /**
     * @return whether the provider is part of the minimal export
     */
    boolean includeInMinimal();

    /**
     * Writes the provider's entries to the export.
     */
    void export(ZipOutputStream out) throws IOException, BradatoException;
}
