/*
 * Derives a field's indexing, storage, faceting, wildcard, sort and highlighting settings from a
 * schema field's properties once, in the constructor, and keeps them as final values. Boolean
 * options are packed into one flags word that small accessors read back. Numeric limits are
 * clamped against fixed caps and type-dependent defaults. A sort field with a collation language
 * gets an ICU collator, which is used to produce sort keys. createField picks a concrete field
 * definition by schema type and passes this object to it, so each definition reads the same
 * settings.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.document.highlight.HighlightProperties;
import com.bradato.lucene.document.highlight.TermVectorMode;
import com.bradato.lucene.document.string.CollateFactory;
import com.bradato.lucene.util.TimeUnitUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.Collate;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.sdk.util.TimeResolution;
import com.ibm.icu.text.Collator;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Immutable once built: every public field is final and is assigned exactly once on each
 * constructor path.
 */
public final class FieldProperties {
  
  /**
   * Shared empty array used when a field includes no other fields, so includeFields is never null.
   */
  private static final SchemaField[] DEFAULT_INCLUDE_FIELDS = {};

  /**
   * Upper bound applied to sortMaxLength and indexMaxLength when doc values are stored; otherwise
   * the bound is Integer.MAX_VALUE.
   */
  private static final int MAX_DOC_VALUE_SIZE = 32766;

  /**
   * Each constant is a distinct single bit in flags, tested by exactly one accessor.
   */
  private static final long FACET_CACHE_STATIC = 1L << 2;
  private static final long FACET_CACHED = 1L << 4;
  private static final long JOIN_CACHE_STATIC = 1L << 7;
  
  /**
   * Both multivalue bits are set from isMultiValue, so they are always equal.
   */
  private static final long INDEX_MULTIVALUE = 1L << 8;
  private static final long CACHE_MULTIVALUE = 1L << 9;
  
  private static final long CACHE_COMPRESSED = 1L << 11;


  private static final long STORE_DOC_VALUES = 1L << 14;
  
  /**
   * Packed booleans, built once by OR-ing mask results in the constructor.
   */
  private final long flags;
  
  public final HighlightProperties highlight;
  
  public final SchemaField schemaField;
  
  public final SchemaField.Type schemaType; // Same as schemaField.getType().

  public final SchemaField[] includeFields;
  
  public final Tokenizer tokenizer;
  
  public final boolean storeHidden;
  
  public final boolean storeOffsets;
  
  public final int storeMaxChars;

  public final int facetMaxTerms;
  
  public final double facetOutlierFactor;
  
  public final int facetEnumFactor;
  
  public final int facetEnumMaxTerms;
  
  public final int wildcardStep;
  
  public final int wildcardMaxLength;
  
  public final boolean indexOmitNorms;
  
  public final boolean indexRelevancy;
  
  public final boolean indexLowercase;
  
  public final boolean indexTermVector;
  
  public final boolean indexTermVectorOffsets;
  
  public final boolean indexTermVectorPositions;
  
  public final int indexPrecisionStep;
  
  public final TimeResolution dateUnits;
  
  public final long dateResolution;
  
  public final boolean realTime;
    
  public final int indexMaxLength;
  
  public final int sortMaxLength;

  public final int wildcardMaxTerms;
  
  public final int wildcardMaxPhraseTerms;
  
  public final int decimalPrecision;
  
  public final int decimalScale;
  
  /**
   * Null unless the field is a sort field with a non-empty collation.language; isCollate and
   * collate both depend on this.
   */
  private final Collator collator;
  
  public FieldProperties(Schema schema, 
                         String fieldName,
                         HighlightProperties highlight) throws BradatoIOException {
    // If getField returns null, the delegated constructor throws NullPointerException at
    // field.getType().
    this(schema, schema.getField(fieldName), highlight);
  }
  
