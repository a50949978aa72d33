package com.bradato.app.export;

import com.bradato.app.Bradato;
import com.bradato.sdk.server.export.DiagnosticExportLogProvider;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * A export provider that grabs the jars from the local home in the exported zip
 * 
 */
public class LibrariesDiagnosticsProvider implements DiagnosticExportLogProvider {
  /**
   * How many days of logs to get
   */
  private int daysOfLogs = 1;

  /**
   * Is per node.
   */
  @Override
  public boolean isPerNode() {
    // Per node, because the jars are read from this node's local folders.
    return true;
  }
  
  /* (non-Javadoc)
   * @see com.bradato.sdk.server.export.DiagnosticExportProvider#includeInMinimal()
   */
  @Override
  public boolean includeInMinimal() {
    return true;
  }
  
  /* (non-Javadoc)
   * @see com.bradato.sdk.server.export.DiagnosticExportProvider#export(java.util.zip.ZipOutputStream)
   */
  @Override
  public void export(ZipOutputStream out) throws IOException  {
    // First, export the jars in the local lib folders.
    // First the project libraries
    if (!Bradato.getHome().equals(Bradato.getProject())) {
      // When the project folder is the home folder, this step is skipped and only the home
      // lib-override folder is copied.
      ExportUtils.zipDir(out, "libs/proj-lib-override", new File(Bradato.getProject(), "lib-override"), this.daysOfLogs);
      ExportUtils.zipDir(out, "libs/proj-lib", new File(Bradato.getProject(), "lib"), this.daysOfLogs);
    }
    // then the home libraries
    ExportUtils.zipDir(out, "libs/home-lib-override", new File(Bradato.getHome(), "lib-override"), this.daysOfLogs);
  }

  @Override
  public void setDaysOfLogs(int days) {
    this.daysOfLogs = days;
  }
}
