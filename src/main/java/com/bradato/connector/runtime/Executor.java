package com.bradato.connector.runtime;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.connector.MessagePublisher;
import com.bradato.connector.Scanner;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.property.AbstractPropertyFactory;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.ApplicationContext;

/**
 * Makes the runs of connectors: creates a definition's scanner and publisher, sets their
 * properties and wraps them in a {@link ScannerRunner}. A connector has at most one run (debug
 * runs aside) at a time.
 */
public class Executor {

    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    /** Loads the scanner and publisher classes. */
    protected AddOnLibraryClassFactory addOnLibraryClassFactory = new AddOnLibraryClassFactory();

    /** Autowires scanners and publishers; null until the configuration is known. */
    protected volatile ApplicationContext ctx = null;

    /** The publisher class of definitions that name none. */
    protected String defaultPublisher = null;

    /** Limits the connectors running at once; null for no limit. */
    protected volatile ExecutionSemaphore executionSemaphore = null;

    protected SystemEventPublisher systemEventPublisher = null;

    protected ConnectorChecker validator = null;

    private final Map<String, ScannerRunner> running = new ConcurrentHashMap<String, ScannerRunner>();

    /**
     * Creates the run of a connector.
     *
     * @param debug whether it is a debug run: it takes no execution permit and records no history
     * @param isReset whether the runner is made to reset the scanner; it then gets no publisher
     *            unless one is given
     * @param cd the connector
     * @param feeder the publisher to use, or null for the definition's (or the default) one
     * @param properties scanner properties for this run, over those of the definition; may be null
     * @throws BradatoException ALREADY_CRAWLING if the connector is running, or if the scanner or
     *             publisher can not be made
     */
    protected ScannerRunner instantiate(final boolean debug, final boolean isReset, final ConnectorDefinition cd, final PauseableMessagePublisher feeder,
            final BaseTypesMap<String, Object> properties) throws BradatoException {
        // Only regular runs are exclusive: debug and reset runs neither check nor register in
        // running, so they may overlap a regular run.
        final boolean exclusive = !debug && !isReset;
        // An early check before the scanner is made; it is not atomic, so the putIfAbsent below is
        // what keeps runs exclusive.
        if (exclusive && running.containsKey(cd.getName())) {
            throw new BradatoException(ConnectorError.ALREADY_CRAWLING, "Connector %s is already running", cd.getName());
        }
        Scanner scanner = (Scanner) ReflectionUtils.newInstance(addOnLibraryClassFactory.forName(cd.getScannerClass()));
        // Run properties are put over the definition's, so a key in both takes the run's value.
        Map<String, Object> scannerProps = AbstractPropertyFactory.convertProperties(cd.getScannerProperties());
        if (properties != null) {
            scannerProps.putAll(properties);
        }
        configure(cd, scanner, scannerProps);

        PauseableMessagePublisher publisher = feeder;
        // A reset run with no publisher given gets none: the runner is then built with a null
        // publisher.
        if (publisher == null && !isReset) {
            // A blank feederClass falls back to defaultPublisher.
            String cls = StringUtils.isBlank(cd.getFeederClass()) ? defaultPublisher : cd.getFeederClass();
            Object o = ReflectionUtils.newInstance(addOnLibraryClassFactory.forName(cls));
            if (!(o instanceof PauseableMessagePublisher)) {
                throw new BradatoException(ConfigurationError.INVALID_CLASS, "Publisher %s of connector %s is not a %s", cls, cd.getName(),
                        PauseableMessagePublisher.class.getName());
            }
            publisher = (PauseableMessagePublisher) o;
            configure(cd, publisher, AbstractPropertyFactory.convertProperties(cd.getFeederProperties()));
        }

        final ScannerRunner runner = new ScannerRunner(cd, scanner, publisher, debug, isReset, executionSemaphore, systemEventPublisher);
        if (exclusive) {
            // putIfAbsent makes the claim atomic: if another call registered this connector since
            // the check above, this runner is never returned.
            if (running.putIfAbsent(cd.getName(), runner) != null) {
                throw new BradatoException(ConnectorError.ALREADY_CRAWLING, "Connector %s is already running", cd.getName());
            }
            runner.addScannerListener(new ScannerListener() {
                @Override
                public void scanStarting(ConnectorDefinition connectorDefinition, boolean isIncrementalScanner, boolean wasReset) {
                    // nothing to do
                }

                @Override
                public void scanCompleting(ConnectorDefinition connectorDefinition, boolean isIncrementalScanner, boolean wasReset, long runNumberTimestamp,
                        MessagePublisher publisher) {
                    // nothing to do
                }

                @Override
                public void scanComplete(ConnectorDefinition connectorDefinition, UUID connectorClientId, boolean isIncrementalScanner, boolean wasReset,
                        long docsSent, long runNumberTimestamp) {
                    // Removes the entry only while it is still this runner, so a later run
                    // registered under the same name is left in place.
                    running.remove(connectorDefinition.getName(), runner);
                }
            });
        }
        return runner;
    }

    /**
     * Autowires the bean from the application context and sets its properties.
     */
    private void configure(ConnectorDefinition cd, Object bean, Map<String, Object> props) throws BradatoException {
        // Without a context the bean is not autowired; its properties are still set.
        if (ctx != null) {
            ctx.getAutowireCapableBeanFactory().autowireBean(bean);
        }
        // Null or empty properties skip the wrapper; autowiring has already happened above.
        if (props == null || props.isEmpty()) {
            return;
        }
        try {
            // Spring's BeanWrapper sets each entry through its setter, converting values to the
            // property types; an unknown name or bad value throws.
            new BeanWrapperImpl(bean).setPropertyValues(new MutablePropertyValues(props));
        } catch (BeansException e) {
            throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, e, "Could not set the properties of %s for connector %s",
                    bean.getClass().getName(), cd.getName());
        }
    }
}
