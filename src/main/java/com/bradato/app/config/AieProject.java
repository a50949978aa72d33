package com.bradato.app.config;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.FileUtils;
import com.bradato.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Convenience methods and descriptions of specific files in the AIE project package.
 */
public class AieProject {
    public static final String REMOTE_COPY_SUFFIX = ".remote";

    public static final String CONFIGURATION_CHECKSUM_FILENAME = "configuration.sum";
    public static final String CONFIGURATION_AFTER_DYNAMIC_CHECKSUM_FILENAME = "configurationafterdynamic.sum";
    public static final String RESOURCES_CHECKSUM_FILENAME = "resources.sum";
    public static final String DYNAMIC_CHECKSUM_FILENAME = "dynamic.sum";

    @com.bradato.util.SuppressWarnings(value = "MS", justification = "by design")
    public static final String[] RESOURCE_DIRS = new String[]{"lib", "lib-override", "resources", "webapps"};

    private static final String PROJECT_SETTINGS_DIR = ".aie";

    private File projectDir;


    /**
     * Creates a new interface for the AIE project located at the
     * given project directory.
     *
     * @param projectDirectory The root directory of the project.
     * @throws IllegalArgumentException If the project directory does not exist.
     */
    public AieProject(final File projectDirectory) {
        this.projectDir = projectDirectory;
        if (!projectDirectory.exists()) {
            throw new IllegalArgumentException("The project directory supplied does not exist: " + projectDirectory);
        }
    }

    /**
     * Reset local state (for this environment if provided).
     *
     * @param environment The environment to be reset.
     * @throws BradatoException On errors deleting files.
     */
    public void reset(final String environment) throws BradatoException {
        final File aieDir = new File(this.projectDir, PROJECT_SETTINGS_DIR);
        final File envDir = (environment == null || "default".equals(environment)) ? aieDir :
                new File(aieDir, environment);
        try {
            // Deleting the default environment's directory removes the whole settings directory,
            // which holds the per-environment subdirectories too, so a null or "default" reset
            // clears every environment.
            if (envDir.exists()) {
                FileUtils.deleteDirectory(envDir);
            }
        } catch (final IOException e) {
            throw new BradatoException(PlatformError.CONFIGURATION_ERROR, e, "Failed to delete the directory %s",
                    envDir);
        }
    }

    /**
     * @return The root directory of the project.
     */
    public File getProjectDirectory() {
        return this.projectDir;
    }

    /**
     * Checks if there are any file conflicts that exist in the configuration directory.
     *
     * @throws BradatoException with the name of the files that are in conflict.
     */
    public void checkForConfigurationConflicts() throws BradatoException {
        checkForConflicts("conf");
    }

    /**
     * Checks if there are any file conflicts that exist in any of the directories
     * specified by RESOURCE_DIRS.
     *
     * @throws BradatoException with the name of the files that are in conflict.
     */
    public void checkForResourceConflicts() throws BradatoException {
        checkForConflicts(RESOURCE_DIRS);
    }

    /**
     * Checks if there are any file conflicts that exist in the specified project sub-directories.
     *
     * @throws BradatoException with the name of the files that are in conflict.
     */
    private void checkForConflicts(final String... subDirectories) throws BradatoException {
        final List<String> extensionList = new ArrayList<String>();
        // The suffix ".remote" is stored with its dot; the listing call takes bare extensions, so
        // the leading dot is dropped here to give "remote".
        extensionList.add(AieProject.REMOTE_COPY_SUFFIX.substring(1));
        final List<File> conflictFiles = new ArrayList<File>();
        for (final String subdir : subDirectories) {
            final File confDir = new File(this.projectDir, subdir);
            // A missing subdirectory is skipped, not reported, so a project without some of these
            // folders still passes the check.
            if (confDir.exists()) {
                // The listing is recursive, so a conflict copy at any depth under the subdirectory
                // is found.
                conflictFiles.addAll(FileUtils.listFiles(confDir, extensionList.toArray(new String[]{}), true));
            }
        }

        if (conflictFiles != null && conflictFiles.size() > 0) {
            // Conflicts from every listed subdirectory are collected first, so one exception names
            // all of them at once.
            throw new BradatoException(
                    PlatformError.CONFIGURATION_ERROR, "Pre-existing conflict files (generated by a previous update)" +
                    " exist.  All of these conflicts must be resolved before this command can run.  %s",
                    concatNames(conflictFiles, ", "));
        }
    }