  /**
   * Reads every setting from field properties, falling back to the defaults passed to getProperty.
   * highlight must be non-null, because its mode and term vector settings are read
   * unconditionally.
   */
  public FieldProperties(Schema schema, 
                         SchemaField field,
                         HighlightProperties highlight) throws BradatoIOException {
    this.schemaField = field;
    this.schemaType = field.getType();
    this.highlight = highlight;
    this.realTime = field.isRealTime();
    this.storeOffsets = highlight.mode == TermVectorMode.OFFSETS;
    if (field.isTokenized()) {
      // Only tokenized fields get a tokenizer; the rest keep null, which createVarCharField uses
      // to choose a string definition over a text one.
      this.tokenizer = highlight.getTokenizer(field.getTokenizerName());
    } else {
      this.tokenizer = null;
    }
    
    // See if this sort field is collated
    if (field.isSort()) {
      // An empty language, which is the default, turns collation off even for sort fields.
      String lang = field.getProperty("collation.language", "");
      if (lang.length() > 0) {
        String country = field.getProperty("collation.country", "");
        String variant = field.getProperty("collation.variant", "");
        // Country and variant default to empty, so setting only the language gives a locale with
        // no region or variant.
        Locale locale = new Locale(lang, country, variant);
        Collate collate = new Collate(null);
        String strength = field.getProperty("collation.strength", (String)null);
        if (strength != null) {
          // Strength and decomposition names are upper-cased before valueOf, so "primary" matches
          // PRIMARY; an unknown name throws IllegalArgumentException.
          collate.setStrength(Collate.Strength.valueOf(strength.toUpperCase()));
        }
        String decomposition = field.getProperty("collation.decomposition", (String)null);
        if (decomposition != null) {
          collate.setDecomposition(Collate.Decomposition.valueOf(decomposition.toUpperCase()));
        }
        this.collator = CollateFactory.getCollator(locale, collate);
      } else {
        this.collator = null;
      }
    } else {
      this.collator = null;
    }
        
    this.storeMaxChars = field.getProperty("store.maxChars", Integer.MAX_VALUE);
    this.storeHidden = field.getProperty("store.hidden", false);


    // The enum factor is capped at 200; with no override it defaults to 132 when facet.enum is on
    // and to 100 otherwise.
    this.facetEnumFactor = Math.min(facetEnumFactor(field), 200);
    // Takes the smaller of the field limit and the type limit. For example, enumMaxTerms 20000 on
    // a STRING field becomes 16384, and any non-STRING type yields at most 0.
    this.facetEnumMaxTerms = Math.min(facetEnumMaxTerms(field), facetEnumMaxTerms(schemaType));
    this.facetMaxTerms = field.getProperty("facet.maxTerms", Integer.MAX_VALUE);
    this.facetOutlierFactor = field.getProperty("facet.outlierFactor", 2.0);
    // Precision is capped at 38. DECIMAL scale is capped at that precision, so precision 10 with
    // scale 12 gives scale 10; MONEY always uses scale 4, and other types use 0.
    this.decimalPrecision = Math.min(38, field.getProperty("decimal.precision", 38));
    if (schemaType == SchemaField.Type.DECIMAL) {
      this.decimalScale = Math.min(decimalPrecision, field.getProperty("decimal.scale", 0));
    } else if (schemaType == SchemaField.Type.MONEY) {
      this.decimalScale = 4;
    } else {
      this.decimalScale = 0;
    }
    
    // Computed before the flags word because it also sets the length caps further down.
    boolean storeDocValues = storeDocValues(field);

    // Set the flags word
    this.flags = mask(FACET_CACHED, facetCached(field)) |
                 mask(CACHE_COMPRESSED, cacheCompressed(field)) |
                 mask(STORE_DOC_VALUES, storeDocValues) |
                 mask(INDEX_MULTIVALUE, field.isMultiValue()) |
                 mask(CACHE_MULTIVALUE, field.isMultiValue()) |
                 mask(FACET_CACHE_STATIC, isCacheStatic(field, "facet.cachePolicy")) |
                 mask(JOIN_CACHE_STATIC,isCacheStatic(field, "join.cachePolicy"));



    this.indexLowercase = field.isLowerCase();
    this.wildcardMaxTerms = field.getProperty("wildcard.maxTerms", -1);
    this.wildcardMaxPhraseTerms = field.getProperty("wildcard.maxPhraseTerms", 5000);

    // Only "prefix", in any case, enables the prefix wildcard settings below; any other value,
    // including the default, sets them to 0 for non-DECIMAL types.
    String wildcardMode = field.getProperty("wildcard.mode", "default").toLowerCase();

    // The configured or default step is capped at 63. INTEGER and FLOAT default to 4; LONG,
    // DOUBLE, DATE, MONEY, POINT and SHAPE default to 6; all other types default to 0.
    int precisionStep = Math.min(63, field.getProperty("index.precisionStep", defaultPrecisionStep(schemaType)));
    if (schemaType == SchemaField.Type.DECIMAL) {
       // DECIMAL ignores wildcard.mode. Its wildcard step is half the decimal precision step,
       // rounded up, so 7 gives 4 and the default 0 gives 0. Its max length is fixed at 64, and
       // its index precision step is 0.
       this.wildcardStep = (field.getProperty("decimal.precisionStep", precisionStep) + 1) / 2; 
       this.wildcardMaxLength = 64;
       this.indexPrecisionStep = 0; 
    } else {
      
      if (wildcardMode.equals("prefix")) {
        this.wildcardStep = field.getProperty("wildcard.step", 2);
        // Prefix mode defaults to step 2 and max length 10, and the length is capped at 64.
        this.wildcardMaxLength = Math.min(64, field.getProperty("wildcard.maxLength", 10));
        this.indexPrecisionStep = precisionStep;
      } else {
        this.wildcardStep = 0;
        this.wildcardMaxLength = 0;
        this.indexPrecisionStep = precisionStep;
      }
    }

    int maxLength = storeDocValues ? MAX_DOC_VALUE_SIZE : Integer.MAX_VALUE;
    
    // index.maxLength defaults to 4096 here, so a doc-value field with index.maxLength 50000 gets
    // 32766.
    this.sortMaxLength = Math.min(maxLength, field.getProperty("index.maxLength", 4096));
    // Facet, sort and untokenized indexed fields share the sort cap. Other fields have no default
    // limit beyond the doc-value cap.
    if (field.isFacet() || field.isSort() || (field.isIndexed() && !field.isTokenized())) {
      this.indexMaxLength = sortMaxLength;
    } else {
      this.indexMaxLength = Math.min(maxLength, field.getProperty("index.maxLength", Integer.MAX_VALUE));
    }
    
    // Real-time fields always omit norms and drop relevancy, whatever index.omitNorms and
    // index.relevancy say.
    if (realTime) {
      this.indexOmitNorms = true;
      this.indexRelevancy = false;
    } else {
      this.indexOmitNorms = field.getProperty("index.omitNorms", false);
      this.indexRelevancy = field.getProperty("index.relevancy", true);
    }
    
    // Resolution defaults to seconds; dateResolution is the length of one such unit, as returned
    // by toMillis.
    this.dateUnits = TimeUnitUtils.getTimeUnit(field, "date.resolution", "seconds");
    this.dateResolution = TimeUnitUtils.toMillis(dateUnits, 1L);
    
        
    this.indexTermVector = highlight.indexTermVector(field);
    this.indexTermVectorPositions = highlight.indexTermVectorPositions(field);
    this.indexTermVectorOffsets = highlight.indexTermVectorOffsets(field);
    
    // Get the list of include fields
    int includeCount = field.getIncludedFieldCount();
    // The root field itself enters the map first, so includeFields starts with this field,
    // followed by its includes in depth-first order.
    if (includeCount > 0) {
      LinkedHashMap<String, SchemaField> fields = new LinkedHashMap<>();
      addIncludeFields(fields, schema, field);
      this.includeFields = fields.values().toArray(new SchemaField[fields.size()]);
    } else {
      this.includeFields = DEFAULT_INCLUDE_FIELDS;
    }
  }

