/*
 * Keeps one process-wide AgentServer, created lazily by getEmbeddedAgentServer and torn down by
 * destroy, and uses it to launch a separate JVM set up with RMI service names and a port.
 * startRmiProcess builds the java command from heap sizes, forwarded system properties, an
 * optional debug port and a filtered classpath. It then shuts down any container still answering
 * on the same admin name and port, starts the process and polls once a second until it is
 * initialized or dead. The classpath puts lib-override entries first, then entries matching the
 * filter resource, then jars from addon directories, checked against the static version filters.
 */
package com.bradato.agent;

import com.bradato.agent.model.ProcessBuilderInfo;
import com.bradato.agent.model.ProcessHandle;
import com.bradato.agent.model.ProcessStatus;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.classloader.AddOnUtil;
import com.bradato.connector.remotedriver.client.ClientContainerAdmin;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class EmbeddedAgentServer {
    private static final BradatoLogger log = BradatoLogger.getLogger(EmbeddedAgentServer.class);
    
    /**
     * Created and set up in the constructor; destroyInternal shuts it down.
     */
    private AgentServer server;
    /**
     * Handle of the most recently started process; null before the first start and overwritten by
     * each later one.
     */
    private ProcessHandle handle;
    /**
     * Shared across instances and not cleared by destroy; addtVersionFilters only appends to it.
     */
    private static List<VersionFilter> versionFilters = null;
    
    private static EmbeddedAgentServer embeddedAgentServer;
    
    /**
     * Synchronized on the class so concurrent first calls create one instance; if construction
     * throws, the field stays null and the next call tries again.
     */
    public synchronized static EmbeddedAgentServer getEmbeddedAgentServer() throws BradatoException {
        if(embeddedAgentServer == null) {
            embeddedAgentServer = new EmbeddedAgentServer();
        }
        return embeddedAgentServer;
    }
    
    /**
     * Reads the keys nameIdentifier and version from each map; a missing key leaves that field
     * null.
     */
    public synchronized static void addtVersionFilters(List<Map<String, String>> filters) {
        if(versionFilters == null) {
            versionFilters = new ArrayList<>();
        }
        for(Map<String, String> filter : filters) {
            versionFilters.add(new VersionFilter(filter.get("nameIdentifier"), filter.get("version")));
        }
    }
    
    public synchronized static void destroy() throws Exception {
        if(embeddedAgentServer != null) {
            embeddedAgentServer.destroyInternal();
        }
        // Reached only if destroyInternal did not throw; the next getEmbeddedAgentServer call then
        // builds a fresh server.
        embeddedAgentServer = null;
    }

    private EmbeddedAgentServer() throws BradatoException {
        try {
            server = new AgentServer();
            server.setDataDirectory(Resources.getDataDirectory().getAbsolutePath());
            server.setProcInfoDir("federation");
            
            List<String> env = new ArrayList<>();
            env.add("TMP");//Windows
            env.add("SystemDrive");//windows
            env.add("PUBLIC");//windows
            server.setInheritedEnv(env);
            
            // Called after every setter so it sees the configured values; any exception from
            // construction or setup becomes EXTERNAL_PROCESS_STARTUP_FAILURE.
            server.afterPropertiesSet();
        } catch (Exception e) {
            throw new BradatoException(PlatformError.EXTERNAL_PROCESS_STARTUP_FAILURE, e, "");
        }
    }

    private void destroyInternal() throws Exception {
        if(server != null) {
            server.destroy();
        }
    }
    
    
    public ProcessHandle getHandle() {
        return handle;
    }
    
    public AgentServer getServer() {
        return server;
    }
    

    public void startRmiProcess(RmiContainerInfoBean rmiContainerInfoBean) throws BradatoException {
        // Unpacks the bean into the positional overload, whose parameter order must match.
        this.startRmiProcess(rmiContainerInfoBean.getJvmXms(), rmiContainerInfoBean.getJvmXmx(), rmiContainerInfoBean.getMainClass(), rmiContainerInfoBean.getAddonModules(), 
            rmiContainerInfoBean.getClasspathFilterFile(), rmiContainerInfoBean.getRmiServiceName(), rmiContainerInfoBean.getRmiAdminServiceName(), 
            rmiContainerInfoBean.getRmiPort(), rmiContainerInfoBean.getSystemPropsToPropagate());
    }
    
    
    private void startRmiProcess(int jvmXms, int jvmXmx, String mainClass, List<String> addonModule, String classpathFilterFile, String rmiServiceName, String rmiAdminServiceName, int rmiPort, List<String> systemProps) throws BradatoException {
        try {
            ProcessBuilderInfo info = new ProcessBuilderInfo();
            
            Map<String, String> env = new HashMap<>();
            
            // Uses the java binary under this JVM's java.home, so the child runs on the same Java
            // installation.
            info.setCommand(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java");
            ArrayList<String> args = new ArrayList<>();
            // A heap size of 0 leaves the flag out so the JVM picks its default; jvmXms 256 and
            // jvmXmx 1024 give -Xms256m and -Xmx1024m.
            if(jvmXms != 0) {
                args.add("-Xms"+jvmXms+"m");
            }
            if(jvmXmx != 0) {
                 args.add("-Xmx"+jvmXmx+"m");
            }
           
            args.add("-Dcom.bradato.connector.remotedriver.port=" + rmiPort);
            args.add("-Dcom.bradato.connector.remotedriver.service=" + rmiServiceName);
            args.add("-Dcom.bradato.connector.remotedriver.adminservice=" + rmiAdminServiceName);
            // True when the logger has debug enabled, or when log is null.
            args.add("-Dcom.bradato.connector.remotedriver.debug=" + (log == null || log.isDebugEnabled()));
            
            // The value comes from the system property named by NATIVE_LIBRARY_PATH_PROP, not from
            // this JVM's java.library.path.
            String nativePath = System.getProperty(RmiContainerInfoBean.NATIVE_LIBRARY_PATH_PROP);
            if(nativePath != null) {
                log.info("Setting java.library.path for %s to %s", mainClass, nativePath);
                args.add("-Djava.library.path=" + nativePath);
            }
            // Only properties set in this JVM are forwarded; unset names are skipped rather than
            // passed as empty values.
            if(systemProps != null) {
                for(String prop : systemProps) {
                    String value = System.getProperty(prop);
                    if(value != null) {
                        args.add("-D" + prop + "=" + value);
                    }
                }
            }
            
            // Pass the Bradato system property that enables debugging of the subprocess.
            String debugPort = PsbProperties.getProperty("com.bradato.dbserver.jvm.debugport", "");
            // With a port of 8000, this adds -Xdebug and a JDWP socket agent on 8000 that does not
            // suspend startup.
            if (!StringUtils.isBlank(debugPort)) {
                args.add("-Xdebug");
                args.add(String.format("-Xrunjdwp:transport=dt_socket,address=%s,server=y,suspend=n", debugPort));
            }
            
            String classpath = prepareClasspath(System.getProperty("java.class.path"), classpathFilterFile, addonModule);
            // On Windows the classpath goes in the CLASSPATH environment variable, and the
            // environment map is attached only in that branch; elsewhere it is passed as -cp.
            if(IOUtils.getOSFamily().equals("windows")) {
                env.put("CLASSPATH", classpath);
                info.setEnvironmentVariables(env);
            } else {
                args.add("-cp");
                args.add(classpath);
            }
            
            // Added last because the main class must follow all JVM options.
            args.add(mainClass);
            
            info.setArguments(args);
            
            // Clears any container still answering on the same admin service name and port before
            // the new process starts.
            shutdownOrphanContainer(rmiAdminServiceName, rmiPort);
            handle = server.startProcess(info, new ClientContainerAdmin(rmiAdminServiceName, rmiPort));
            
            //Wait for the subprocess to initialize
            ProcessStatus status = null;
            // Sleeps one second after each check and has no time limit; ending because the process
            // died returns normally without throwing.
            do {
                status = server.processStatus(handle);
                Thread.sleep(1000L);
            } while(!status.isInitialized() && !status.isDead());
        } catch (Exception e) {
            // Any failure, including an interrupted sleep or a classpath error, is wrapped as
            // EXTERNAL_PROCESS_STARTUP_FAILURE.
            throw new BradatoException(PlatformError.EXTERNAL_PROCESS_STARTUP_FAILURE, e, "");
        }
    }
    
    /**
     * Static so it can run without an instance; every exception is swallowed, so it never throws.
     */
    public static void shutdownOrphanContainer(String rmiAdminServiceName, int rmiPort) {
        try {
            ClientContainerAdmin clientContainerAdmin = new ClientContainerAdmin(rmiAdminServiceName, rmiPort);
            clientContainerAdmin.shutdown(true);
        } catch(Exception ex) {
            //Don't care if we just shutdown container or container does not exist
        }
    }
    
    /**
     * Splits the current classpath on the platform separator. Entries containing lib-override are
     * collected in order for the front and bypass both the filter file and the version filters.
     * Other entries are kept only if isIcluded accepts them and are dropped otherwise. For
     * a:lib-override/x.jar:b with only b matching, the result is lib-override/x.jar:b, and addon
     * jars are then appended after it.
     */
    private String prepareClasspath(String cp, String classpathFilterFile, List<String> addonModules) throws BradatoException {
      
        StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
        StringBuilder pathString = new StringBuilder();
        StringBuilder overridePath = new StringBuilder();
        
        List<List<String>> matchList = getClasspathElements(classpathFilterFile);
        while (st.hasMoreTokens()) {
            String element = st.nextToken();
            if(element.indexOf("lib-override") != -1) {
                //Push all elements with "lib-override" to overridePath
                //We will add this to the head of the path later since we want these jars first in the classpath.
                if(overridePath.length() > 0) overridePath.append(File.pathSeparator);
                overridePath.append(element);
            } else if(isIcluded(element, matchList)) {
                if(pathString.length() > 0) pathString.append(File.pathSeparator);
                pathString.append(element);
            }
            
        }
        
        StringBuilder finalPath = new StringBuilder();
        if(overridePath.length() > 0) {
            finalPath.append(overridePath).append(File.pathSeparator).append(pathString);
        } else {
            finalPath = pathString;
        }
        
        // addonModules is iterated directly, so it must not be null.
        for(String dir : addonModules) {
            findAddonsDirAndAddJars(dir, finalPath);
        }
        
        return finalPath.toString();
    }

    /**
     * A filter line matches when the candidate contains each of its terms. Lines are tried in
     * order, so lib,core matches /opt/lib/core-1.jar but not /opt/lib/util.jar. An empty line has
     * no terms and so matches any entry.
     */
    private boolean isIcluded(String candidate, List<List<String>> matchList) {
        for(List<String> matchElement : matchList) {
            boolean match = true;
            for(String term : matchElement) {
                if(candidate.indexOf(term) == -1) {
                    match = false;
                    break;
                }
            }
            if(match) {
                // The first matching line decides; later lines are not tried even if the version
                // filter rejects the entry.
                return filterJarByVersion(new File(candidate));
            }
        }
        return false;
    }

    private void addJarsFromDir(File addOnDir, StringBuilder sb) {
        // Recurses into subdirectories; the version filter also applies to directory names, so a
        // rejected directory's whole subtree is skipped. Each jar is appended with a leading
        // separator.
        for(File f : addOnDir.listFiles()) {
            if(filterJarByVersion(f)) {
              if(f.isDirectory()) {
                  addJarsFromDir(f, sb);
              } else {
                  sb.append(File.pathSeparator).append(f.getAbsolutePath());
              }
            }
        }
    }

    private void findAddonsDirAndAddJars(String dir, StringBuilder sb) throws BradatoException {
        // Null means the addon name could not be resolved; a path that exists but is not a
        // directory is reported separately.
        File addOnDir = AddOnUtil.findAddOnDir(dir);
        if(addOnDir == null) {
            throw new BradatoException(PlatformError.CONFIGURATION_ERROR, "Could not find %s addon directory", dir);
        }
        if(!addOnDir.exists() || !addOnDir.isDirectory()) {
            throw new BradatoException(PlatformError.CONFIGURATION_ERROR, "Invalid addon directory %s", addOnDir.getAbsolutePath());
        }
        addJarsFromDir(addOnDir, sb);
    }


    private List<List<String>> getClasspathElements(String classpathFilterFile) {
        List<List<String>> list = new ArrayList<>();
        // The filter is read as a UTF-8 classpath resource through this class's loader, not from
        // the file system.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream(classpathFilterFile), "UTF-8"));) {
            String line = null;
            while((line = reader.readLine()) != null) {
               // The # test runs before trimming, so an indented # line is read as terms; a blank
               // line yields an empty term list.
               if(line.startsWith("#")) continue;
               list.add(getAndElements(line.trim()));
            }
        } catch (IOException e) {
            // Read errors become unchecked, and startRmiProcess's catch still wraps them as a
            // startup failure.
            throw new RuntimeException("Error reading system classes", e);
        }
        return list;
    }

    private List<String> getAndElements(String line) {
        // Splits on commas only; spaces around the commas stay part of each term.
        StringTokenizer st = new StringTokenizer(line, ",");
        List<String> andElements = new ArrayList<>();
        while (st.hasMoreTokens()) {
            andElements.add(st.nextToken());
        }
        return andElements;
    
  }

    /**
     * Matches by substring of the file name. For each filter whose nameIdentifier occurs in the
     * name, the version must occur too, or the file is rejected. With filter (foo, 2.1),
     * foo-2.1.jar passes, foo-1.0.jar is rejected and bar-1.0.jar passes. With no filters
     * everything passes.
     */
    private boolean filterJarByVersion(File jarFile) {
       String jarName = jarFile.getName();
       if(versionFilters != null) {
           for(VersionFilter filter : versionFilters) {
               if(jarName.indexOf(filter.getNameIdentifier()) != -1) {
                   if(jarName.indexOf(filter.getVersion()) == -1) {
                       return false;
                   }
               }
           }
       }
       return true;
    }
    
    /**
     * Fields are set only by the constructor.
     */
    private static class VersionFilter {
        private String nameIdentifier;
        private String version;
        
        public VersionFilter(String nameIdentifier, String version) {
            this.nameIdentifier = nameIdentifier;
            this.version = version;
        }

        public String getNameIdentifier() {
            return nameIdentifier;
        }

        public String getVersion() {
            return version;
        }
    }
    
    
}