    /**
     * Finds all files ending in .remote anywhere in the AIE project directory.
     *
     * @return List of all .remote files in the project directory.
     */
    public List<File> finalAllProjectConflicts() {

        final List<String> extensionList = new ArrayList<String>();
        extensionList.add(AieProject.REMOTE_COPY_SUFFIX.substring(1));
        final List<File> conflictFiles = new ArrayList<File>();
        // The whole project tree is searched, including the settings directory and any other
        // directory whose name starts with a dot.
        if (this.projectDir.exists()) {
            // Find all files in the root project directory:
            conflictFiles.addAll(FileUtils.listFiles(this.projectDir, extensionList.toArray(new String[]{}), true));
        }

        return conflictFiles;

    }

    /**
     * Finds all files recursively starting from the specified directory and working deeper, providing that
     * path and file names do not start with a ".".  The directory name itself is not tested and therefore
     * can start with a ".".
     *
     * @param baseDirectory The directory in which to start searching.
     * @return An iterator containing the contents of the given directory and all sub-directories.
     */
    public static Iterator<File> findStandardFilesRecursive(final File baseDirectory) {
        // Each name is tested on its own against a leading dot, so one hidden directory hides
        // everything beneath it. The start directory is never passed to the filters, which is why
        // it may itself start with a dot.
        final IOFileFilter notDotFilter = new IOFileFilter() {

            @Override
            public boolean accept(final File dir, final String name) {
                // Only accept if neither the directory nor the file begin with a '.'.
                if (dir.getName().startsWith(".") || name.startsWith(".")) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean accept(final File file) {
                // Only the file's own name is checked, not its parent directories.
                return file.getName().startsWith(".") ? false : true;
            }
        };
        return FileUtils.iterateFiles(baseDirectory, notDotFilter, notDotFilter);
    }

    /**
     * Converts the given files into a single string of their paths.
     *
     * @param conflictFiles The files whose paths are joined.
     * @param separator     The string appended after each path.
     * @return String containing the names of all of the given files, separated by
     * the given string.
     */
    private static String concatNames(final Collection<File> conflictFiles, final String separator) {
        // A separator follows every path, including the last. For files "a" and "b" joined with ",
        // " the result is "a, b, ".
        final StringBuilder sb = new StringBuilder();
        for (final File f : conflictFiles) {
            sb.append(f.getPath());
            sb.append(separator);
        }
        return sb.toString();
    }

    /**
     * Save locally the checksum data for the last successfully updated local environment.
     *
     * @param environment    The environment to save
     * @param filename       The file in which to save the checksum data
     * @param remoteChecksum The checksum data for the files.
     * @throws BradatoException On any failure to create the directory or write the checksum file.
     */
    public void saveUpdateLocalChecksums(final String environment, final String filename,
            final Map<String, Long> remoteChecksum) throws BradatoException {
        // The settings directory depends on the environment, so checksums for different
        // environments never overwrite each other.
        final File projectSettingsDir = getProjectSettingsDirectory(environment);
        final File cksumFile = new File(projectSettingsDir, filename);
        try {
            // Create the directory if required.
            if (!projectSettingsDir.exists()) {
                FileUtils.createDirectory(projectSettingsDir);
            }

            // Write out the checksum data.
            FileUtils.writeFile(cksumFile, AieProject.serializeChecksumData(remoteChecksum));
        } catch (final IOException e) {
            throw new BradatoException(PlatformError.CONFIGURATION_ERROR, e,
                    "Failed to save latest checksums to %s", cksumFile);
        }
    }

    /**
     * Gets locally the checksum data for last successfully updated local environment.
     *
     * @param environment The environment
     * @param filename    The file holding the checksum data
     * @return The checksum data from the last update for the specified environment,
     * or an empty Map if none can be found.
     * @throws BradatoException On any errors reading the local checksum data.
     */
    public Map<String, Long> getPreviousUpdateLocalChecksums(final String environment, final String filename)
            throws BradatoException {
        try {
            Map<String, Long> checksums = new HashMap<String, Long>();
            final File projectSettingsDir = getProjectSettingsDirectory(environment);
            final File cksumFile = new File(projectSettingsDir, filename);

            // If neither the settings directory nor the checksum file exist, just return an empty checksum map.
            if (!projectSettingsDir.exists()) {
                return checksums;
            }

            if (cksumFile.exists()) {
                checksums = AieProject.deserializeChecksumData(
                        FileUtils.readFileToString(cksumFile, "UTF-8"));
            }

            return checksums;
        } catch (final IOException e) {
            throw new BradatoException(PlatformError.FAILED_READ, e, "Failed to read local checksum file " +
                    filename);
        }
    }

    /**
     * @return Set of the names of all environments that exist in the project.
     */
    public Set<String> getEnvironments() {

        final File environmentsDir = new File(new File(this.projectDir, "conf"), "environments");
        final Set<String> environments = new HashSet<String>();
        // A constructed File is never null, so only the directory listing is checked; a missing
        // "environments" directory gives a null listing and so an empty set.
        if (environmentsDir != null) {
            final File[] files = environmentsDir.listFiles();
            if (files != null) {
                for (final File file : files) {
                    if (file.exists() && file.isDirectory() &&
                            !file.getName().startsWith(".")) {
                        environments.add(file.getName());
                    }
                }
            }
        }
        return environments;
    }

    /**
     * Returns the name of the environment being referenced in the given path.
     *
     * @param uri The path to inspect.
     * @return The name of the environment being referenced in the path, or null if no
     * environment is being referenced.
     */
    public static String getEnvironmentFromPath(final URI uri) {
        if (uri == null) {
            return null;
        }
        // An opaque URI such as "file:conf\\x" has no path, so the scheme-specific part is used,
        // and backslashes are turned into slashes so Windows paths split the same way.
        final String path = (uri.getPath() != null) ? uri.getPath() : uri.getSchemeSpecificPart();
        final String normalizedPath = path.replace('\\', '/');
        final String[] split = normalizedPath.split("/");
        // The environment is the parent directory of the file, and it counts only when that parent
        // sits directly under "environments". For ".../conf/environments/dev/app.xml" the parts
        // end in "environments", "dev", "app.xml", giving "dev".
        if (split.length >= 3) {
            final String expectedEnvDir = split[split.length - 3];
            if ("environments".equals(expectedEnvDir)) {
                return split[split.length - 2];
            }
        }
        return null;
    }

    /**
     * Returns the file system location where local environment settings and local tracking info
     * is stored.
     *
     * @param environment The name of the environment for which to get the directory.
     * @return The directory where local configuration and tracking files for the environment
     * are stored.
     */
    public File getProjectSettingsDirectory(final String environment) {
        final File aieDir = new File(this.projectDir, PROJECT_SETTINGS_DIR);
        return (environment == null || "default".equals(environment)) ? aieDir :
                new File(aieDir, environment);
    }

    /**
     * Returns TRUE if both maps contain equal checksum values for every filename.
     *
     * @param cksum1 The first checksum map.
     * @param cksum2 The second checksum map.
     * @return TRUE if both maps contain equal checksum values for every filename.
     */
    public static boolean checksumsAreEqual(final Map<String, Long> cksum1, final Map<String, Long> cksum2) {
        // Equal sizes plus a matching value for every key of the first map means both maps hold
        // the same key set.
        if (cksum1.size() != cksum2.size()) {
            return false;
        }
        for (final Map.Entry<String, Long> sum1entry : cksum1.entrySet()) {
            final Long sum2 = cksum2.get(sum1entry.getKey());
            // A missing key and a differing value both count as unequal. A null value stored in
            // the first map would throw here.
            if (sum2 != null && sum1entry.getValue().equals(sum2)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the checksum map into a string.
     *
     * @param checksums The checksums keyed by file name.
     * @return The checksums in the given map, converted to a String
     * representation.
     */
    public static String serializeChecksumData(final Map<String, Long> checksums) {

        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, Long> entry : checksums.entrySet()) {
            final String filename = entry.getKey();
            final Long checksum = entry.getValue();
            // Each line is the checksum, one space, then the file name. Splitting at the first
            // space on reading lets file names contain spaces, e.g. "12345 my file.xml".
            sb.append(checksum);
            sb.append(" ");
            sb.append(filename);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Parses the checksum data from the string content of
     * the checksum files.
     *
     * @param checksumData Lines of the form "checksum filename".
     * @return Map of file names to their checksum values.
     */
    public static Map<String, Long> deserializeChecksumData(final String checksumData) {
        final Map<String, Long> list = new HashMap<String, Long>();
        // Blank or null data gives an empty map rather than an error.
        if (StringUtils.isBlank(checksumData)) {
            return list;
        }
        final String[] lines = checksumData.split("\n");
        for (final String line : lines) {
            if (line.trim().length() > 0) {
                // A non-empty line with no space, or with a non-numeric first word, throws an
                // unchecked exception. A repeated file name keeps the last value read.
                final String[] words = line.split(" ", 2);
                list.put(words[1], Long.parseLong(words[0]));
            }
       
        }
        return list;
    }
}