  /**
   * Walks include references depth first, keyed by field name. A name already in the map stops the
   * walk, so each field is kept once and include cycles end instead of recursing forever. A name
   * the schema cannot resolve throws an INCONSISTENT_ERROR exception.
   */
  private static void addIncludeFields(LinkedHashMap<String, SchemaField> fields,
                                       Schema schema,
                                       SchemaField root) throws BradatoIOException {

    if (!fields.containsKey(root.getName())) {
      fields.put(root.getName(), root);
      
      if (root.getIncludedFieldCount() != 0) {
        // Iterating root yields the names of the fields it includes.
        for (String fieldName : root) {
          SchemaField field = schema.getField(fieldName);
          if (field != null) {
            addIncludeFields(fields, schema, field);
          } else {
            throw new BradatoIOException(SchemaError.INCONSISTENT_ERROR, "Include field does not exist: %s", fieldName);
          }
        }
      }
    }
  }


  /**
   * Returns true if this field is sorted using a collated sort.
   */
  public boolean isCollate() {
    return collator != null;
  }

  /**
   * Collate the specified string using the collator for this field, or null if this
   * field is not collated.
   */
  public byte[] collate(String value) {
    if (this.collator != null && value != null) {
      // ICU collation key bytes compare in collation order, so callers can sort them as plain byte
      // arrays; a null value gives null.
      return this.collator.getCollationKey(value).toByteArray();
    } else {
      return null;
    }
  }

