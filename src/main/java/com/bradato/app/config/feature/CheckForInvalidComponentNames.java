package com.bradato.app.config.feature;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Validation class for component names, workflow names and connector names.  These must start
 * with a letter, end with a letter or digit and may not contain underscores.
 * 
 */
public class CheckForInvalidComponentNames implements ConfigurationValidator  {

    /**
     * Allows only letters, digits and dashes; the "*" also matches an empty string, which the
     * blank check rejects separately.
     */
    public static final String CONFIGURATION_OBJECT_NAME_PATTERN = "[\\p{Alnum}-]*";
    private static Pattern pattern = null;
    
    static {
        pattern = Pattern.compile(CONFIGURATION_OBJECT_NAME_PATTERN);        
    }

    @Override
    public void validate(Configuration cfg) throws BradatoException {
        for (Workflow wf : cfg.getWorkflows()) {
            validateName("Workflow", wf.getName());
        }
        
        for (Component comp : cfg.getComponentPalette()) {
            validateName("Component", comp.getName());
        }
        for (String name : cfg.getConnectorNames()) {
            validateName("Connector", name);
        }
        
        // One set holds both service names and workflow names, so a workflow may not share a name
        // with any admin service.
        final Set<String> names = new HashSet<String>();
        if (cfg.getAdminWorkflow() != null) {
            for (ConfigurationReference ref : cfg.getAdminWorkflow().getReferences()) {
                //admin service is always called admin, if there is an additional admin service with a different name it can not be admin
                if (ref.getName().equals("admin") || names.add(ref.getName())) {
                    continue;
                }
                throw new BradatoException(ConfigurationError.INVALID_COMPONENT_NAME, "Duplicate service named %s", ref.getName());
            }
        }
        for (Workflow wf : cfg.getWorkflows()) {
            if (!names.add(wf.getName())) {
                throw new BradatoException(ConfigurationError.INVALID_COMPONENT_NAME, "Service and workflow have same name %s", wf.getName());
            }
        }
    }
    
    /**
     * Validates the name of a Configuration object
     * @param type 
     * @param name
     * @throws BradatoException On validation failure
     */
    public static void validateName(String type, String name) throws BradatoException {
        // Checks are chained so charAt is only reached for non-blank names; e.g. "a-1" passes,
        // "1a" and "a-" fail.
        boolean ok = StringUtils.isNotBlank(name);
        ok = ok && pattern.matcher(name).matches();
        ok = ok && Character.isLetter(name.charAt(0));
        ok = ok && Character.isLetterOrDigit(name.charAt(name.length() - 1));
        if (!ok) {
            throw new BradatoException(ConfigurationError.INVALID_COMPONENT_NAME, 
                        "%s (%s) has an invalid name.  Names must start with a letter, end with a letter or digit and only contain dashes for punctuation.", type, name);               
        }
    }

}
