/*
 * Changes log levels at runtime on the current node. A CGI request carrying both "logger" and
 * "level" becomes a private ChangeLogLevel message, and handleMessage passes it to this node's
 * LoggingApi and answers with a confirmation string.
 */
package com.bradato.platform.service;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.SingleInstancePerNode;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.LoggingApi;
import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

/**
 * Handles changing log levels at runtime.
 * To change a log level, send a CGI request with the "logger" and "level" parameters.
 */
@SingleInstancePerNode
@ComponentDescription(groups = "SYSTEM", description = "Manages underlying Log4j infrastructure")
public class Log4jService extends PlatformComponent implements PlatformService {
    
    /**
     * Looks up the LoggingApi registered for this node's name, so only this node's levels change;
     * a confirmation StringMessage is returned, and any other message type yields null.
     */
    protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
        if (msg instanceof ChangeLogLevel) {
            ChangeLogLevel cll = (ChangeLogLevel)msg;
            LoggingApi logger = ServiceFactory.getService(LoggingApi.class, Platform.instance.getNodeName());
            logger.changeLogLevel(cll.getLoggerName(), cll.getLevel());
            
            return new StringMessage(String.format("Log level for %s changed to %s", cll.getLoggerName(), cll.getLevel()));
        }
        
        return null;
    }
    
    @Override
    protected void startComponent() throws BradatoException {
        super.startComponent();
    }
    
    @Override
    protected PlatformMessage convertCgiRequest(CgiRequest cgi) throws BradatoException {
        // Both parameters default to null, and a request missing either one yields no message.
        String loggerName = cgi.getCgiParameter("logger", null);
        String level = cgi.getCgiParameter("level", null);
        
        if (loggerName != null && level != null) {
            return new ChangeLogLevel(loggerName, level);
        }
        
        return null;
    }
    
    /**
     * Immutable carrier for the logger name and level, built only by convertCgiRequest.
     */
    private static class ChangeLogLevel extends AbstractPlatformMessage {
        
        private final String loggerName;
        private final String level;
        
        public ChangeLogLevel(String loggerName, String level) {
            this.loggerName = loggerName;
            this.level = level;
        }
        
        public String getLoggerName() {
            return loggerName;
        }
        
        public String getLevel() {
            return level;
        }
    }
}
