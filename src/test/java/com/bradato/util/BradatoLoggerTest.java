/*
 * Checks the logger wrapper by attaching an in-memory appender to a plain log4j logger and reading
 * back the rendered events: a component-name prefix, an error-code prefix, printf-style formatting
 * only when arguments are given, and process-wide counts of errors and warnings. The component
 * name comes from a thread-local handle that a test sets and tearDown clears, and the appender is
 * detached again afterwards so later tests collect nothing. The counters are static and shared, so
 * each test compares them against the values read at its own start.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.bradato.platform.util.LoggingSystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.error.PlatformError;

public class BradatoLoggerTest {

    /**
     * Filled in logging order, so index 0 is the first event a test produced.
     */
    private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            events.add(event);
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            // No layout is needed because the tests read getRenderedMessage directly.
            return false;
        }
    };
    private Logger logger;

    @Before
    public void setUp() {
        logger = Logger.getLogger(BradatoLoggerTest.class);
        logger.addAppender(appender);
        // DEBUG lets debug and higher through but drops trace, which is why four calls below yield
        // three events.
        logger.setLevel(Level.DEBUG);
        // Without this the events would also go to the root logger's appenders.
        logger.setAdditivity(false);
    }

    @After
    public void tearDown() {
        logger.removeAppender(appender);
        // The handle is thread-local, so it is cleared to keep the name from prefixing messages of
        // later tests on the same thread.
        BradatoLogger.getComponentNameHandle().remove();
    }

    @Test
    public void formatsWithCodeAndComponentAndCountsErrorsAndWarnings() {
        // The wrapper obtained for this class writes to the logger configured in setUp, which is
        // how its events reach the appender.
        BradatoLogger log = BradatoLogger.getLogger(BradatoLoggerTest.class);
        int errors = BradatoLogger.getErrorCount();
        int warnings = BradatoLogger.getWarningCount();

        BradatoLogger.getComponentNameHandle().set("indexer");
        // The rendered text becomes "[indexer] [code] cannot read a.xml", the component first and
        // then the error code.
        log.warn(PlatformError.FAILED_READ, "cannot read %s", "a.xml");
        BradatoException e = new BradatoException(PlatformError.FAILED_WRITE, "cannot write %d", 3);
        // Code and message are taken from the exception, and the exception itself is attached as
        // the event's throwable.
        log.error(e);
        // With an argument the text is formatted, so "50%%" becomes "50%".
        log.info("50%% of %s", "docs");
        // Below the DEBUG level, so it is neither appended nor counted.
        log.trace("hidden %s", "x");

        assertEquals(errors + 1, BradatoLogger.getErrorCount());
        assertEquals(warnings + 1, BradatoLogger.getWarningCount());
        assertEquals(3, events.size());
        assertEquals("[indexer] [" + PlatformError.FAILED_READ + "] cannot read a.xml", events.get(0).getRenderedMessage());
        assertEquals(Level.WARN, events.get(0).getLevel());
        assertEquals("[indexer] [" + PlatformError.FAILED_WRITE + "] cannot write 3", events.get(1).getRenderedMessage());
        assertSame(e, events.get(1).getThrowableInformation().getThrowable());
        assertEquals("[indexer] 50% of docs", events.get(2).getRenderedMessage());
    }

    @Test
    public void systemEventsAreLoggedAsWarningsAndErrors() {
        // The publisher logs to its own named logger, so the appender is added there too and
        // removed in the finally block.
        Logger eventLogger = Logger.getLogger(LoggingSystemEventPublisher.LOG_NAME);
        eventLogger.addAppender(appender);
        try {
            int errors = BradatoLogger.getErrorCount();
            int warnings = BradatoLogger.getWarningCount();
            LoggingSystemEventPublisher publisher = new LoggingSystemEventPublisher();
            // A SYS_WARN event is logged at WARN and a SYS_FATAL one at ERROR, each raising its
            // matching counter by one.
            publisher.publishSystemEvent(new SystemEvent(SystemEvent.Severity.SYS_WARN, "ESB", "disk almost full"));
            publisher.publishSystemEvent(new SystemEvent(SystemEvent.Severity.SYS_FATAL, "ESB", "disk full"));
            assertEquals(warnings + 1, BradatoLogger.getWarningCount());
            assertEquals(errors + 1, BradatoLogger.getErrorCount());
            assertEquals(Level.WARN, events.get(0).getLevel());
            assertEquals(Level.ERROR, events.get(1).getLevel());
            assertTrue(events.get(1).getRenderedMessage().startsWith("[SystemEvent-1] "));
        } finally {
            eventLogger.removeAppender(appender);
        }
    }

    @Test
    public void messageWithoutArgumentsIsNotFormattedAndPrefixCanBeTurnedOff() {
        BradatoLogger log = BradatoLogger.getLogger(BradatoLoggerTest.class.getName());
        // Turns the prefix off on this logger even though a component name is set on the next
        // line.
        log.setAppendComponentName(false);
        BradatoLogger.getComponentNameHandle().set("query");
        // Without arguments the text is not passed through the formatter, so "%25" is kept as
        // written instead of being read as a format specifier.
        log.info("GET /search?q=100%25");
        assertEquals("GET /search?q=100%25", events.get(0).getRenderedMessage());
    }
}
