package com.bradato.app.export;

import com.bradato.app.Bradato;
import com.bradato.sdk.server.export.DiagnosticExportLogProvider;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * A export provider that copies the node logs into the diagnostics data.
 * 
 */
public class NodeLogsDiagnosticsProvider implements DiagnosticExportLogProvider {
  /**
   * How many days of logs to get
   */
  private int daysOfLogs = 1;
  
  /**
   * Is per node.
   */
  @Override
  public boolean isPerNode() {
    // Per node, because each node has its own log directory.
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
    // Copies the local log directory under "logs" in the zip. The day count is 1 unless
    // setDaysOfLogs has changed it.
    ExportUtils.zipDir(out, "logs", Bradato.getInstance().getLogDirectory(), this.daysOfLogs);
  }

  @Override
  public void setDaysOfLogs(int days) {
    this.daysOfLogs = days;
  }
}
