/*
 * Copies the files that configured the system into the config area of a support zip. The original
 * configuration files and the loaded property files go through ExportUtils.writeFile under
 * config/conf. bradato.properties and bradato.license are read directly from the conf directory
 * under the home path. The dynamic configuration is added only when it is not already one of the
 * original files. Each URI copied through writeFile is recorded in a StringWriter, and that list
 * is written as config/configFilesUsed.txt after all the copies.
 */
package com.bradato.app.export;

import com.bradato.app.Bradato;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.export.DiagnosticExportProvider;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConfigurationDiagnosticsProvider implements DiagnosticExportProvider {

	private static final BradatoLogger log = BradatoLogger.getLogger(ConfigurationDiagnosticsProvider.class);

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
		// With no configuration loaded, nothing is written to the zip.
		if (Bradato.getInstance().getConfiguration() != null) {
			// write the files that are used to configure the system
			StringWriter fw = new StringWriter();
			// Any exception below is logged rather than thrown, including the IOException that
			// wraps a BradatoException. A failure therefore skips the remaining steps but keeps
			// the entries already written, and configFilesUsed.txt is then missing.
			try {
				// the original configuration files
				for (URI uri : Bradato.getInstance().getConfiguration().getOriginalconfigFiles()) {
					fw.write(uri.toString());
					fw.write("\n");
					ExportUtils.writeFile(out, "config/conf", uri);
				}

				// the property files used to create the configuration
				for (URI uri : Bradato.getInstance().getConfiguration().getLoadedPropertyFiles().keySet()) {
					fw.write(uri.toString());
					fw.write("\n");
					ExportUtils.writeFile(out, "config/conf", uri);
				}

				// the bradato.properties file
				String bradatoPropsPath = Bradato.getHome() + File.separator + "conf" + File.separator + "bradato.properties";
				try (InputStream input = FileUtils.openInputStream(new File(bradatoPropsPath));) {
					out.putNextEntry(new ZipEntry("config/conf" + "/" + "bradato.properties"));
					IOUtils.copyStream(input, out, false);
					out.closeEntry();
				}

				// the bradato.license file
				String bradatoLicensePath = Bradato.getHome() + File.separator + "conf" + File.separator + "bradato.license";
				try (InputStream input = FileUtils.openInputStream(new File(bradatoLicensePath));) {
					out.putNextEntry(new ZipEntry("config/conf" + "/" + "bradato.license"));
					IOUtils.copyStream(input, out, false);
					out.closeEntry();
				}

				// write the dynamic configuration
				try {
					URI dynamicXml = Bradato.getInstance().getConfigurationManager().getDynamicConfigurationURI();
					// Skipping a dynamic URI that is already among the original files keeps the
					// same file from being listed and zipped a second time.
					if (dynamicXml != null && !Bradato.getInstance().getConfiguration().getOriginalconfigFiles().contains(dynamicXml)) {
						fw.write(String.valueOf((Bradato.getInstance().getConfigurationManager().getDynamicConfigurationURI())));
						fw.write("\n");
						ExportUtils.writeFile(out, "config/conf", dynamicXml);
					}
				} catch (BradatoException ex) {
					throw new IOException("Error getting dynamic xml location", ex);
				}

				// This is written last so it lists every URI recorded above. It does not include
				// bradato.properties or bradato.license, which are never added to fw.
				try (Writer w = IOUtils.getZipWriter(out, "config", "configFilesUsed.txt");) {
					w.write(fw.toString());
					w.flush();
				}
			} catch (Exception e) {
				log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Exception while generating support export");
			} finally {
				fw.close();
			}
		}
	}
}
