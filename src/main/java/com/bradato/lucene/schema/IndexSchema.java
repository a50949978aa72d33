package com.bradato.lucene.schema;

import com.bradato.lucene.LuceneFields;
import com.bradato.lucene.document.FieldSource;
import com.bradato.lucene.document.StoredFieldSource;
import com.bradato.lucene.document.highlight.HighlightProperties;
import com.bradato.lucene.index.document.IndexDocument;
import com.bradato.platform.tokenizer.TokenizerRepository;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.FieldInfo;

/**
 * Bradato index schema
 */
public final class IndexSchema implements Iterable<FieldDef>, FieldSource {
  /**
   * An empty trace is shared and set on unknown-field errors, so that frequent lookup failures
   * skip the cost of capturing a stack.
   */
  protected static final StackTraceElement[] NULL_STACK_TRACE = new StackTraceElement[0];
  private static final BradatoLogger log = BradatoLogger.getLogger(IndexSchema.class);
  private static final FieldDef[] DEFAULT_FIELD_INFOS_ARRAY = new FieldDef[0];
  private static final DynamicField[] DEFAULT_DYNAMIC_FIELDS = new DynamicField[0];
  protected static final FieldSource[] DEFAULT_STORED_FIELDS = new FieldSource[0];
  
  private final Schema schema;

  /**
   * The map is concurrent because dynamic fields are added lazily after construction while readers
   * look up without a lock. Keys are lowercase names, except the fixed dot-prefixed entries.
   */
  private final Map<String, FieldDef> fields = new ConcurrentHashMap<>();
  
  private final FieldDef[] defaultValues;
  private final FieldDef[] realTimeDefaults;
  private final FieldDef[] compositeFields;
  private final DynamicField[] dynamicFields;
  private final boolean realTimeFields;
  private final HighlightProperties highlightProperties;
  private final FieldSource[] storedFields;

  /**
   * Constructor
   * 
   * @param schema schema
   * @param tokenizerRepository tokenizer repository
   * @throws BradatoIOException if the schema specification is invalid
   */
  public IndexSchema(final Schema schema, final TokenizerRepository tokenizerRepository) throws BradatoIOException {
    if(schema == null) throw new BradatoIOException(SchemaError.SCHEMA_NOT_SPECIFIED, "Schema not specified");
    this.schema = schema;
    this.realTimeFields = schema.containsRealTimeFields();
    this.highlightProperties = new HighlightProperties(tokenizerRepository);
    
    // Fixed fields
    this.fields.put(".id", new IdFieldInfo(new FieldProperties(schema, ".id", this.highlightProperties)));
    // Zone uses the ".fields" properties rather than ".zone" ones.
    this.fields.put(".zone", new ZoneFieldInfo(new FieldProperties(schema, ".fields", this.highlightProperties)));
    this.fields.put(".fields", new FieldNamesInfo(this, new FieldProperties(schema, ".fields", this.highlightProperties)));
  
    List<FieldDef> defaults = null;
    List<FieldDef> realtime = null;
    List<FieldDef> composite = null;
    List<DynamicField> dynamics = new ArrayList<DynamicField>();
    List<FieldSource> stored = new ArrayList<FieldSource>();
    // Stored output always starts with score, id and zone, before any schema fields, and addFields
    // emits them in this order.
    stored.add(new StoredFieldSource(".score"));
    stored.add(new StoredFieldSource(".id"));
    stored.add(new StoredFieldSource(".zone"));
    
    for(final SchemaField field : schema) {
      
      final String name = field.getName();
      final HighlightProperties highlightProperties = HighlightProperties.valueOf(schema, field, this.highlightProperties);
      final FieldProperties props = new FieldProperties(schema, field, highlightProperties);
      
      // Error checks
      if(field.getType() == SchemaField.Type.TEXT) {
        // Text fields may not facet, and indexed text must be tokenized. Either case fails the
        // whole schema.
        if(field.isFacet()) throw new BradatoIOException(SchemaError.INCONSISTENT_ERROR, "text fields do not support faceting: %s", field);
        if(field.isIndexed() && !field.isTokenized()) throw new BradatoIOException(SchemaError.INCONSISTENT_ERROR, "text fields must be tokenized: %s", field);
      }
      
      if(field.isDynamic()) {
        
        // Dynamic fields are kept as patterns and turned into concrete fields on first lookup, so
        // they cannot be composite.
        if(props.includeFields.length > 0) {
          throw new BradatoIOException(SchemaError.INCONSISTENT_ERROR, "Dynamic field cannot include other fields: %s", field);
        }
        
        final DynamicField dynField = new DynamicField(name, props);
        dynamics.add(dynField);
        // A dynamic field that is stored and not hidden is itself added as a stored source,
        // covering every name it matches.
        if(field.isStored() && ! props.storeHidden) stored.add(dynField); 
      
      } else {
        
        FieldDef indexField = props.createField(name);
        if(indexField != null) {
          // Static fields are keyed lowercase, so lookups must lowercase the name as well.
          this.fields.put(name.toLowerCase(), indexField);
          
          // Stored fields
          if(indexField.isDisplayEnabled()) {
            if(props.storeHidden == false) stored.add(new StoredFieldSource(field.getName()));
          }
          
          // Composite fields get no default value and go only into compositeFields, never into the
          // default lists.
          if(props.includeFields.length > 0) {
            
            if(field.isRealTime()) {
              throw new BradatoIOException(SchemaError.REAL_TIME_FIELD_ERROR, "Real time field cannot include other fields: %s", name);
            }
            
            if(field.getDefaultValue() != null) {
              throw new BradatoIOException(SchemaError.INCONSISTENT_ERROR, "Field that includes other fields cannot have a default value: %s", name);
            } else if(!field.isTokenized()) {
              throw new BradatoIOException(SchemaError.INCONSISTENT_ERROR, "Field that includes other fields must be tokenized string field: %s", name);
            } 

            composite = add(composite, indexField);
          } else {
            
            // The schema default overrides whatever default the FieldDef was built with. A field
            // only counts as having a default if one ends up non-null.
            if(field.getDefaultValue() != null) indexField.setDefaultValue(field.getDefaultValue());
            if(indexField.getDefaultValue() != null) {
              if(field.isRealTime()) {
                realtime = add(realtime, indexField);
              } else {
                defaults = add(defaults, indexField);
              }
            }
          }
        } else {
          throw new BradatoIOException(SchemaError.UNSUPPORTED_FIELD_TYPE, "Field type not supported: %s", field.getType());
        }
      }
    }
    
    // Null lists become the shared empty array, so the getters never return null.
    this.defaultValues = toArray(defaults);
    this.compositeFields = toArray(composite);
    this.realTimeDefaults = toArray(realtime);
    this.dynamicFields = dynamics.toArray(DEFAULT_DYNAMIC_FIELDS);
    this.storedFields = stored.toArray(DEFAULT_STORED_FIELDS);
  }
  
