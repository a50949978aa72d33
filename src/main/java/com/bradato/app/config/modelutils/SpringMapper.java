package com.bradato.app.config.modelutils;

import org.dom4j.Element;

/**
 * Implementations of this interface map specific objects into the beans XML structure.
 */
public interface SpringMapper<T> {

    /**
     * Mutates parent XML element {@code parentEl} to represent object of specified {@code springClass}.
     * 
     * @param parentEl parent XML element of the object to be persisted
     * @param springClass name of the Spring class of the object to be persisted
     * @param value the object to further map into {@code parent}
     * 
     * @return the parent element 
     */
    public Element mapValue(Element parentEl, String springClass, T value);

    /**
     * @return the class of the object that this implementation handles.
     */
    public Class<T> mappedClass();

}
