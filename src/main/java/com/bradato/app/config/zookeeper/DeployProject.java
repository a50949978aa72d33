/*
 * Deploys a project from local files to the configuration server. validate accepts exactly one
 * source: project files, a project directory, or project URIs. It derives a project directory that
 * sits above any "conf" folder. run temporarily points Resources at that directory and loads the
 * configuration locally. It then uploads property files, other loaded files, connectors, engine
 * dependencies and any dynamic XML, each under a key built by getFilePath from the canonical home
 * and project paths. preLoad and postLoad are empty hooks for subclasses. handleException deletes
 * a partial deployment unless the error was an invalid configuration.
 */
package com.bradato.app.config.zookeeper;

import com.bradato.admin.api.model.config.LocalFileSystemConfigurationManager;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.bus.classpath.Handler;
import com.bradato.platform.engine.config.EngineDependencyResolver;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.service.ServiceFactory;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DeployProject extends AbstractProjectTool {

	/**
	 * Key prefix for absolute paths that lie outside both the project and home directories.
	 */
	private static final String ROOT_PREFIX = "ROOT";

	/**
	 * Key prefix for files under the home directory. ExportProject skips keys that start with this
	 * text.
	 */
	public static final String BRADATO_HOME_PREFIX = "BRADATO_HOME/";
	
	/**
	 * Compared with a backslash to detect Windows, where the project directory is switched to
	 * forward slashes.
	 */
	private static final String FILESEP = PsbProperties.getProperty("file.separator");

	/**
	 * Set directly by the user, or derived in validate from the first project file or the first
	 * file-scheme URI. fixupProjectDirectory then trims it to the folder above "conf".
	 */
	private String projectDirectory;

	private String[] projectFiles;
	
	private URI[] projectUris;

	/**
	 * A mutable copy of the loaded configuration's original files. getFilePath removes each
	 * scheme-less entry it matches, so an entry is used for at most one rewrite.
	 */
	private List<URI> originalCfgfiles;

	private boolean allowLocalBradatoProperties = false;

	private boolean startProjectAfterDeployment = true;
	
	private boolean replaceProject = false;

	/**
	 * Canonical, normalized home path set by initializePaths. getFilePath strips it from file
	 * paths, so it must be set before any upload.
	 */
	private String home;

	/**
	 * Canonical, normalized project path, falling back to Resources.getProject() when
	 * projectDirectory is null.
	 */
	private String proj;

	protected void validate()  throws BradatoException {
		if(StringUtils.isBlank(getProjectName())) {
			throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "projectName must be specified");
		}

		if(isProjectFilesSet() && isProjectDirectorySet()) {
			throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "Only one of projectFile or projectDirectory can be specified.");
		}

		// Only the first file determines the directory. For example, "/p/conf/a.xml" gives parent
		// "/p/conf", which the fixup turns into "/p".
		if(isProjectFilesSet()) {
			projectDirectory = new File(projectFiles[0]).getParent();
			fixupProjectDirectory();
		}else if(isProjectDirectorySet()) {
			// Switching to forward slashes lets later "/conf" matching and key building treat
			// Windows paths the same way.
			if ( FILESEP.equals("\\") ) {
				projectDirectory = projectDirectory.replace("\\","/");
			}
			log.info("Loading project from directory %s", projectDirectory);
			File pd = new File(projectDirectory);
			if(!pd.exists()) {
				throw new BradatoException(PlatformError.FILE_NOT_FOUND, "Project directory %s does not exist", pd.getAbsolutePath());
			}else if(!pd.canRead()) {
				throw new BradatoException(PlatformError.FAILED_READ, "Project directory %s cannot be read", pd.getAbsolutePath());
			}
			// Directory mode deploys exactly one top-level file, conf/<projectName>.xml, inside
			// that directory.
			projectFiles = new String[] {new File(pd, "conf/" + getProjectName() + ".xml").getAbsolutePath()};
		} else if ( projectUris != null ) {
			// Only the first file-scheme URI sets the directory. If none are file URIs,
			// projectDirectory stays null and initializePaths falls back to
			// Resources.getProject().
			for ( URI uri : projectUris ) {
				if ( "file".equals(uri.getScheme()) ) {
					projectDirectory = new File(uri).getParentFile().getAbsolutePath();
					fixupProjectDirectory();
					break;
				}
			}
		} else if ( projectUris == null ) {
			// Reached when none of the three sources was supplied.
			throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "One of projectFiles, projectUris, or projectDirectory must be specified.",  projectDirectory);
		}

		// projectFiles is null when only URIs were given, and URIs are not checked for existence
		// here.
		if ( projectFiles != null ) {
			for(String pf : projectFiles) {
				File file = new File(pf);
				if(!file.exists()) {
					throw new BradatoException(PlatformError.FILE_NOT_FOUND, "Project file %s does not exist", file.getAbsolutePath());
				}else if(!file.canRead()) {
					throw new BradatoException(PlatformError.FAILED_READ, "Project file %s cannot be read", file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Examples: "/p/conf" loses its five-character "/conf" suffix and becomes "/p". "/p/conf/sub"
	 * becomes "/p", and "/a/conf/b/conf/c" becomes "/a/conf/b", because the cut is at the last
	 * "/conf/".
	 */
	private void fixupProjectDirectory() {
		//make sure the directory points above the conf dir.  In IDE's project directory is above conf
		// on installation it points to conf
		if ( projectDirectory.endsWith("/conf") || projectDirectory.endsWith("\\conf") ) {
			projectDirectory = projectDirectory.substring(0,projectDirectory.length() - 5);
		} else if ( projectDirectory.contains("/conf/") ) {
			projectDirectory = StringUtils.substringBeforeLast(projectDirectory, "/conf/");
		} else if ( projectDirectory.contains("\\conf\\") ) {
			projectDirectory = StringUtils.substringBeforeLast(projectDirectory, "\\conf\\");
		}
	}

	/**
	 * Both paths are made canonical and then normalized, because getFilePath compares them as
	 * plain string prefixes of canonical file paths.
	 */
	public void initializePaths() throws BradatoException {
		try {
			home = FilenameUtils.normalize(new File(Resources.getHome()).getCanonicalPath());
			proj = FilenameUtils.normalize(new File(projectDirectory != null ? projectDirectory : Resources.getProject()).getCanonicalPath());
		} catch (IOException ex) {
			throw new BradatoException(PlatformError.FAILED_READ, ex, "Failed to convert home (%s) or project directory (%s) to canonical form", Resources.getHome(), projectDirectory);
		}
	}

	public int run(ProjectApi api) throws BradatoException {
		// The current project and the logger level are saved here and restored in the finally
		// block. The global Resources project is therefore unchanged after run, on success or
		// failure.
		String curProjectDir = Resources.getProject();
		Logger cflogger = Logger.getLogger(ConfigurationFactory.class);
		Level prelev = cflogger.getLevel();
		try {
			if(projectDirectory != null){
				// This is set before initializePaths and the bradato.properties check, so both see
				// the project being deployed.
				Resources.setProject(projectDirectory);
			}
			initializePaths();
			File bradatoPropertiesFile = new File(Resources.getProject()  + "/conf/bradato.properties");
			// A project-local bradato.properties file is rejected unless it is allowed, or the
			// project is the home directory itself.
			if(!allowLocalBradatoProperties && !Resources.getProject().equals(Resources.getHome()) && bradatoPropertiesFile.exists()) {
				throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION, "%s found but are not allowed be exist in a project directory by default.  Set the allowLocalBradatoProperties option on the command line or remove the bradato.properties file as it cannot be managed by dynamic configuration.", bradatoPropertiesFile.getAbsolutePath());
			}

			LocalFileSystemConfigurationManager cm = new LocalFileSystemConfigurationManager();
			// Lowers ConfigurationFactory logging to WARN for the local load. The previous level
			// is restored in the finally block.
			cflogger.setLevel(Level.WARN);
			// When projectUris is set it is used as given; otherwise the project file paths are
			// converted to URIs.
			URI[] uris = projectUris == null ? toUris(projectFiles) : projectUris;
			
		    try {
		      // Any load failure is rewrapped as INVALID_CONFIGURATION, which handleException
		      // deliberately leaves without cleanup.
		      cm.load(false, uris); //non-strict load
		    }catch(BradatoException e) {
		      throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Invalid configuration file specified");
		    }

			Configuration cfg = cm.getConfiguration();
			originalCfgfiles = new ArrayList<>(cfg.getOriginalconfigFiles());
			// preLoad runs after the local configuration has loaded, so a broken local project
			// fails before a subclass changes the server.
			preLoad(api);
			// Runs after preLoad. Without replaceProject, an existing project causes a failure.
			// That error is an IllegalArgumentException, not an BradatoException.
			if(api.exists()) {
				if(!replaceProject) {
					throw new IllegalArgumentException("Project [" + api.getProjectName() + "] is already deployed.  Use --replace or change the project name.");
				}
				api.deleteProjectConfiguration();
			}
			// Property files are uploaded first. The second putFiles call also records the home
			// and project directory paths on the server.
			putFiles(api, cfg.getLoadedPropertyFiles().keySet(), true, uris);
			putFiles(api, cfg.getLoadedFiles(),false, uris);
			// Connectors go to the ConnectorDefinitionStore service rather than through the
			// project API.
			putConnectors(cfg);
			// the index processes of the project read its index, schema, scoring model and
			// tokenizer models from the project's repository
			new EngineDependencyResolver().publish(cfg);
			postLoad(api);
			
			// The dynamic XML, if present on disk, is written last with updateConfigurationFile
			// and is never marked top-level.
			File dynamic = cm.getDynamicXmlLocation();
			if(dynamic.exists()) {
				String tmp = getFilePath(dynamic.getAbsolutePath());
				try {
					api.updateConfigurationFile(tmp, FileUtils.readFileAsText(dynamic), false);
				} catch (IOException e) {
					throw new BradatoException(PlatformError.FAILED_READ, e, "Failed to read dynamic config file %s", dynamic.getAbsolutePath());
				}
			}
			log.info("Project deployment complete.");
		} finally {
			cflogger.setLevel(prelev);
			Resources.setProject(curProjectDir);
		}
		return 0;
	}

	public void putConnectors(Configuration cfg) throws BradatoException {
		for(String name : cfg.getConnectorNames())
			ServiceFactory.getService(ConnectorDefinitionStore.class).add(cfg.getConnector(name));
	}



	/**
	 * Errors other than INVALID_CONFIGURATION remove whatever was already uploaded. A failed
	 * cleanup is only logged, and the original error still goes to the base handler.
	 */
	@Override
	protected int handleException(ProjectApi api, BradatoException ex) throws BradatoException {
		// try to let all configuration errors surface to the user up front
		if(ex.getErrorCode() != ConfigurationError.INVALID_CONFIGURATION) {
			log.info("Saw error while deploying project, deleting any partially deployed information");
			try {
				api.deleteProjectConfiguration();
			}catch(BradatoException ae) {
				log.error(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, ae, "Failed to clean up partially deployed project, Please run deleteproject or clean up manually.");
			}
		}
		return super.handleException(api, ex);
	}


	protected void preLoad(ProjectApi api) throws BradatoException {}

	protected void postLoad(ProjectApi api) throws BradatoException {}

	/**
	 * Produces one URI per path, in the same order.
	 */
	private URI[] toUris(String[] files) {
		URI[] uris = new URI[files.length];
		for ( int i = 0; i < files.length; i++ ) {
			uris[i] = IOUtils.toUri(files[i]);
		}
		return uris;
	}

	private boolean isProjectFilesSet() {
		return projectFiles != null && projectFiles.length > 0;
	}

	private boolean isProjectDirectorySet() {
		return StringUtils.isNotBlank(projectDirectory);
	}

	/**
	 * Uploads each URI's text under its getFilePath key. The first read or I/O failure stops the
	 * loop with a BradatoException, and files uploaded earlier stay on the server.
	 */
	public void putFiles(ProjectApi api, Collection<URI> uris, boolean isProperty, URI[] topLevelUris) throws BradatoException {
		
		// Only the non-property call records the home and project directory paths, so they are
		// sent once per deployment.
		if ( !isProperty ) {
			api.putHomeDirectoryPath(home);
			api.putProjectDirectoryPath(proj);
		}
		
		for (URI uri: uris) {
			try {
				boolean topLevel = false;
				// A file counts as top-level when it equals one of the URIs the deployment was
				// started with.
				for ( URI topLevelUri : topLevelUris ) {
					if ( uri.equals(topLevelUri) ) {
						topLevel = true;
					}
				}
				
				String val = null;
				// The stream is closed by try-with-resources. Runtime failures while reading are
				// wrapped here; IOExceptions are wrapped in the outer catch.
				try ( InputStream is = uri.toURL().openStream() ) {
					val = IOUtils.readAsText(is);
				} catch ( RuntimeException re ) {
					throw new BradatoException(PlatformError.FAILED_READ, re, "Failed to deploy file %s of project %s", uri, getProjectName());
				}
				// File URIs use the canonical path so that the prefix tests against the canonical
				// proj and home values line up. Other schemes keep their full URI text.
				String path = uri.getScheme().equalsIgnoreCase("file") ? new File(uri).getCanonicalPath() : uri.toString();
				String fn = getFilePath(path);
				// Property files and configuration files are stored through the same call; only
				// the log text differs.
				if (isProperty) {
					log.info("uploading property file %s", fn);
					api.putConfigurationFile(fn, val, topLevel);
				} else {
					log.info("uploading configuration file %s",fn);
					api.putConfigurationFile(fn, val, topLevel);
				}
			} catch (IOException ex) {
				throw new BradatoException(PlatformError.FAILED_READ, ex, "Failed to deploy file %s of project %s", uri, getProjectName() );
			}
		}
	}

	/**
	 * Maps a source path to its key on the server. Project files become relative, for example proj
	 * "/p" with "/p/conf/a.xml" gives "conf/a.xml". Home files get "BRADATO_HOME/". Other absolute
	 * paths get "ROOT", for example "/x/a.xml" gives "ROOT/x/a.xml", and on Windows "C:/x" gives
	 * "ROOT/C:/x".
	 */
	private String getFilePath(String path) throws BradatoException {
		//there can be a number of different locations where the files are coming from
		// home relative (BRADATO_HOME/*)
		// project relative (./*)
		//   this can include "./../" paths
		// absolute paths
		
		String fn = FilenameUtils.normalize(path);
		// The +1 drops the separator after the prefix. For example, proj "/p" and "/p/conf/a.xml"
		// give "conf/a.xml".
		if (fn.startsWith(proj)) {
			fn = fn.substring(proj.length()+1);
		} else if (fn.startsWith(home)) {
			fn = BRADATO_HOME_PREFIX + fn.substring(home.length()+1);
		}
		fn = FilenameUtils.separatorsToUnix(fn);
		boolean isRooted = false;
		if ( IOUtils.getOSFamily().equals("windows")) {
			// Matches a drive-letter path such as "C:/x" once separators are forward slashes.
			if ( fn.matches("^[a-zA-Z]:/.*")) {
				fn = ROOT_PREFIX + '/' + fn;
				isRooted = true;
			}
		} else if ( fn.startsWith("/") ) {
			//rooted path -- just put it at the top
			fn = ROOT_PREFIX + fn;
			isRooted = true;
		}
		//rooted paths that match one of the original configuration files are converted back to that file's relative path
		// so the same file is not uploaded twice
		if ( isRooted && originalCfgfiles != null ) {
			URI match = null;
			for ( URI uri : originalCfgfiles ) {
				if ( fn.endsWith(uri.getPath()) ) {
					match = uri;
					break;
				}
			}
			//only convert it to relative if it's relative to a non classpath resource.... other items under classpath are sourced from other
			//JARs so keep the original
			if ( match != null ) {
				
				// Only scheme-less entries are rewritten and consumed. A match that has a scheme
				// leaves the rooted key unchanged.
				if ( (match.getScheme() == null || match.getScheme().isEmpty() ) ) {
					originalCfgfiles.remove(match);
					fn = match.getPath();
					if (fn.startsWith("/")) {
						fn = ROOT_PREFIX + fn;
					}
				}
			}
		}
		// Example: "ROOT/x/lib.jar!/conf/a.xml" becomes "conf/a.xml", so a file is keyed by its
		// path inside the jar.
		if(fn.contains("jar!")) {
			//Handle things coming in via classpath: protocol.  Strip out the jar name and do juse the relative path for the file name.
			// This is done to prevent two copies of the same file from being uploaded.
			fn = fn.split("jar\\!/")[1];
		}
		// For classpath URIs the whole result is replaced, and it is derived from the original
		// path argument rather than from the key built above.
		if(Handler.isClasspathUri(path)) {
			fn = Handler.getPath(path); // will handle removing the jar name from the URI.
		}
		return fn;
	}

	/**
	 * The getter and setter copy the array, so callers cannot change the stored list after setting
	 * it.
	 */
	@ConfigurationOption(shortOpt="f", required=false, description="The list of project files to be deployed to the configserver.")
	public String[] getProjectFiles() {
		if ( projectFiles == null ) return null;
		return Arrays.copyOf(projectFiles, projectFiles.length);
	}

	public void setProjectFiles(String... files) {
		if(files == null)
			this.projectFiles = null;
		else
			this.projectFiles = Arrays.copyOf(files, files.length);
	}

	public URI[] getProjectUris() {
		return projectUris;
	}

	public void setProjectUris(URI[] projectUris) {
		this.projectUris = projectUris;
	}

	@ConfigurationOption(shortOpt="d", required=false, description="The directory of the project.  Requires the directory to be the output of createProject.")
	public String getProjectDirectory() {
		return projectDirectory;
	}

	public void setProjectDirectory(String projectDirectory) {
		this.projectDirectory = projectDirectory;
	}

	@ConfigurationOption(shortOpt="a", required=false, description="By default the presence of a local bradato.properties file will cause the tool to fail as bradato.properties files are not managed by dynamic configuration.")
	public boolean isAllowLocalBradatoProperties() {
		return allowLocalBradatoProperties;
	}

	/**
	 * Setting the flag to true logs a warning on every call.
	 */
	public void setAllowLocalBradatoProperties(boolean allowLocalBradatoProperties) {
		this.allowLocalBradatoProperties = allowLocalBradatoProperties;
		if(allowLocalBradatoProperties) {
			log.warn(ConfigurationError.GENERAL_ERROR, "allowLocalBradatoProperties set to true however bradato.properties file will NOT be managed by dynamic configuration");
		}
	}

	/**
	 * ReplaceProject's validate and setDisableAutoRestart use this flag.
	 */
	public boolean isStartProjectAfterDeployment() {
		return startProjectAfterDeployment;
	}

	public void setStartProjectAfterDeployment(boolean startProjectAfterDeployment) {
		this.startProjectAfterDeployment = startProjectAfterDeployment;
	}

	/**
	 * Read in run after preLoad, when the project is found to exist already.
	 */
	@ConfigurationOption(longOpt="replace", required=false, description = "Indicates the project should be replaced (overwritten).")
	public boolean isReplaceProject() {
		return replaceProject;
	}

	public void setReplaceProject(boolean replaceProject) {
		this.replaceProject = replaceProject;
	}

}
