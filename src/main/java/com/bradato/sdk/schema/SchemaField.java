package com.bradato.sdk.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A field of a {@link Schema}: its type, how it is indexed and stored, its properties (such as
 * "index.tokenizer" or "highlight.enabled") and the names of the fields it includes. A name that
 * starts with '*' makes a dynamic field, which stands for every field whose name ends with the rest
 * of it. Iterating a field gives the names of the fields it includes.
 */
@XStreamAlias("field")
public class SchemaField implements Serializable, Iterable<String> {

  /**
   * A fixed serial version lets serialized fields read back as the class changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The type of a field's values.
   */
  public enum Type {
    STRING,
    /** Tokenized text, never faceted. */
    TEXT,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    DECIMAL,
    MONEY,
    BOOLEAN,
    DATE,
    POINT,
    SHAPE,
    /** The id of another document. */
    REFERENCE;

    public boolean isDate() {
      return this == DATE;
    }

    /**
     * Returns true for the types whose values may be tokenized text.
     */
    public boolean isTokenized() {
      // This differs from SchemaField.isTokenized, which by default counts only TEXT as tokenized.
      return this == STRING || this == TEXT;
    }

    /**
     * DECIMAL and MONEY count as numeric. DATE and BOOLEAN do not.
     */
    public boolean isNumeric() {
      switch (this) {
        case INTEGER:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case DECIMAL:
        case MONEY:
          return true;
        default:
          return false;
      }
    }
  }

  @XStreamAsAttribute
  private String name;
  @XStreamAsAttribute
  private Type type;
  @XStreamAsAttribute
  private String displayName;
  @XStreamAsAttribute
  private String defaultValue;
  @XStreamAsAttribute
  private boolean indexed = true;
  @XStreamAsAttribute
  private boolean stored = true;
  /** Null means: tokenized when the type is TEXT. */
  @XStreamAsAttribute
  private Boolean tokenized;
  @XStreamAsAttribute
  private boolean facet = false;
  @XStreamAsAttribute
  private boolean sort = false;
  /**
   * Fields are multi-valued unless set otherwise.
   */
  @XStreamAsAttribute
  private boolean multiValue = true;
  @XStreamAsAttribute
  private boolean lowerCase = false;
  @XStreamAsAttribute
  private boolean realTime = false;
  @XStreamImplicit(itemFieldName = "include")
  private List<String> includes;
  private LinkedHashMap<String, String> properties;

  public SchemaField() {
  }

  public SchemaField(String name, Type type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  /**
   * The name shown to users, the field name when none is set.
   */
  public String getDisplayName() {
    return displayName != null ? displayName : name;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * The value given to documents that have none, or null.
   */
  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public boolean isIndexed() {
    return indexed;
  }

  public void setIndexed(boolean indexed) {
    this.indexed = indexed;
  }

  public boolean isStored() {
    return stored;
  }

  public void setStored(boolean stored) {
    this.stored = stored;
  }

  /**
   * Unless set, only TEXT fields are tokenized.
   */
  public boolean isTokenized() {
    // An explicit setting wins. Once set, the type no longer matters.
    return tokenized != null ? tokenized.booleanValue() : type == Type.TEXT;
  }

  public void setTokenized(boolean tokenized) {
    this.tokenized = tokenized;
  }

  public boolean isFacet() {
    return facet;
  }

  public void setFacet(boolean facet) {
    this.facet = facet;
  }

  public boolean isSort() {
    return sort;
  }

  public void setSort(boolean sort) {
    this.sort = sort;
  }

  public boolean isMultiValue() {
    return multiValue;
  }

  public void setMultiValue(boolean multiValue) {
    this.multiValue = multiValue;
  }

  public boolean isSingleValue() {
    return !multiValue;
  }

  public boolean isLowerCase() {
    return lowerCase;
  }

  public void setLowerCase(boolean lowerCase) {
    this.lowerCase = lowerCase;
  }

  public boolean isRealTime() {
    return realTime;
  }

  public void setRealTime(boolean realTime) {
    this.realTime = realTime;
  }

  /**
   * A dynamic field's name starts with '*'.
   */
  public boolean isDynamic() {
    // A null name is never dynamic.
    return name != null && name.startsWith("*");
  }

  /**
   * Returns true if the name can name a field that is not dynamic: not empty and without '*'.
   */
  public static boolean isValidStaticField(String name) {
    return name != null && name.length() != 0 && name.indexOf('*') < 0;
  }

  /**
   * Returns true if the name is this field's name, ignoring case, or, for a dynamic field, a name
   * it stands for.
   */
  public boolean isSameField(String other) {
    if (other == null || name == null) {
      return false;
    }
    if (isDynamic()) {
      // For example, "*_s" gives the suffix "_s", which "Title_S" matches ignoring case. The name
      // "*" alone has an empty suffix and matches every name.
      String suffix = name.substring(1);
      // The length check keeps the start of the region from going below zero for names shorter
      // than the suffix.
      return other.length() >= suffix.length()
          && other.regionMatches(true, other.length() - suffix.length(), suffix, 0, suffix.length());
    }
    return name.equalsIgnoreCase(other);
  }

  /**
   * The name of the tokenizer set by the "index.tokenizer" property, or null.
   */
  public String getTokenizerName() {
    // The cast picks the text overload of getProperty.
    return getProperty("index.tokenizer", (String) null);
  }

  /**
   * Adds the name of a field whose values this field also indexes.
   */
  public void addIncludedField(String fieldName) {
    if (includes == null) {
      includes = new ArrayList<String>();
    }
    // Duplicates are kept, so a field added twice is listed twice.
    includes.add(fieldName);
  }

  public int getIncludedFieldCount() {
    return includes == null ? 0 : includes.size();
  }

  /**
   * The names of the included fields, in the order they were added.
   */
  @Override
  public Iterator<String> iterator() {
    // This iterates the live list, so remove() on it changes the field.
    return includes == null ? Collections.<String>emptyList().iterator() : includes.iterator();
  }

  /**
   * The field's properties; changes to the map change the field.
   */
  public Map<String, String> getProperties() {
    if (properties == null) {
      properties = new LinkedHashMap<String, String>();
    }
    return properties;
  }

  public boolean containsProperty(String property) {
    // A key can be present with a null value. The typed getters then return their default.
    return properties != null && properties.containsKey(property);
  }

  public void setProperty(String property, String value) {
    getProperties().put(property, value);
  }

  public String getProperty(String property, String defaultValue) {
    String value = properties != null ? properties.get(property) : null;
    return value != null ? value : defaultValue;
  }

  /**
   * "true" in any case gives true, any other set value false.
   */
  public boolean getProperty(String property, boolean defaultValue) {
    String value = getProperty(property, (String) null);
    // The value is trimmed first. Any other text, such as "yes" or "1", gives false rather than
    // the default.
    return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
  }

  /**
   * A value that is no integer gives the default.
   */
  public int getProperty(String property, int defaultValue) {
    String value = getProperty(property, (String) null);
    if (value != null) {
      try {
        // The value is trimmed, so " 42 " gives 42. Text such as "4.2" or "abc" gives the default.
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**
   * A value that is no number gives the default.
   */
  public double getProperty(String property, double defaultValue) {
    String value = getProperty(property, (String) null);
    if (value != null) {
      try {
        // The value is trimmed. Anything Double.parseDouble accepts, such as "NaN" or "1e3", is
        // taken as a number.
        return Double.parseDouble(value.trim());
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  @Override
  public String toString() {
    return name + ":" + type;
  }
}
