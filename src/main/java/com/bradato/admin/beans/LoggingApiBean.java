/*
 * Exposes runtime log4j control: it lists the files written by file appenders on the root logger,
 * changes a named logger's level, returns recent captured messages and lists existing loggers
 * under the package prefix. When the watch flag is true, it loads the log4j XML config and
 * re-reads it on a timer. This happens after Spring sets properties, or whenever the setter is
 * called once the application has started.
 */
package com.bradato.admin.beans;

import com.bradato.app.Bradato;
import com.bradato.bus.Resources;
import com.bradato.platform.util.RecentMessagesAppender;
import com.bradato.sdk.client.LoggingApi;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.beans.factory.InitializingBean;

public class LoggingApiBean implements LoggingApi, InitializingBean {

	private static final BradatoLogger log = BradatoLogger.getLogger(LoggingApiBean.class);
	private static final String log4jConfigFile = "log4j.xml";
	private static final String log4jConfigProperty = "log4j.configuration";

	// Spring injected properties
	private boolean configureAndWatch = false;
	/**
	 * Watch period of 60000 ms, which is logged as 60 seconds.
	 */
	private final long configWatchIntervalMs = 60000;

	public List<String> getLogFiles() {
		List<String> files = new ArrayList<String>();
		Logger l = Logger.getRootLogger();
		checkAppenders(files, l);
		return files;
	}

	@SuppressWarnings("unchecked")
	private void checkAppenders(List<String> files, AppenderAttachable appenders) {
		Enumeration<Appender> e = appenders.getAllAppenders();
		while(e.hasMoreElements()){
			Appender appender = e.nextElement();
			if(appender instanceof FileAppender){
				files.add(((FileAppender)appender).getFile());
			}else if(appender instanceof AsyncAppender){
				checkAppenders(files, (AsyncAppender)appender);
			}
		}
	}


	private void configureAndWatch() {
		if(configureAndWatch){
			// The file name comes from the log4j.configuration system property, defaulting to
			// log4j.xml, and Resources resolves it to an absolute path.
			String cfg = Resources.getConfigResource(System.getProperty(log4jConfigProperty, log4jConfigFile)).getAbsolutePath();
			
			log.info("Wathing log4j config file at %s every %d seconds", 
					cfg,
					(configWatchIntervalMs / 1000));
			DOMConfigurator.configureAndWatch(cfg, configWatchIntervalMs);
		}
	}

	public boolean isConfigureAndWatch() {
		return configureAndWatch;
	}

	public void setConfigureAndWatch(boolean b) {
		this.configureAndWatch = b;
		// Before startup this only records the flag, and afterPropertiesSet applies it later.
		if(Bradato.isStarted()){
			configureAndWatch();
		}
	}

	@Override
	public void changeLogLevel(String logName, String logLevel) {
		Logger logger = Logger.getLogger(logName);
		// Level.toLevel falls back to DEBUG for an unrecognised level name.
		logger.setLevel(Level.toLevel(logLevel));
	}
	
	@Override
	public List<String> getRecentLogMessages() {
		// Returned as a new list, so changes made by the caller do not reach the appender's
		// collection.
		return new ArrayList<String>(RecentMessagesAppender.getRecentMessages());
	}


	@Override
	public List<String> getLoggedBradatoClasses() {
		List<String> l = new ArrayList<String>();
		
		@SuppressWarnings("unchecked")
		Enumeration<Logger> loggerEnum = Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();
		
		while(loggerEnum.hasMoreElements()){
			Logger logger = loggerEnum.nextElement();
			// Only loggers already created under com.bradato are listed, sorted by name.
			if(logger.getName().startsWith("com.bradato")){
				l.add(logger.getName());
			}
		}
		Collections.sort(l);
		return l;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		configureAndWatch();
	}
	
}
