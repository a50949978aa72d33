/*
 * Checks a connector definition's scanner and feeder class names by loading them through
 * ReflectionUtils with their required types: Scanner for the scanner class and
 * PauseableMessagePublisher for the feeder class. The scanner class is mandatory and the feeder
 * class is checked only when one is given. Any load failure is turned into a BradatoException with
 * a more specific error code.
 */
package com.bradato.admin.beans.connector;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.connector.Scanner;
import com.bradato.connector.runtime.PauseableMessagePublisher;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;

import org.apache.commons.lang.StringUtils;

/**
 * Connector validator that ensures the configured scanner and feeder implementation classes
 * declared in a connector configuration actually exist.
 */
public class ClassValidator implements ConnectorValidator {
    
    @Override
    public void validate(ConnectorDefinition cd, boolean isNew) throws BradatoException {
        // Only the scanner is passed as required, so only a blank scanner can reach the "null or
        // blank scanner" error.
        checkClass(cd, cd.getScannerClass(), true, Scanner.class);
        checkClass(cd, cd.getFeederClass(), false, PauseableMessagePublisher.class);
    }
    
    private void checkClass(ConnectorDefinition cd, String classname, boolean required, Class<?> requiredType) throws BradatoException {
        if(required && StringUtils.isBlank(classname)) {
            throw new BradatoException(ConfigurationError.CLASS_NOT_FOUND, "Connector %s has a null or blank scanner", cd.getName());
        }
        
        // A blank optional class name skips the check entirely.
        if(StringUtils.isNotBlank(classname)) {
            checkClass(classname, requiredType);
        }
    }

    private void checkClass(String classname, Class<?> required) throws BradatoException {

        try {
            ReflectionUtils.forName(classname, required);
        } catch (BradatoException ce) {
            // An instantiation failure is reported as a missing class; every other loading error
            // is reported as the class not implementing the required interface.
            if(ce.getErrorCode().equals(PlatformError.INSTANTIATION_FAILED)) {
                // convert to a cleaner error message
                throw new BradatoException(PlatformError.CLASS_NOT_FOUND, ce, "%s can not be found", classname);
            }
            throw new BradatoException(ConfigurationError.INVALID_CLASS, ce, "%s bean must implement the %s interface", classname, required.getName());
        }
    }
}
