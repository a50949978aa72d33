package com.bradato.app.export;

import com.bradato.app.Bradato;
import com.bradato.sdk.server.export.DiagnosticExportProvider;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A export provider that returns linux kernel info.
 * 
 */
public class LinuxKernalDiagnosticsProvider implements DiagnosticExportProvider {

  /**
   * Is per node.
   */
  @Override
  public boolean isPerNode() {
    // Per node, because the checker log is read from this node's home folder.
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
    //we need to get this from the $BRADATO_HOME/bin/linux_checker.log file.
    String outputFilePath = Bradato.getHome() + java.io.File.separator + 
        "bin" + java.io.File.separator + "linux_checker.log";
    // The log is expected at <home>/bin/linux_checker.log.
    java.io.File kernelInfoOutput = new java.io.File(outputFilePath);
    
    // On other OS families, or when the file is absent, no entry is added and no error is raised.
    if(IOUtils.getOSFamily().equals("linux") && kernelInfoOutput.exists()) {
      // we're on linux, add the kernel output to the package.
      InputStream input = FileUtils.openInputStream(kernelInfoOutput);
      // Now put the file
      out.putNextEntry(new ZipEntry("linux/kernelInfo/linux_checker.log"));
      IOUtils.copyStream(input, out, false);
      out.closeEntry();
    }
  }
  
}
