/*
 * Builds a fresh CacheDocument from a segment's stored fields, asking a FieldAcceptor which ones
 * to load. Names are sorted by their first character. Among names starting with '.', only ".id" is
 * offered to the acceptor. Names starting with '!' are offered under the name
 * LuceneFields.getCompositeName derives from them. All other names are offered as they stand. A
 * name the acceptor rejects is passed to the document's skipField, so the document knows it was
 * left out.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.LuceneFields;
import com.bradato.lucene.schema.IndexSchema;

import java.io.IOException;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.StoredFieldVisitor;

/**
 * Custom field visitor for document reconstitution.
 */
public final class FieldVisitor extends BradatoFieldVisitor
{
   private final FieldAcceptor acceptor;
   private final CacheDocument doc = new CacheDocument();
   
   public FieldVisitor(IndexSchema schema, FieldAcceptor acceptor)
   {
      super(schema);
      this.acceptor = acceptor;
   }
   
   @Override
   public CacheDocument doc()
   {
      return doc;
   }
   
   @Override
   public void addField(CacheField field)
   {
      this.doc.addField(field);
   }
   
   public StoredFieldVisitor.Status needsField(FieldInfo fieldInfo) throws IOException
   {
      char prefix = fieldInfo.name.charAt(0);
      // Dot-prefixed names other than ".id" fall through to NO without a skipField call.
      if(prefix == '.') {
         if(".id".equals(fieldInfo.name)) {
            if(acceptor.acceptField(fieldInfo.name)) {
               return StoredFieldVisitor.Status.YES;
            }
            doc.skipField(fieldInfo.name);
         }
      } else if(prefix == '!') {
         String fieldName = LuceneFields.getCompositeName(fieldInfo.name);
         if(acceptor.acceptField(fieldName)) {
            return StoredFieldVisitor.Status.YES;
         }
         doc.skipField(fieldName);
      } else {
         if(acceptor.acceptField(fieldInfo.name)) {
            return StoredFieldVisitor.Status.YES;
         }
         doc.skipField(fieldInfo.name);
      }
      return StoredFieldVisitor.Status.NO;
   }   
}
