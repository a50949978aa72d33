package com.bradato.sdk.esb;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A request received as HTTP parameters (CGI style); components that process CGI requests turn it
 * into the message it describes. Workflow lists are given as comma separated names.
 */
public class CgiRequest extends AbstractPlatformMessage {

    private static final long serialVersionUID = 2573398437051567779L;

    /** The parameter naming the workflows the request goes through. */
    public static final String WORKFLOWS_PARAMETER = "workflows";

    private String method;
    /**
     * Declared as HashMap but always holds a LinkedHashMap, so parameters keep the order they were
     * given in; toMessageString and getCgiWorkflows follow that order.
     */
    private HashMap<String, String[]> cgiParameters = new LinkedHashMap<String, String[]>();
    private HashMap<String, String> httpHeaders;
    private transient InputStream inputStream;

    public CgiRequest(UUID clientId) {
        super(clientId);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String[]> getCgiParameters() {
        // Returns the live map; changes made through it change the request.
        return cgiParameters;
    }

    public void setCgiParameters(Map<String, String[]> parameters) {
        // A new map each time, so later changes to the caller's map don't reach the request; the
        // value arrays themselves are shared.
        this.cgiParameters = new LinkedHashMap<String, String[]>();
        if (parameters != null) {
            this.cgiParameters.putAll(parameters);
        }
    }

    /**
     * Sets the parameters from a query string such as {@code a=1&b=x%20y}.
     */
    public void setCgiParameters(String queryString, String encoding) throws UnsupportedEncodingException {
        // Values are gathered first and the field is replaced only at the end, so a decoding
        // failure leaves the previous parameters in place.
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        if (queryString != null) {
            // Example: "a=1&a=2&&b" gives a=[1, 2] and b=[""]; the empty pair is skipped and a
            // pair without '=' gets an empty value.
            for (String pair : queryString.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // Names are decoded too, and URLDecoder turns '+' into a space.
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
                List<String> list = values.get(name);
                if (list == null) {
                    list = new ArrayList<String>();
                    values.put(name, list);
                }
                list.add(value);
            }
        }
        this.cgiParameters = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            this.cgiParameters.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
        }
    }

    /**
     * @return the first value of the parameter, or null
     */
    public String getCgiParameter(String name) {
        return getCgiParameter(name, null);
    }

    /**
     * @return the first value of the parameter, or the default when it is missing
     */
    public String getCgiParameter(String name, String defaultValue) {
        String[] values = cgiParameters.get(name);
        // Only the first value counts; a null first value also yields the default.
        return values == null || values.length == 0 || values[0] == null ? defaultValue : values[0];
    }

    /**
     * @return the workflows named by the {@value #WORKFLOWS_PARAMETER} parameter; empty when none
     */
    public WorkflowQueue getCgiWorkflowQueue() {
        return getCgiWorkflows(WORKFLOWS_PARAMETER);
    }

    /**
     * @return the workflows named, comma separated, by all values of the parameter; empty when none
     */
    public WorkflowQueue getCgiWorkflows(String parameter) {
        WorkflowQueue queue = new WorkflowQueue();
        // All values of the parameter are read in order: "a, b" and "c" give a, b, c. Blank names
        // are skipped; repeats are not filtered here.
        String[] values = cgiParameters.get(parameter);
        if (values != null) {
            for (String value : values) {
                if (value == null) {
                    continue;
                }
                for (String wf : value.split(",")) {
                    wf = wf.trim();
                    if (wf.length() > 0) {
                        queue.append(wf);
                    }
                }
            }
        }
        return queue;
    }

    public HashMap<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(HashMap<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    /**
     * @return the body of the HTTP request; not kept when the message is serialized
     */
    public InputStream getInputStream() {
        // Null after deserialization, since the field is transient.
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public String toMessageString() {
        StringBuilder sb = new StringBuilder(super.toMessageString()).append("?");
        for (Map.Entry<String, String[]> e : cgiParameters.entrySet()) {
            // Each parameter prints as name=[v1, v2]; with the values in order.
            sb.append(e.getKey()).append('=').append(java.util.Arrays.toString(e.getValue())).append(';');
        }
        return sb.toString();
    }
}
