/*
 * Cursor over child documents: seek(parent) lands on that parent's first child if any, next steps
 * through its remaining children, port and doc read the current child.
 */
package com.bradato.lucene.search.join;

import java.io.IOException;

public abstract class ChildDocs implements Cloneable {
 
    public abstract int port();
    
    public abstract int doc();
    
    public abstract boolean seek(int doc) throws IOException;
    
    public abstract boolean next() throws IOException;
    
    @Override
    public ChildDocs clone() {
        try {
            return (ChildDocs)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
