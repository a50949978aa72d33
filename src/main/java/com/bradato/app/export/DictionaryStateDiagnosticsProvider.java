/*
 * Writes a text dump of the whole dictionary Zookeeper tree, starting at its root, into the zip
 * entry dictionary/state-zoo.txt.
 */
package com.bradato.app.export;

import com.bradato.sdk.server.export.DiagnosticExportProvider;
import com.bradato.service.Platform;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.zip.ZipOutputStream;

public class DictionaryStateDiagnosticsProvider implements DiagnosticExportProvider {

	@Override
	public boolean isPerNode() {
		return false;
	}
	
	@Override
	public boolean includeInMinimal() {
		return true;
	}
	
	@Override
	public void export(ZipOutputStream out) throws IOException {
		try (Writer fw = IOUtils.getZipWriter(out, "dictionary", "state-zoo.txt");) {
			// The empty node name makes zookeeperStatus read from "/" and build child paths such
			// as "/child".
			ExportUtils.zookeeperStatus(fw, Platform.instance.getDictionaryCurator(), "");
			fw.flush();
		}
	}
}
