package com.bradato.sdk.esb;

import java.util.HashMap;

/**
 * Metadata of a message that is not part of its content: where it came from and flags that
 * components set for each other.
 */
public class MessageMetadata extends HashMap<String, Object> {

    private static final long serialVersionUID = 2216713012829592290L;

    public static final String REQUEST_IP = "requestIp";
    public static final String CGI_QUERY_STRING = "cgiQueryString";

    public Object getProperty(String name) {
        return get(name);
    }

    /**
     * @return the value, converted to the type of the default where stored as text, or the default
     *         when not set
     */
    public <T> T getProperty(String name, T defaultValue) {
        return PropertyValues.convert(get(name), defaultValue);
    }

    public String getRequestIp() {
        return (String) get(REQUEST_IP);
    }

    public void setRequestIp(String requestIp) {
        put(REQUEST_IP, requestIp);
    }

    public String getCgiQueryString() {
        return (String) get(CGI_QUERY_STRING);
    }

    public void setCgiQueryString(String cgiQueryString) {
        put(CGI_QUERY_STRING, cgiQueryString);
    }

    public MessageMetadata copy() {
        MessageMetadata copy = new MessageMetadata();
        copy.putAll(this);
        return copy;
    }
}
