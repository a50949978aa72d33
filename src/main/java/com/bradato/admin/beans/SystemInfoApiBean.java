/*
 * Answers system information queries by reading JVM management beans, the Bradato runtime, the
 * logger's error and warning counters, and the process environment and system properties. Each
 * getter computes its answer on every call and keeps no state.
 */
package com.bradato.admin.beans;

import com.bradato.admin.api.SystemInfoApi;
import com.bradato.app.Bradato;
import com.bradato.app.config.ComponentDescription;
import com.bradato.bus.PsbProperties;
import com.bradato.util.BradatoLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Calendar;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Exposes information about the state of the system, as well as the current AIE environment.
 */
@ComponentDescription(groups="SYSTEM", description="Exposes AIE System Information")
public class SystemInfoApiBean implements SystemInfoApi {

    public String getJvmName() {
        RuntimeMXBean runtimeMBean = ManagementFactory.getRuntimeMXBean();
        return runtimeMBean.getVmName();
    }

    public String getBradatoHome() {
        return Bradato.getHome();
    }
    
    public String getBradatoProject() {
        return Bradato.getProject();
    }

    @Override
    public long getCurrentTime() {
        // Epoch milliseconds taken through the default Calendar, which is the same instant as
        // System.currentTimeMillis.
        return Calendar.getInstance().getTime().getTime();
    }

    @Override
    public int getErrorCount() {
        return BradatoLogger.getErrorCount();
    }

    @Override
    public int getWarningCount() {
        return BradatoLogger.getWarningCount();
    }
    
    @Override
    public Map<String, String> getSystemEnv() {
        // The returned environment map cannot be modified.
        return System.getenv();
    }
    
    @Override
    public Map<String, String> getSystemProperties() {
        // A TreeMap keeps the result sorted by property name.
        Map<String, String> props = new TreeMap<>();
        Properties p = System.getProperties();
        String key;
        for(Entry<Object,Object> entry : p.entrySet()) {
            key = String.valueOf(entry.getKey());
            // be sure to filter *.encrypted__'s too...
            if(key.endsWith(".encrypted__")) {
                continue;
            }
            // Encrypted properties are exposed only in their escaped form; all other values are
            // read through PsbProperties rather than taken straight from the Properties entry.
            if(PsbProperties.isPropertyEncrypted(key)) {
                props.put(key, PsbProperties.getEscapedProperty(key));  
            }
            else {
                props.put(key, PsbProperties.getProperty(key));
            }
        }
        
        return props;
    }

    @Override
    public long getSystemStartTime() {
        return Bradato.getInstance().getSystemStartedTime();
    }
    
    @Override
    public boolean isShuttingDown() {
        // Both state queries are constant false for this implementation.
        return false;
    }
    
    @Override
    public boolean isStarting() {
        return false;
    }

    public int getThreadCount() {
        // Counts the live thread IDs the JVM reports at the moment of the call.
        return ManagementFactory.getThreadMXBean().getAllThreadIds().length;
    }
}
