/*
 * Callback that decides, by field name, whether a stored field gets loaded.
 */
package com.bradato.lucene.document.cache;

public interface FieldAcceptor
{
   public boolean acceptField(String name);
}