  /**
   * Returns true if values should be cached using compressed encoding.
   */
  public boolean cacheCompressed() {
    return (this.flags & CACHE_COMPRESSED) != 0;
  }
  
  /**
   * Returns true if this field may have multiple values.
   */
  public boolean indexMultiValue() {
    return (this.flags & INDEX_MULTIVALUE) != 0;
  }
  
  /**
   * Returns true if this field may have only a single value.
   */
  public boolean indexSingleValue() {
    // Exact complement of indexMultiValue.
    return (this.flags & INDEX_MULTIVALUE) == 0;
  }
  
  /**
   * Returns true if this field may have multiple values.
   */
  public boolean cacheMultiValue() {
    return (this.flags & CACHE_MULTIVALUE) != 0;
  }
  
  /**
   * Returns true if the facet cache for this field should only 
   * use the static cache.
   */
  public boolean facetCacheStatic() {
    return (this.flags & FACET_CACHE_STATIC) != 0;
  }


  /**
   * Returns true if the join cache for this field should only 
   * use the static cache.
   */
  public boolean joinCacheStatic() {
    return (this.flags & JOIN_CACHE_STATIC) != 0;
  }
  
  /**
   * Returns true if this field is stored using doc values.
   */
  public boolean storeDocValues() {
    return (this.flags & STORE_DOC_VALUES) != 0;
  }

  /**
   * Returns true if the facets should be cached for this field.
   */
  public boolean facetCached() {
    return (this.flags & FACET_CACHED) != 0;
  }
    
  public Tokenizer getTokenizer() {
    return this.tokenizer;
  }
  
  /**
   * Needs a tokenized field, since tokenizer is null otherwise. A BradatoException from the
   * tokenizer is wrapped so that callers handle a single checked type.
   */
  public Tokenizer getIngestTokenizer(Locale locale) throws BradatoIOException {
    try {
      return tokenizer.getIngestTokenizer(schemaField, locale);
    } catch (BradatoException e) {
      throw new BradatoIOException(e);
    }
  }
  
  private static boolean isCacheStatic(SchemaField field, String property) {
    // Only "static", in any case, selects the static cache; the default "soft" and every other
    // value do not.
    String v = field.getProperty(property, "soft");
    return "static".equals(v.toLowerCase());
  }

  private static long mask(long mask,
                           SchemaField field,
                           String name,
                           boolean defaultValue) {
    return mask(mask, field.getProperty(name, defaultValue));
  }
  
