package com.bradato.app.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration object that messages can be addressed to through input URIs.
 */
public abstract class InputEnabledConfigurationObject extends ConfigurationObject {
    /**
     * Kept free of duplicates by addInputUri, but getInputUris returns this very list, so changes
     * made through it skip that check.
     */
    private List<String> inputUris = new ArrayList<String>();

    protected InputEnabledConfigurationObject() {
    }

    protected InputEnabledConfigurationObject(String name) {
        super(name);
    }

    public List<String> getInputUris() {
        return inputUris;
    }

    public void setInputUris(List<String> inputUris) {
        // Copies the argument, so later changes to it do not reach this object; null gives an
        // empty list.
        this.inputUris = inputUris == null ? new ArrayList<String>() : new ArrayList<String>(inputUris);
    }

    /**
     * @return true if the URI was added, false if it was already an input
     */
    public boolean addInputUri(String uri) {
        if (inputUris.contains(uri)) {
            return false;
        }
        return inputUris.add(uri);
    }

    /**
     * @return true if the URI was an input
     */
    public boolean removeInput(String uri) {
        return inputUris.remove(uri);
    }

    @Override
    public InputEnabledConfigurationObject clone() {
        InputEnabledConfigurationObject res = (InputEnabledConfigurationObject) super.clone();
        // A fresh list, so the clone and the original never share input URIs.
        res.inputUris = new ArrayList<String>(inputUris);
        return res;
    }

    protected boolean inputEquals(InputEnabledConfigurationObject other) {
        return baseEquals(other) && eq(getInputUris(), other.getInputUris());
    }
}