  public HighlightProperties getHighlightProperties() {
    return this.highlightProperties;
  }
  
  @Override
  public void addFields(final FieldSource.Output output, final ClauseContext context, final String group, final String name) throws IOException {
    for(final FieldSource s : this.storedFields) {
      s.addFields(output, context, group, name);
    }
  }

  /**
   * Get a dynamic field for the specified name
   * 
   * @param name field name
   * @return dynamic field definition, or null if no dynamic field matches
   */
  private DynamicField getDynamicField(final String name) {
    for(int i = 0; i < this.dynamicFields.length; i++) {
      if(this.dynamicFields[i].matches(name)) return this.dynamicFields[i];
    }
    return null;
  }
  
  public FieldDef[] getDefaultValues() {
    return this.defaultValues;
  }

  /**
   * Add default values to a document
   * 
   * @param source source document
   * @param dest dest document
   * @return map of field names to default values, or null if none
   */
  public Map<String, IngestFieldValue> addDefaultValues(final IngestDocument source, final IndexDocument dest) throws IOException {
    Map<String, IngestFieldValue> defaults = null;
    // A default is added only when the source lacks the field entirely. The result stays null when
    // no default was applied.
    for(final FieldDef field : this.defaultValues) {
      if(!source.containsField(field.name)) {
        if(defaults == null) defaults = new HashMap<String, IngestFieldValue>();
        final IngestFieldValue defaultValue = field.getDefaultValue();
        defaults.put(field.name, defaultValue);
        dest.add(field, dest.getLocale(), defaultValue);
      }
    }
    
    return defaults;
  }
  
  /**
   * Get the list of real time field defaults
   * 
   * @return real time field default fields
   */
  public FieldDef[] getRealTimeFieldDefaults() {
    return this.realTimeDefaults;
  }
  
  /**
   * Get the list of fields that include other fields
   * 
   * @return list of fields that include other fields
   */
  public FieldDef[] getCompositeFields() {
    return this.compositeFields;
  }
  
  /**
   * Get the schema name
   * 
   * @return name
   */
  public String getName() {
    return this.schema.getName();
  }
  
  /**
   * Does the schema contain real time fields?
   * 
   * @return true if the schema contain real time fields
   */
  public boolean containsRealTimeFields() {
    return this.realTimeFields;
  }

  /**
   * Get the schema
   * 
   * @return schema
   */
  public Schema getSchema() {
    return this.schema;
  }
  
  /**
   * Get the schema field, or null if not present
   * 
   * @param name field name
   * @return schema field or null
   */
  public SchemaField getSchemaField(final String name) {
    return this.schema.getField(name);
  }
  
  /**
   * Get the field definitions
   * 
   * @return field definitions
   */
  @Override
  public Iterator<FieldDef> iterator() {
    return fields.values().iterator();
  }
  
  /**
   * Get the default search field, or null of not defined
   * 
   * @return default search field or null
   */
  public FieldDef getDefaultField() {
    return getFieldOrNull(this.schema.getDefaultSearchField());
  }
  
  /**
   * Get the Lucene field by name
   * 
   * @param info field info
   * @return field
   */
  public FieldDef getField(final FieldInfo info) {
    return LuceneFields.isCompositeField(info.name) ? 
      getLuceneField(LuceneFields.getCompositeName(info.name)) : getLuceneField(info.name);
  }
  
