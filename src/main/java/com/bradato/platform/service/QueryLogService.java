package com.bradato.platform.service;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.SingleInstancePerNode;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.QueryLogger;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Service which initializes and writes to the Bradato query log for auditing and debugging.
 */
@SingleInstancePerNode
@ComponentDescription (
    description = "Logs queries",
    groups = "SYSTEM"
)
public class QueryLogService extends PlatformComponent implements PlatformService, QueryLogger {
    /**
     * Name of the log to route successful query messages to.
     */
    public static final String QUERY_LOG_NAME = "Bradato.QueryResponseLog";
    // Queries that completed with an exception are routed here instead of to QUERY_LOG_NAME.
    public static final String QUERY_ERROR_LOG_NAME = "Bradato.QueryErrorLog";

    private static final BradatoLogger QUERY_LOG = BradatoLogger.getLogger(QUERY_LOG_NAME);
    private static final BradatoLogger QUERY_ERROR_LOG = BradatoLogger.getLogger(QUERY_ERROR_LOG_NAME);
    
    private static final String PARAMETER_PREFIX = "parameter.";
    
    // Enum constant names are the configuration names accepted by setFields, matched
    // case-insensitively.
    private enum FIELD { WORKFLOW, CLIENTID, DATE, REQUEST, ERROR_CODE, ROWS, WORKFLOW_TIME, SEARCH_TIME, FACET_TIME, HIGHLIGHT_TIME, RESULT_TIME, IP, QUERY };

    // Holds FIELD constants for built-in values and plain Strings for request parameter names. The
    // order of this array is the column order of each log line.
    private Object[] fields = new Object[]{ FIELD.WORKFLOW, FIELD.CLIENTID, FIELD.IP, FIELD.DATE, FIELD.REQUEST, FIELD.ERROR_CODE, FIELD.ROWS, FIELD.WORKFLOW_TIME, FIELD.SEARCH_TIME, FIELD.FACET_TIME, FIELD.HIGHLIGHT_TIME, FIELD.RESULT_TIME };
    private String delimiter = " ";
    private String encloser = null;
    private String replacement = null;
    private String ifNull = "-";
    private boolean compact = true;
    private FastDateFormat queryLogDateFormat = FastDateFormat.getInstance("dd/MMM/yyyy:HH:mm:ss Z");

    static {
        // The output line is exactly the formatted fields, with no component name prepended.
        QUERY_LOG.setAppendComponentName(false);
        QUERY_ERROR_LOG.setAppendComponentName(false);
    }
    
