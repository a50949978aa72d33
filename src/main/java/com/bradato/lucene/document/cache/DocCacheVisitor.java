/*
 * Collects the accepted stored fields of one document into a fresh CacheDocument. getFieldSet
 * precomputes a Status for every field number of a segment, so needsField is a single array
 * lookup. getStatus hides names that start with '.', except ".id", which follows the acceptor.
 * Names that start with '!' are judged by their composite name from LuceneFields, and all other
 * names by themselves.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.LuceneFields;
import com.bradato.lucene.schema.IndexSchema;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.StoredFieldVisitor;

final class DocCacheVisitor extends BradatoFieldVisitor
{
  private final CacheDocument doc = new CacheDocument();
  private final StoredFieldVisitor.Status fieldSet[];

  public DocCacheVisitor(IndexSchema schema, StoredFieldVisitor.Status fieldSet[])
  {
    super(schema);
    this.fieldSet = fieldSet;
  }

  @Override
  public CacheDocument doc()
  {
    return this.doc;
  }

  @Override
  public void addField(CacheField field)
  {
    doc.addField(field);
  }

  @Override
  public StoredFieldVisitor.Status needsField(FieldInfo fieldInfo) throws IOException
  {
    // The number must fall inside the array, which holds when the array was built from the same
    // segment's FieldInfos.
    return this.fieldSet[fieldInfo.number];
  }

  /**
   * Produce an indexed list of which fields we care about.
   * @param infos the field info metadata.
   * @param acceptor which fields are to be retrieved.
   * @return an array representing which fields to include.
   */
  public static StoredFieldVisitor.Status[] getFieldSet(FieldInfos infos, FieldAcceptor acceptor)
  {
    int maxFieldNumber = 0;

    for(FieldInfo fieldInfo : infos)
    {
      maxFieldNumber = Math.max(fieldInfo.number, maxFieldNumber);
    }

    // Example: field numbers {0, 3, 7} give an array of length 8.
    StoredFieldVisitor.Status result[] = new StoredFieldVisitor.Status[maxFieldNumber + 1];

    // Filling with NO first means the unused numbers (1, 2, 4, 5, 6 in that example) decline the
    // field.
    Arrays.fill(result, StoredFieldVisitor.Status.NO);

    for(FieldInfo fieldInfo : infos)
    {
      result[fieldInfo.number] = getStatus(acceptor, fieldInfo);
    }

    return result;
  }

  private static StoredFieldVisitor.Status getStatus(FieldAcceptor acceptor, FieldInfo fieldInfo)
  {
    // An empty field name would make charAt(0) throw StringIndexOutOfBoundsException.
    char prefix = fieldInfo.name.charAt(0);

    if (prefix == '.')
    {
      if (".id".equals(fieldInfo.name))
      {
        return acceptor.acceptField(fieldInfo.name) ? StoredFieldVisitor.Status.YES : StoredFieldVisitor.Status.NO;
      }
      else
      {
        return StoredFieldVisitor.Status.NO;
      }
    }
    else if (prefix == '!')
    {
      // The acceptor is asked about the composite name rather than the stored '!' name.
      String fieldName = LuceneFields.getCompositeName(fieldInfo.name);
      return acceptor.acceptField(fieldName) ? StoredFieldVisitor.Status.YES : StoredFieldVisitor.Status.NO;
    }
    else
    {
      return acceptor.acceptField(fieldInfo.name) ? StoredFieldVisitor.Status.YES : StoredFieldVisitor.Status.NO;
    }
  }

}