  /**
   * Get the Lucene field by name
   * 
   * @param luceneField Lucene field name
   * @return field
   */
  public FieldDef getLuceneField(final String luceneField) {
    
    final int length = luceneField.length();
    // Internal names start with '.' and are looked up as they are. Other names end with a
    // four-character suffix "(TV)": '(', then the field-type char, the value-type char and ')'.
    // For example, "title(sS)" gives the name "title", type 's' and subtype 'S'.
    if(luceneField.charAt(0) == '.') {
      return this.fields.get(luceneField);
    } else if(luceneField.charAt(length - 1) == ')') {
      
      final char type = luceneField.charAt(length - 3);
      final char subType = luceneField.charAt(length - 2);
      
      // The name keeps its case here, so it must already be the lowercase key used by the map.
      return getLuceneField(luceneField.substring(0, length -4), type, subType);
    } else {
      throw new IllegalArgumentException("Unsupported Lucene Field Name: " + luceneField);
    }
  }
  
  private FieldDef getLuceneField(final String name, final char fieldType, final char valueType) {
    FieldDef field = this.fields.get(name);
    if(field != null) {
      final FieldType type = field.getType();
      // A field whose type code differs from the suffix yields null, not an exception. The value
      // type is not checked.
      if(type.fieldType() == fieldType) {
        return field;
      }
    } else {
      field = initializeField(name);
      if(field != null) {
        final FieldType type = field.getType();
        if(type.fieldType() == fieldType) {
          return field;
        }
      }
    }
    
    return null;
  }

  /**
   * Get the index field, or null if not registered
   * 
   * @param name field name
   * @return field or null
   */
  public FieldDef getIndexField(final String name) {
    final FieldDef field = getFieldOrNull(name);
    // Internal fields such as ".id" are hidden from this lookup.
    return ((field != null) && !field.isInternal()) ? field : null;
  }
 
  /**
   * Get the field or null if not registered
   * 
   * @param name field name
   * @return field or null
   */
  public FieldDef getFieldOrNull(final String name) {
    if(name != null) {
      final FieldDef field = this.fields.get(name.toLowerCase());
      // When no field is registered, the name may still match a dynamic field, which is then
      // created and cached.
      return  (field != null) ? field : initializeField(name);
    } else {
      return null;
    }
  }
  
  /**
   * Get the field by name, throwing an exception if not registered
   * 
   * @return field
   * @throws BradatoIOException if the field is not registered
   */
  public FieldDef getField(final String name) throws BradatoIOException {
    if(name != null) {
      final FieldDef field = this.fields.get(name.toLowerCase());
      if(field != null) return field;
      
      final FieldDef newField = initializeField(name);     
      if(newField != null) return newField;
      
      final BradatoIOException e = new BradatoIOException(SchemaError.UNKNOWN_FIELD_ERROR, "Field not defined in schema '%s'", name);
      e.setStackTrace(NULL_STACK_TRACE);
      throw e;
    } else {
      throw new BradatoIOException(SchemaError.UNKNOWN_FIELD_ERROR, "Field not specified");
    }
  }
  
  /**
   * Get the join field
   * 
   * @param name field name
   * @throws BradatoIOException if the field is not registered
   */
  public FieldDef getJoinField(final String name) throws BradatoIOException {
    FieldDef field;
    try {
    	field = getField(name);
    } catch(BradatoIOException e) {
    	throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY, e, "Field %s cannot be used as join field: not defined in schema", name);
    }
    
    if(field.isJoinEnabled()) return field;
    throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY, "Field %s cannot be used as join field: not defined as joinable in schema", name);
  }
  
  private FieldDef initializeField(final String name) {
    // Only names valid as static field names can instantiate a dynamic field. An empty name
    // returns null before any pattern is tried, and so does an internal name (starting with '.'):
    // the fixed ones are registered, the virtual ones (.score, .random, ...) are not fields.
    if(name.length() == 0 || name.charAt(0) == '.' || !SchemaField.isValidStaticField(name)) return null;
    
    final DynamicField df = getDynamicField(name);
    if(df != null) {
      final String nameLowerCase = name.toLowerCase();
      
      // The check and put run under a lock so that concurrent first lookups create and publish a
      // single FieldDef per name.
      synchronized(this) {
        // Make sure it wasn't added in the meantime
        FieldDef field = this.fields.get(nameLowerCase);
        if(field == null) {
          field = df.createField(nameLowerCase);
          if(field != null) this.fields.put(nameLowerCase, field);
        }
        
        return field;
      }
    }
    
    return null;
  }
  
  /**
   * The list is created lazily, so the caller must use the returned list.
   */
  private static List<FieldDef> add(List<FieldDef> list, final FieldDef field) {
    if(list == null) list = new ArrayList<FieldDef>();
    list.add(field);
    return list;
  }
  
  /**
   * Convert the list to an array, handling null
   * 
   * @param list list or null
   * @return array
   */
  private static FieldDef[] toArray(final List<FieldDef> list) {
    if(list == null) return DEFAULT_FIELD_INFOS_ARRAY;
    return list.toArray(new FieldDef[list.size()]);
  }
}
