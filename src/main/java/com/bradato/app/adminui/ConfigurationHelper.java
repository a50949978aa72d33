package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.sdk.BradatoException;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by admin console servlets.
 */
public class ConfigurationHelper {


    public static final String OS_INFO_KEY = "osinfo";
    public static final String MEM_INFO_KEY = "meminfo";
    public static final String RUNTIME_INFO_KEY = "runtimeinfo";

    /**
     * Retrieves certain system info from the local JVM and returns the info in the returned map.
     * @return the system information.
     */
    public static Map<String, Object> getSystemInformation() {
        Map<String, Object> sysinfo = new HashMap<String, Object>();
        sysinfo.put(OS_INFO_KEY, ManagementFactory.getOperatingSystemMXBean());
        sysinfo.put(MEM_INFO_KEY, ManagementFactory.getMemoryMXBean());
        sysinfo.put(RUNTIME_INFO_KEY, ManagementFactory.getRuntimeMXBean());
        return sysinfo;
    }

    /**
     * Returns the workflows that exist on the current node and that run in a specified {@link Workflow.WorkflowUse}.
     * @param wfUse the WorkflowUse type.
     * @return the workflows that exist on this node and of the specified kind.
     * @throws BradatoException
     */
    public static Collection<Workflow> getWorkflows(ConfigurationApi api, Workflow.WorkflowUse wfUse) throws BradatoException {
        Collection<Workflow> result = new ArrayList<Workflow>();
        Node node = api.getCurrentNode();
        for (String wfName : api.getRuntimeWorkflowNames() ) {
            // get the runtime config
            Workflow wf = api.getRuntimeWorkflow(wfName);
            // The admin workflow is always left out here; AdminServlet loads it by name instead.
            if (wf.getName().equals("admin")) {
                continue; // don't show the admin workflow in the admin console
            }
            if (wf.getWorkflowUse() == wfUse && api.isWorkflowOnNode(node, wfName)) {
                result.add(wf);
            }
        }
        return result;
    }
}