  private static long mask(long mask,
                           boolean flag) {
    // Returns the bit when flag is set and 0 otherwise, so the results can be OR-ed into flags.
    return flag ? mask : 0L; 
  }

  private static int defaultPrecisionStep(SchemaField.Type t) {
    switch (t) {
      case INTEGER:
      case FLOAT:
        return 4;
      case LONG:
      case DOUBLE:
      case DATE:
      case MONEY:
      case POINT:
      case SHAPE:
        return 6;
      case DECIMAL:
        return 0;
      default:
        return 0;
    }
  }
  
  private static int facetEnumFactor(SchemaField field) {
    if (field.getProperty("facet.enum", false)) {
      return field.getProperty("facet.enumFactor", 132);
    } else {
      return field.getProperty("facet.enumFactor", 100);
    }
  }

  /**
   * Without facet.enum the field limit is 0, which makes facetEnumMaxTerms 0 for every type.
   */
  private static int facetEnumMaxTerms(SchemaField field) {
    if (field.getProperty("facet.enum", false)) {
      return field.getProperty("facet.enumMaxTerms", 1024);
    } else {
      return 0;
    }
  }
  
  private static int facetEnumMaxTerms(SchemaField.Type type) {
    if (type == SchemaField.Type.STRING) {
      return 16384;
    } else {
      return 0;
    }
    
  }

  /**
   * Dynamic fields compress their cache unless cache.compressed says otherwise; other fields do
   * not by default.
   */
  private static boolean cacheCompressed(SchemaField field) {
    if (field.isDynamic()) {
      return field.getProperty("cache.compressed", true);
    } else {
      return field.getProperty("cache.compressed", false);
    }
  }
  
  private static boolean storeDocValues(SchemaField field) {
    if (field.getType() == SchemaField.Type.TEXT) {
      // TEXT fields never store doc values.
      return false;
    } else {
      return field.getProperty("store.docValues", false);
    }
  }
  
  /**
   * POINT and SHAPE fields are never facet-cached, whatever facet.cached says; other types are
   * cached by default.
   */
  private static boolean facetCached(SchemaField field) {
    SchemaField.Type type = field.getType();
    if (type == SchemaField.Type.POINT) {
      return false;
    } else if (type == SchemaField.Type.SHAPE) {
      return false;
    } else {
      return field.getProperty("facet.cached", true);
    }
  }
  
  /**
   * Indexed fields with a tokenizer become text definitions. Everything else, including unindexed
   * tokenized fields, becomes a string definition.
   */
  private FieldDef createVarCharField(String fieldName) {
    if (schemaField.isIndexed() && tokenizer != null) {
      return new TextFieldInfo(fieldName, this);
    } else {
      return new StringFieldInfo(fieldName, this);
    }
  }
  
  /**
   * STRING, TEXT and REFERENCE share the variable-character path. BOOLEAN has its own definition.
   * Any type not listed returns null.
   */
  public FieldDef createField(String fieldName) {
    switch (schemaType) {
      case INTEGER:
        return new IntegerFieldInfo(fieldName, this);
      case FLOAT:
        return new FloatFieldInfo(fieldName, this);
      case LONG:
        return new LongFieldInfo(fieldName, this);
      case DOUBLE:
        return new DoubleFieldInfo(fieldName, this);
      case DATE:
        return new DateFieldInfo(fieldName, this);
      case MONEY:
        return new MoneyFieldInfo(fieldName, this);
      case POINT:
        return new PointFieldInfo(fieldName, this);
      case SHAPE:
        return new ShapeFieldInfo(fieldName, this);
      case DECIMAL:
        return new DecimalFieldInfo(fieldName, this);
      case STRING:
        return createVarCharField(fieldName);
      case TEXT:
        return createVarCharField(fieldName);
      case REFERENCE:
        return createVarCharField(fieldName);
      case BOOLEAN:
        return new BooleanFieldInfo(fieldName, this);
      default :
        return null;
    }
  }

}
