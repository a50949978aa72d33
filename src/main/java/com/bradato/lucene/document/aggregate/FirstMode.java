/*
 * FIRST keeps only the first value taken; LAST lets each later value replace it, so the last
 * remains.
 */
package com.bradato.lucene.document.aggregate;

enum FirstMode {
    FIRST, LAST {

        @Override
        public boolean acceptNext() {
            return true;
        }
    };
    
    public boolean acceptFirst() {
        return true;
    }
    
    public boolean acceptNext() {
        return false;
    }
    
}