    /**
     * Sets the name of the fields that should be included in the log message and the order they should be included.
     * In addition to the normal set of fields, you may enable http query parameter logging by adding strings
     * prefixed with the text "parameter." followed by the name of the http request parameter you wish to log.
     * For example, if you wish to also log the ClientId parameter, you would add the value "parameter.clientid".
     * 
     * @param fieldList the field names and prefixed parameter names to log
     */
    public void setFields(List<String> fieldList) throws BradatoException {
        // An empty list is accepted and produces lines with no fields at all. The old
        // configuration is kept if any name is invalid, because fields is only replaced after
        // every entry has parsed.
        Object[] newFields = new Object[fieldList.size()];
        int i = 0;
        for(String s : fieldList) {
            if(s.startsWith(PARAMETER_PREFIX)) {
                // The prefix is stripped and the remainder is used verbatim as the parameter name;
                // for example "parameter.clientid" logs the property "clientid".
                newFields[i++] = s.substring(PARAMETER_PREFIX.length());
            } else {
                try {
                    newFields[i++] = FIELD.valueOf(s.toUpperCase());
                } catch(Exception e) {
                    throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, 
                            "Invalid property value %s, expected allowed attribute or parameter name prefixed with '%s' or ", s, PARAMETER_PREFIX);
                } 
            }
        }
        fields = newFields;
    }
    
    /**
     * @return a list of strings naming the fields logged as well as the prefixed query parameters logged
     */
    public List<String> getFields() {
        List<String> tmp = new ArrayList<String>();
        for(Object o : fields) {
            if(o instanceof FIELD) {
                tmp.add(o.toString());
            } else {
                // Parameter names are re-prefixed, so this output can be passed straight back to
                // setFields.
                tmp.add(PARAMETER_PREFIX + o);
            }
        }
        return tmp;
    }
    
    /**
     * Controls the date format printed in the DATE field.  Defaults to "dd/MMM/yyyy:HH:mm:ss Z".
     * The syntax of this field must conform to the JDK SimpleDateFormat patterns.
     * 
     * @param df Pattern for logging dates.
     */
    public void setDateFormat(final String df) {
        // An invalid pattern fails here at configuration time rather than when a line is written.
        queryLogDateFormat = FastDateFormat.getInstance(df);
    }
    
    /**
     * @return Pattern used for formatting dates in the log.
     */
    public String getDateFormat() {
        return queryLogDateFormat.getPattern();
    }
    
    /**
     * This is only used if the query object is requested for logging.
     * 
     * @return whether the query is written to the log in compact form.
     */    
    public boolean isCompact() {
        return this.compact;
    }
    
    /**
     * This is only used if the query object is requested for logging.  Sets 
     * whether the query should be written to the log in compact form (true) or
     * human readable form (false).
     * 
     * @param compact
     *            True indicates that the query should be logged as a compact
     *            string.
     */    
    public void setCompact(boolean compact) {
        this.compact = compact;
    }
    
    /**
     * Sets the delimiter between fields.
     */
    public void setDelimiter(String d) {
        this.delimiter = d;
    }
    
    /**
     * 
     * @return the delimiter between fields.
     */
    public String getDelimiter(){
        return delimiter;
    }
    
    /**
     * Sets the character or string used to enclose each field with (e.g. ") or (').
     * When no encloser is set, the Date field is wrapped in square brackets and the Request
     * field in double quotes. Defaults to null (not enclosed).
     */
    public void setEncloser(String e) {
        this.encloser = e;
    }
    
    /**
     * 
     * @return the character or string used to enclose strings with.
     */
    public String getEncloser() {
        return this.encloser;
    }
    
    /**
     * Sets the string that will replace the occurrence of the encloser (or, if no encloser is set, the
     * delimiter) in the log data so that the string can be made machine parseable.  By default, no
     * replacement string is set, the delimiter and encloser are not modified and the resulting file is
     * not machine parseable when data contains these strings.  
     */
    public void setReplacement(String r) {
        this.replacement = r;
    }
    
    /**
     * 
     * @see #setReplacement(String)
     * @return The replacement value.
     */
    public String getReplacement() {
        return this.replacement;
    }
    
    /**
     * Sets the string to use for fields that are null.  This value is defaulted to "-".
     * @param n Replacement string for null values.
     */
    public void setIfNull(String n) {
        this.ifNull = n;
    }
    
    /**
     * 
     * @see #setIfNull(String)
     * @return the string used for fields that are null or empty.
     */
    public String getIfNull() {
        return this.ifNull;
    }
    
    /**
     * Writes out messages to the log.
     * 
     * @param msg The successful query request or query response.
     * @param exception the exception, if any.
     */
    private void logMessage(PlatformMessage msg, BradatoException exception) {
        // Only QueryRequest and QueryResponse messages are logged. For a bare request, every
        // response-only field falls back to ifNull.
        if(msg == null) return;
        
        QueryRequest request = null;
        QueryResponse response = null;
        
        if(msg instanceof QueryRequest) {
            request = (QueryRequest)msg;
        } else if(msg instanceof QueryResponse) {
            response = (QueryResponse)msg;
            request = response.getQueryRequest();
        } else {
            return; // Not a request or response
        }
        
        StringBuilder sb = new StringBuilder();
        
        for(int i = 0; i < fields.length; i++) {
            Object field = fields[i];
            // Setting the delimiter to null concatenates the fields with no separator.
            if(i > 0 && delimiter != null) {
                sb.append(delimiter);
            }
         
            String entry = null;
            if(field instanceof FIELD) {
                FIELD f = (FIELD)field;
                switch(f) {
                    case WORKFLOW:
                        if(response != null) {
                            Object queue = response.getProperty("queryReceiver.originalWorkflows");
                            if(queue != null && queue instanceof String[]) {
                                // Only the first workflow of the original queue is logged.
                                entry = ((String[])queue)[0];
                            }
                        }
                        break;
                    case CLIENTID:
                        if(response != null) {
                            entry = (response.getClientId() == null?null:response.getClientId().toString());
                        }
                        if(entry == null) {
                            entry = (request.getClientId() == null?null:request.getClientId().toString());
                        }
                        break;
                    case IP:
                        if(response != null) {
                            entry = response.getMetadata().getRequestIp();
                        }
                        if(entry == null) {
                            entry = request.getMetadata().getRequestIp();
                        }
                        break;
                    case DATE:
                        try {
                            // A formatting failure is swallowed and the field falls back to ifNull
                            // instead of losing the whole line.
                            entry = queryLogDateFormat.format(new Date());
                        } catch (Exception e) {}
                        
                        // The brackets and quotes are only the defaults when no encloser is set.
                        // Since they are added before the null check, an empty DATE or REQUEST
                        // value still prints as "[-]" or "\"-\"" rather than a bare ifNull.
                        if(encloser == null) {
                            entry = "["+ ((entry == null)?ifNull:entry) +"]";                            
                        }
                        break;
                    case REQUEST:
                        entry = request.getMetadata().getCgiQueryString();
                        if(entry == null) {
                            // Falls back to rebuilding the CGI string when the original query
                            // string was not recorded.
                            entry = request.toCgiString();
                        }
                        if(encloser == null) {
                            entry = "\""+ ((entry == null)?ifNull:entry) +"\"";                            
                        }
                        break;
                    case ERROR_CODE:
                        entry = (exception == null)?"OK":exception.getErrorCode().toString();
                        break;
                    case ROWS:
                        entry = response == null?null:Long.toString(response.getTotalRows()); 
                        break;
                    case WORKFLOW_TIME:
                        entry = response == null?null:Long.toString(response.getWorkflowTime()); 
                        break;
                    case HIGHLIGHT_TIME:
                        entry = response == null?null:Long.toString(response.getHighlightTime()); 
                        break;
                    case SEARCH_TIME:
                        entry = response == null?null:Long.toString(response.getSearchTime()); 
                        break;
                    case FACET_TIME:
                        entry = response == null?null:Long.toString(response.getFacetTime()); 
                        break;
                    case RESULT_TIME:
                        entry = response == null?null:Long.toString(response.getResultTime()); 
                        break;
                    case QUERY:
                        entry = (request.getQuery() == null)?null:request.getQuery().toString(compact);
                        break;
                }
            } else if(field instanceof String) {
                // This is an HTTP parameter
                if(response != null) {
                    // A value from the response takes precedence over the same-named property on
                    // the request.
                    entry = response.getProperty((String)field, null);
                } 
                if(entry == null) {
                    entry = request.getProperty((String)field, null);
                }
            }
            
            // If fields are null or blank, set to ifNull
            if(entry == null || entry.equals("")) {
                entry = ifNull;
            }
            
            // Only the character that would actually break parsing is escaped: the encloser if one
            // is set, otherwise the delimiter. For example, with delimiter " " and replacement
            // "+", "a b" becomes "a+b". The brackets and quotes added for DATE and REQUEST are not
            // themselves affected.
            if(replacement != null) {
                if(encloser != null) {
                    entry = entry.replace(encloser, replacement);
                } else if(delimiter != null) { //No encloser, check the delimiter
                    entry = entry.replace(delimiter, replacement);
                }
            }
            
            if(encloser != null) {
                sb.append(encloser);
                sb.append(entry);
                sb.append(encloser);
            } else {
                sb.append(entry);
            }
        }
                
        if (exception == null) {
            QUERY_LOG.info(sb.toString());
        } else {
            QUERY_ERROR_LOG.info(sb.toString());
        }
    }
    
    @Override
    protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
        // This component does not act as a pipeline stage; queries reach it only through log().
        return null;
    }

    @Override
    public void log(QueryResponse resp, BradatoException exception) {
        logMessage(resp, exception);
    }
}
