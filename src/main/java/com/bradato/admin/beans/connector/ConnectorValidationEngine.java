/*
 * Runs connector definitions through ordered groups of validators chosen by lifecycle stage:
 * adding a connector, starting the server, or starting the connector. afterPropertiesSet builds
 * the add, init and base groups, and each check method runs two groups in turn. The first
 * validator that throws stops the check. The start group stays null unless a setter supplies it,
 * and a null group is skipped.
 */
package com.bradato.admin.beans.connector;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.connector.runtime.ConnectorChecker;
import com.bradato.sdk.BradatoException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Engine that validates connector configurations.
 */
public class ConnectorValidationEngine implements InitializingBean, ConnectorChecker {

    /**
     * Structure checks (class names and properties) shared by the add and server-start checks.
     */
    private ConnectorValidator[] baseValidators = null;
    /**
     * Not filled in by afterPropertiesSet, so it stays null and is skipped unless
     * setStartValidators supplies it.
     */
    private ConnectorValidator[] startValidators = null;
    private ConnectorValidator[] addValidators = null;
    private ConnectorValidator[] initValidators = null;
    private ConfigurationApi cfgApi = null;
    
    @Override
    public void afterPropertiesSet() {
        
        // These assignments replace any add, init or base arrays set before initialisation. cfgApi
        // must already be injected, because the name validator is built with it.
        addValidators = new ConnectorValidator[]{new NameValidator(cfgApi)};
        initValidators = new ConnectorValidator[]{
                new ClassValidator(),
                new EndpointValidator()
        };        
        
        baseValidators = new ConnectorValidator[]{
                new ClassValidator(),
                new PropertyValidator()
        };
        
    }
    
    /**
     * Only runs the structure checks, not the "runtime" checks.
     * @param def the connector definition to check
     * @throws BradatoException if a validator rejects the definition
     */
    public void checkOnAdd(ConnectorDefinition def) throws BradatoException {
        // Base checks run first, so a definition with bad classes or properties fails before its
        // name is checked.
        validate(def, true, baseValidators);
        validate(def, true, addValidators);
    }
    
    @Override
    public void checkOnAieStart(ConnectorDefinition def) throws BradatoException {
        validate(def, true, baseValidators);
        validate(def, true, initValidators);
    }

    public void checkOnStart(ConnectorDefinition def) throws BradatoException {        
        // isNew is false here, so validators can tell an existing connector from one being added.
        validate(def, false, initValidators);
        validate(def, false, startValidators);
    }
    

    private void validate(ConnectorDefinition connector, boolean isNew, ConnectorValidator[] validators) throws BradatoException {
        // A null group is treated as empty, so no check is run for it.
        if(validators != null){
            for(ConnectorValidator cv: validators){
                cv.validate(connector, isNew);
            }
        }
    }
    
    @Autowired
    public void setCfgApi(ConfigurationApi cfgApi) {
        this.cfgApi = cfgApi;
    }
    
    public ConnectorValidator[] getInitValidators() {
        // The getters and setters copy through ValidatorUtils so that outside arrays and the
        // engine's arrays do not share storage.
        return ValidatorUtils.copyOf(initValidators);
    }
    public void setInitValidators(ConnectorValidator[] value) {
        this.initValidators = ValidatorUtils.copyOf(value);
    }
    public ConnectorValidator[] getAddValidators() {
        return ValidatorUtils.copyOf(addValidators);
    }
    public void setAddValidators(ConnectorValidator[] value) {
        this.addValidators = ValidatorUtils.copyOf(value);
    }
    public ConnectorValidator[] getStartValidators() {
        return ValidatorUtils.copyOf(startValidators);
    }
    public void setStartValidators(ConnectorValidator[] value) {
        this.startValidators = ValidatorUtils.copyOf(value);
    }
    public ConnectorValidator[] getBaseValidators() {
        return ValidatorUtils.copyOf(baseValidators);
    }

    public void setBaseValidators(ConnectorValidator[] baseValidators) {
        this.baseValidators = ValidatorUtils.copyOf(baseValidators);
    }
}
