/*
 * Downloads every configuration file of a deployed project into a local output directory. Each key
 * becomes a relative path under that directory, and keys starting with "BRADATO_HOME/" are
 * skipped. A file is refused when its canonical location falls outside the output directory, or
 * when it already exists and overwrite is unset.
 */
package com.bradato.app.config.zookeeper;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.util.FileUtils;

import java.io.File;
import java.io.IOException;

@ConfigurationOption(description="Exports a deployed project from the ConfigurationServer to the local file system")
public class ExportProject extends AbstractProjectTool {
    
    private boolean overwrite = false;
    /**
     * Defaults to the working directory.
     */
    private String outputDirectory = ".";



    /**
     * Files under BRADATO_HOME/ are skipped and never written locally.
     */
    public int run(ProjectApi projectApi) throws BradatoException {
        // The first failing download stops the loop, and files written before it remain on disk.
        for(String loc : projectApi.listAllConfigurationFiles()) {
            if(loc.startsWith("BRADATO_HOME/")) {
                // no-op BRADATO_HOME files.  Need to copy these separately!!
            }else{
                download(projectApi, loc);
            }
        }
        return 0;
    }
    
    private void download(ProjectApi projectApi, String loc) throws BradatoException {
        try {
            File f = new File(outputDirectory, loc);
            // The comparison uses canonical paths, so a key such as "../x.xml" that resolves above
            // the output directory is rejected. A key such as "ROOT/opt/a.xml" stays inside it.
            if (!f.getCanonicalFile().toPath().startsWith(new File(outputDirectory).getCanonicalFile().toPath())) {
                throw new BradatoException(PlatformError.FILE_ACCESS_VIOLATION, "File %s is outside of the output directory %s", loc, outputDirectory);
            }
            log.info("Downloading %s to %s", loc, f.getAbsolutePath());
            // The existing-file check runs only after the location has passed the containment
            // check.
            if(f.exists() && !overwrite) {
                throw new BradatoException(PlatformError.FILE_ACCESS_VIOLATION, "File %s already exists.  Set overwrite=true to replace your " +
                    		"local copy or use another output directory", f.getAbsolutePath());
            }
            // Missing parent directories are created, so keys with nested folders such as
            // "conf/a.xml" can be written.
            FileUtils.createDirectory(f.getParentFile());
            FileUtils.writeFile(f, projectApi.getConfigurationFile(loc));
        } catch (IOException ioe) {
            throw new BradatoException(PlatformError.FAILED_READ, ioe, "Failed to download %s", loc);
        }
    }

    @ConfigurationOption(shortOpt="o", switchValue="true", description="If set, will cause existing files in your project with the same name to be overwritten.")
    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    @ConfigurationOption(shortOpt="d", description="The output directory to write all configuration files.")
    public String getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
    }
}
