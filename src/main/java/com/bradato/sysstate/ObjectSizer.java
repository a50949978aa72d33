package com.bradato.sysstate;

/**
 * A facade for sizing objects.
 *
 *
 */
public interface ObjectSizer {
    /**
     * Return the size (in bytes) of the given object.
     *
     * @param obj object to size
     * @return size in bytes
     */
    public long sizeOf(Object obj);

    /**
     * Size the given object without considering anything pointed at
     * by the object.
     * 
     * @param obj the object to size
     * @return the bytes of memory the given object uses
     */
    public long shallowSizeOf(Object obj);
}
