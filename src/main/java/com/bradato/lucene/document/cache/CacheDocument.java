package com.bradato.lucene.document.cache;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.schema.IndexSchema;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.util.ArrayUtil;

/**
 * This class represents the set of fields to store in the document cache.  It is designed to be instantiated multiple times and reused on every search query.
 *
 */
public final class CacheDocument
{
  /**
   * The default field collection.
   */
  public static final CacheField[] DEFAULT_FIELDS = new CacheField[0];

  private static final String[] DEFAULT_FIELD_NAMES = new String[0];

  private CacheField[] fields = DEFAULT_FIELDS;
  private int size = 0;
  private String[] skippedFields = DEFAULT_FIELD_NAMES;
  private int skippedFieldsCount = 0;

  /**
   * Create an empty document.
   */
  public CacheDocument()
  {}


  /**
   * Copy constructor used by extend: the field array gets spare slots equal to the skipped count,
   * for the fields the extension may add later.
   */
  private CacheDocument(CacheDocument doc)
  {
    this.fields = Arrays.copyOf(doc.fields, doc.size + doc.skippedFieldsCount);
    this.size = doc.size;

    if (doc.skippedFieldsCount > 0)
    {
      // Skipped names are not carried over when there are none, so the copy keeps the shared empty
      // array.
      this.skippedFields = Arrays.copyOf(doc.skippedFields, doc.skippedFieldsCount);
    }
  }

  /**
   * Clear the contents of the document, allowing for reuse.
   */
  public void clear()
  {
    for(int i = 0; i < size; i++)
    {
      fields[i] = null;
    }

    for(int i = 0; i < skippedFieldsCount; i++)
    {
      skippedFields[i] = null;
    }

    this.size = 0;
    this.skippedFieldsCount = 0;
  }


  /**
   * Create a FieldVisitor to retrieve additional fields that were not fetched for the document earlier. If all requested fields are present in the
   * document, null is returned.
   * @param schema the IndexSchema for the index being queried.
   * @param acceptor specifies the complete list of fields required by the query.
   * @return a FieldVisitor to fetch additional document fields or null if the existing doc contains all the requested fields.
   */
  public ExtendFieldVisitor extend(IndexSchema schema, FieldAcceptor acceptor)
  {
    CacheDocument doc = null;
    Set<String> requiredFields = null;

    // Skipped fields that come before the first accepted one are not copied, because the copy's
    // count is set to that index. Later skips that are still unwanted are recorded again.
    for(int i = 0; i < skippedFieldsCount; i++)
    {
      String field = skippedFields[i];
      if (acceptor.acceptField(field))
      {
        if (doc == null)
        {
          requiredFields = new HashSet<String>();
          doc = new CacheDocument(this);
          // The copy keeps only the skipped names that were passed before this one. Each name seen
          // from here on is either fetched or skipped again.
          doc.skippedFieldsCount = i;
        }

        // Duplicate names go into the set only once.
        requiredFields.add(field);
      }
      else if (doc != null)
      {
        doc.skipField(field);
      }
    }


    if (doc != null)
    {
      return new ExtendFieldVisitor(schema, doc, requiredFields);
    }
    else
    {
      return null;
    }
  }

  /**
   * Mark the field as unretrieved from the document. To retrieve these fields from the document later, use the extend() method.
   * @param name the name of the skipped field
   * @see #extend(IndexSchema, FieldAcceptor)
   */
  public void skipField(String name)
  {
    // The shared empty arrays have length 0, so the first add always allocates a new array and
    // never writes into the shared one.
    if (skippedFieldsCount == skippedFields.length)
    {
      skippedFields = grow(skippedFields);
    }

    skippedFields[skippedFieldsCount] = name;
    skippedFieldsCount ++;
  }

  /**
   * Retrieve the fields requested by the FieldAcceptor.
   * @param acceptor specifies the fields that are required to respond to the query.
   * @param dest the destination for all the fields read from the CacheDocument.
   * @throws IOException if there is a problem reading fields.
   */
  public void getFields(FieldAcceptor acceptor, FieldReceiver dest) throws IOException
  {
    for(int i = 0; i < size; i++)
    {
      CacheField field = fields[i];
      String fieldName = field.getFieldName();

      if (acceptor.acceptField(fieldName))
      {
        FieldCollector sink = dest.getCollector(fieldName);

        if (sink != null)
        {
          // Every field is collected at sink id 0.
          field.collect(sink, 0);
        }
      }
    }
  }

  /**
   * Store this field in the cache.
   * @param field the field to cache
   */
  public void addField(CacheField field)
  {
    if (fields.length == size)
    {
      fields = grow(fields);
    }

    fields[size] = field;
    size ++;
  }

  /**
   * Fetch the field by index.
   * @param index the field index
   * @return the CacheField at the specified index.
   */
  public CacheField get(int index)
  {
    return fields[index];
  }

  /**
   * Return the number of fields in this document.
   * @return the number of fields in this document
   */
  public int size()
  {
    return size;
  }

  /**
   * Return a collection of indexed field values that share this field name.
   * @param name the field name
   * @return an array of the field value with this field name.  The collection might be empty.
   */
  public CacheField[] getFields(String name)
  {
    CacheField[] result = DEFAULT_FIELDS;

    int count = 0;
    for(int i = 0; i < size; i++)
    {
      CacheField field = fields[i];

      // Matches on getFieldName, so all parts of a composite field are returned under the
      // composite name.
      if (name.equals(field.getFieldName()))
      {
        if (count == 0)
        {
          result = new CacheField[1];
        }
        else if (count == result.length)
        {
          result = grow(result);
        }

        result[count] = field;
        count ++;
      }
    }

    // The array is trimmed to the match count; with no matches the shared empty array is returned.
    return result.length == count ? result : Arrays.copyOf(result, count);
  }

  private static <T> T[] grow(T[] value)
  {
    // Grows to at least length + 1, with 8 as the per-slot size hint for oversize.
    int newSize = ArrayUtil.oversize(value.length + 1, 8);
    return Arrays.copyOf(value, newSize);
  }


}
