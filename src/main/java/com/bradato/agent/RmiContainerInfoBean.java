/*
 * Carries the settings startRmiProcess uses to launch the child JVM: the main class, addon module
 * names, the classpath filter resource, the RMI service and admin service names and port, heap
 * sizes, and the names of system properties to copy into the child.
 */
package com.bradato.agent;

import java.util.List;

public class RmiContainerInfoBean {
    
    /**
     * Names a system property of the launching JVM; when set, its value becomes the child's
     * java.library.path.
     */
    public static final String NATIVE_LIBRARY_PATH_PROP = "_aie_federation_native_lib_path";
    
    private String mainClass;
    /**
     * Each name is resolved to an addon directory whose jars are appended to the classpath; the
     * list must be non-null when launching.
     */
    private List<String> addonModules;
    /**
     * Resource path of the filter file, one comma-separated AND rule per line.
     */
    private String classpathFilterFile;
    private String rmiServiceName;
    private String rmiAdminServiceName;
    private int rmiPort;
    /**
     * Heap sizes in megabytes; the default 0 means no -Xms or -Xmx flag is passed.
     */
    private int jvmXms = 0;
    private int jvmXmx = 0;
    /**
     * Property names, not values; values are read from the launching JVM at start time, and unset
     * ones are skipped.
     */
    private List<String> systemPropsToPropagate;
    
    public List<String> getSystemPropsToPropagate() {
        return systemPropsToPropagate;
    }
    public void setSystemPropsToPropagate(List<String> systemPropsToPropagate) {
        this.systemPropsToPropagate = systemPropsToPropagate;
    }
    public String getMainClass() {
        return mainClass;
    }
    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }
    public List<String> getAddonModules() {
        return addonModules;
    }
    public void setAddonModules(List<String> addonModules) {
        this.addonModules = addonModules;
    }
    public String getClasspathFilterFile() {
        return classpathFilterFile;
    }
    public void setClasspathFilterFile(String classpathFilterFile) {
        this.classpathFilterFile = classpathFilterFile;
    }
    public String getRmiServiceName() {
        return rmiServiceName;
    }
    public void setRmiServiceName(String rmiServiceName) {
        this.rmiServiceName = rmiServiceName;
    }
    public String getRmiAdminServiceName() {
        return rmiAdminServiceName;
    }
    public void setRmiAdminServiceName(String rmiAdminServiceName) {
        this.rmiAdminServiceName = rmiAdminServiceName;
    }
    public int getRmiPort() {
        return rmiPort;
    }
    public void setRmiPort(int rmiPort) {
        this.rmiPort = rmiPort;
    }
    public int getJvmXms() {
        return jvmXms;
    }
    public void setJvmXms(int jvmXms) {
        this.jvmXms = jvmXms;
    }
    public int getJvmXmx() {
        return jvmXmx;
    }
    public void setJvmXmx(int jvmXmx) {
        this.jvmXmx = jvmXmx;
    }
    
}
