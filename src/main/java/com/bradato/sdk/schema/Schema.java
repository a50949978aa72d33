package com.bradato.sdk.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named set of fields, with the field searched when a query names none, schema-wide properties
 * and user defined field functions. Field lookups ignore case; a name that matches no field is
 * looked up among the dynamic fields ("*suffix"). Iterating a schema gives its fields in the order
 * they were added.
 */
@XStreamAlias("schema")
public class Schema implements Serializable, Iterable<SchemaField> {

  private static final long serialVersionUID = 1L;

  /** A sentinel for "no field", kept in the dynamic lookup cache. */
  private static final SchemaField NO_FIELD = new SchemaField();

  @XStreamAsAttribute
  private String name;
  @XStreamAsAttribute
  private String defaultSearchField;
  @XStreamImplicit(itemFieldName = "field")
  private List<SchemaField> fields = new ArrayList<SchemaField>();
  @XStreamImplicit(itemFieldName = "udf")
  private List<UserDefinedFieldDef> userDefinedFields = new ArrayList<UserDefinedFieldDef>();
  private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
  /**
   * Off by default, so every miss scans the dynamic fields again.
   */
  private boolean cacheDynamicFieldLookups = false;

  /**
   * Both maps are transient. After deserialization they are rebuilt on first use from the
   * serialized fields list.
   */
  private transient Map<String, SchemaField> byName;
  private transient Map<String, SchemaField> dynamicLookups;

  public Schema() {
  }

  public Schema(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDefaultSearchField() {
    return defaultSearchField;
  }

  public void setDefaultSearchField(String defaultSearchField) {
    this.defaultSearchField = defaultSearchField;
  }

  /**
   * Returns true when the name stands for the schema's default search field: null or empty.
   */
  public static boolean isDefaultSearchField(String fieldName) {
    return fieldName == null || fieldName.length() == 0;
  }

  /**
   * Returns the default search field for a name that stands for it, else the name itself.
   */
  public String resolveFieldName(String fieldName) {
    return isDefaultSearchField(fieldName) ? defaultSearchField : fieldName;
  }

  /**
   * The schema's properties; changes to the map change the schema.
   */
  public Map<String, String> getProperties() {
    if (properties == null) {
      properties = new LinkedHashMap<String, String>();
    }
    return properties;
  }

  private static String key(String fieldName) {
    return fieldName.toLowerCase(Locale.ROOT);
  }

  /**
   * Keys are lower-cased. If the fields list holds two names that differ only in case, the later
   * one wins, at the position of the first.
   */
  private synchronized Map<String, SchemaField> index() {
    if (byName == null) {
      Map<String, SchemaField> map = new LinkedHashMap<String, SchemaField>();
      if (fields != null) {
        for (SchemaField f : fields) {
          map.put(key(f.getName()), f);
        }
      }
      byName = map;
    }
    return byName;
  }

  /**
   * Adds a field, replacing any field of the same name (ignoring case).
   */
  public synchronized void addField(SchemaField field) {
    if (fields == null) {
      fields = new ArrayList<SchemaField>();
    }
    // A field of the same name is replaced in place, so it keeps its position in the iteration
    // order.
    SchemaField old = index().put(key(field.getName()), field);
    if (old != null) {
      fields.set(fields.indexOf(old), field);
    } else {
      fields.add(field);
    }
    // Cached answers, including cached misses, may be out of date once a field is added, so they
    // are all dropped.
    dynamicLookups = null;
  }

  /**
   * Returns true if a field of exactly this name (ignoring case) exists; dynamic fields are not
   * looked at.
   */
  public synchronized boolean containsField(String fieldName) {
    return fieldName != null && index().containsKey(key(fieldName));
  }

  /**
   * Returns the field of this name (ignoring case), else the first dynamic field whose suffix the
   * name ends with, else null.
   */
  public synchronized SchemaField getField(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    SchemaField field = index().get(key(fieldName));
    if (field != null) {
      return field;
    }
    // The cache is keyed by the name as given, not lower-cased, so "Title_s" and "title_s" are
    // cached separately.
    Map<String, SchemaField> cache = cacheDynamicFieldLookups ? dynamicCache() : null;
    if (cache != null) {
      SchemaField cached = cache.get(fieldName);
      if (cached != null) {
        return cached == NO_FIELD ? null : cached;
      }
    }
    SchemaField result = null;
    // An empty name, or one that contains '*', never matches a dynamic field.
    if (SchemaField.isValidStaticField(fieldName)) {
      // Dynamic fields are tried in the order they were added, and the first match wins. For
      // example, with "*_s" added before "*s", the name "title_s" gets "*_s".
      for (SchemaField f : index().values()) {
        if (f.isDynamic() && f.isSameField(fieldName)) {
          result = f;
          break;
        }
      }
    }
    if (cache != null) {
      cache.put(fieldName, result != null ? result : NO_FIELD);
    }
    return result;
  }

  private synchronized Map<String, SchemaField> dynamicCache() {
    if (dynamicLookups == null) {
      dynamicLookups = new ConcurrentHashMap<String, SchemaField>();
    }
    return dynamicLookups;
  }

  /**
   * Whether the answers of dynamic field lookups are remembered.
   */
  public void setCacheDynamicFieldLookups(boolean cacheDynamicFieldLookups) {
    // Switching the cache on or off drops any answers remembered so far.
    this.cacheDynamicFieldLookups = cacheDynamicFieldLookups;
    synchronized (this) {
      dynamicLookups = null;
    }
  }

  public boolean isCacheDynamicFieldLookups() {
    return cacheDynamicFieldLookups;
  }

  /**
   * Returns true if any field is a real time field.
   */
  public boolean containsRealTimeFields() {
    for (SchemaField f : this) {
      if (f.isRealTime()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public synchronized Iterator<SchemaField> iterator() {
    // The caller iterates a copy, so adding fields meanwhile does not disturb the iteration.
    // remove() throws UnsupportedOperationException.
    return Collections.unmodifiableCollection(new ArrayList<SchemaField>(index().values())).iterator();
  }

  /**
   * Adds a user defined field, replacing one of the same name.
   */
  public synchronized void addUserDefinedField(UserDefinedFieldDef udf) {
    if (userDefinedFields == null) {
      userDefinedFields = new ArrayList<UserDefinedFieldDef>();
    }
    for (int i = 0; i < userDefinedFields.size(); i++) {
      // Names are compared ignoring case, so "Score" replaces "score" in place.
      if (userDefinedFields.get(i).getName().equalsIgnoreCase(udf.getName())) {
        userDefinedFields.set(i, udf);
        return;
      }
    }
    userDefinedFields.add(udf);
  }

  public synchronized Collection<UserDefinedFieldDef> getUserDefinedFields() {
    // The caller gets a copy, so later additions do not show in it.
    return userDefinedFields == null ? Collections.<UserDefinedFieldDef>emptyList()
        : Collections.unmodifiableList(new ArrayList<UserDefinedFieldDef>(userDefinedFields));
  }

  /**
   * Returns the user defined field of this name (ignoring case), or null.
   */
  public synchronized UserDefinedFieldDef getUserDefinedField(String udfName) {
    if (userDefinedFields != null && udfName != null) {
      for (UserDefinedFieldDef udf : userDefinedFields) {
        if (udfName.equalsIgnoreCase(udf.getName())) {
          return udf;
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "Schema[" + name + "]";
  }
}
