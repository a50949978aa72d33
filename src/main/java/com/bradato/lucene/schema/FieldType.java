package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.BinaryField;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.document.cache.DateField;
import com.bradato.lucene.document.cache.DecimalField;
import com.bradato.lucene.document.cache.DoubleField;
import com.bradato.lucene.document.cache.FloatField;
import com.bradato.lucene.document.cache.IntegerField;
import com.bradato.lucene.document.cache.LongField;
import com.bradato.lucene.document.cache.MoneyField;
import com.bradato.lucene.document.cache.PointField;
import com.bradato.lucene.document.cache.ShapeField;
import com.bradato.lucene.document.cache.StringField;
import com.bradato.sdk.schema.SchemaField;

import java.io.IOException;

/**
 * Enumeration of field types.
 */
public enum FieldType {

  /**
   * The character code is part of every encoded Lucene field name, so changing it changes the
   * names that encodeFieldName builds.
   */
  BOOLEAN('b') {
    public CacheField newField(String fieldName) {
      return new BooleanField(fieldName);
    }

    // Any nonzero bit pattern is read as true.
    public void addNumeric(long bits, FieldCollector dest, int doc) throws IOException {
      dest.addBoolean(doc, bits != 0L);
    }
    
    public String toString() {
      return "boolean";
    }
  },
  
  /**
   * Integer field type.
   */
  INTEGER('i', NumericType.INTBITS) {
    
    public CacheField newField(String fieldName) {
      return new IntegerField(fieldName);
    }
    
    public void addNumeric(long bits, FieldCollector dest, int doc) throws IOException {
      // Only the low 32 bits are kept; INTBITS types are expected to carry int-sized values.
      dest.addInteger(doc, (int)bits);
    }
    
    public String toString() {
      return "int";
    }
  },

  /**
   * Long field type.
   */
  LONG('I', NumericType.LONGBITS) {
    
    public CacheField newField(String fieldName) {
      return new LongField(fieldName);
    }
    
    public void addNumeric(long bits, FieldCollector dest, int doc) throws IOException {
      dest.addLong(doc, bits);
    }
    
    public String toString() {
      return "long";
    }
  },

  /**
   * Money field type.
   */
  MONEY('m', NumericType.LONGBITS) {
    
    public int scale() {
      return 4;
    }
    
    public void addNumeric(long bits, FieldCollector dest, int doc) throws IOException {
      dest.addMoney(doc, bits);
    }
    
    public CacheField newField(String fieldName) {
      return new MoneyField(fieldName);
    }
    
    public String toString() {
      return "money";
    }
  },

  /**
   * Decimal field type.
   */
  DECIMAL('n', true /* Numeric*/) {
    
    public CacheField newField(String fieldName) {
      return new DecimalField(fieldName);
    }
    
    public String toString() {
      return "decimal";
    }
  },
  
  /**
   * Float field type.
   */
  FLOAT('f', NumericType.INTBITS) {
    public CacheField newField(String fieldName) {
      return new FloatField(fieldName);
    }
    
    public void addNumeric(long bits, FieldCollector dest, int doc) throws IOException {
      dest.addFloat(doc, NumberUtils.bitsToFloat((int)bits));
    }
    
    public String toString() {
      return "float";
    }
  },
  
  /**
   * Double field type.
   */
  DOUBLE('F', NumericType.LONGBITS) {
    
    public CacheField newField(String fieldName) {
      return new DoubleField(fieldName);
    }

    public void addNumeric(long bits, FieldCollector dest, int doc) throws IOException {
      dest.addDouble(doc, NumberUtils.bitsToDouble(bits));
    }
    
    public String toString() {
      return "double";
    }
  },

  STRING('s') {
    public CacheField newField(String fieldName) {
      return new StringField(fieldName);
    }
    
    public String toString() {
      return "String";
    }
  },
  
  BINARY('x') {
    public CacheField newField(String fieldName) {
      return new BinaryField(fieldName);
    }
    
    public String toString() {
      return "Binary";
    }
  },
  
  POINT('p') {
    public CacheField newField(String fieldName) {
      return new PointField(fieldName);
    }
    
    public String toString() {
      return "Point";
    }
  },
  
  SHAPE('g') {
    public CacheField newField(String fieldName) {
      return new ShapeField(fieldName);
    }
    
    public String toString() {
      return "Shape";
    }
  },

  /**
   * Date field represented by a Long inside the Lucene.
   */
  DATE('t', NumericType.LONGBITS, false) {
    
    public CacheField newField(String fieldName) {
      return new DateField(fieldName);
    }

    public void addNumeric(long bits, FieldCollector dest, int doc) throws IOException {
      dest.addDate(doc, bits);
    }
    
    public String toString() {
      return "Date";
    }
  };

  private final boolean numeric;
  private final NumericType numtype;
  private final char fieldType;
  
  private FieldType(char fieldType) {
    this(fieldType, NumericType.BYTESREF, false);
  }

  private FieldType(char fieldType, boolean numeric) {
    this(fieldType, NumericType.BYTESREF, numeric);
  }
 
  /**
   * Giving a NumericType marks the type as numeric; the char-only constructor uses BYTESREF and
   * marks it non-numeric.
   */
  private FieldType(char fieldType, NumericType ntype) {
    this(fieldType, ntype, true);
  }
  
  private FieldType(char fieldType, NumericType ntype, boolean numeric) {
    this.fieldType = fieldType;
    this.numtype = ntype;
    this.numeric = numeric;
  }
  
  /**
   * Returns the character code for this Field type.
   */
  public char fieldType() {
    return fieldType;
  }
  
  /**
   * Returns true if this field type is numeric.
   */
  public boolean isNumeric() {
    return numeric;
  }
  
  /**
   * Returns the numeric type for this Field type.
   */
  public NumericType numericType() {
    return numtype;
  }
  
  /**
   * Returns a new object suitable for managing the contents of the Field.
   */
  public abstract CacheField newField(String fieldName);


  /**
   * Returns the scale for this field type.
   */
  public int scale() {
    return 0;
  }

  /**
   * Stores a numeric value in the specified sink.
   */
  public void addNumeric(long bits, FieldCollector dest, int doc) throws IOException {
    // Types that do not override this, such as STRING, DECIMAL, POINT, SHAPE and BINARY, throw
    // here.
    throw new UnsupportedOperationException();
  }
  
  private String encodeFieldName(String fieldName, char prefix) {
    StringBuilder buffer = new StringBuilder(fieldName.length() + 4);
    // For example, "Title" on STRING with prefix 'N' becomes "title(sN)". The field name is
    // lower-cased with the default locale, and the type code keeps different types apart under the
    // same name.
    buffer.append(fieldName.toLowerCase()).append('(').append(this.fieldType).append(prefix).append(')');
    return buffer.toString();
  }
  
  /**
   * Returns the Lucene field name for a facet field of this type.
   */
  public String facetFieldName(String fieldName) {
    return this.encodeFieldName(fieldName, 'N');
  }
  
  /**
   * Returns the Lucene field name for a facet field of this type.
   */
  public String facetFieldName(String fieldName, boolean lucLower) {
    if (lucLower) {
      // Lower-case suffixes mark the lucLower variant of each name; the one-argument forms always
      // use the upper-case suffix.
      return this.encodeFieldName(fieldName, 'n');
    } else {
      return this.encodeFieldName(fieldName, 'N');
    }
  }
  
  /**
   * Returns the Lucene field name for a sort field of this type.
   */
  public String sortFieldName(String fieldName) {
    return this.encodeFieldName(fieldName, 'S');
  }
  
  /**
   * Returns the Lucene field name for a sort field of this type.
   */
  public String sortFieldName(String fieldName, boolean lucLower) {
    if (lucLower) {
      return this.encodeFieldName(fieldName, 's');
    } else {
      return this.encodeFieldName(fieldName, 'S');
    }
  }
  
  /**
   * Returns the Lucene field name for a wildcard field of this type.
   */
  public String wildcardFieldName(String fieldName) {
    return encodeFieldName(fieldName, 'W');
  }
  
  /**
   * Returns the Lucene field name for a wildcard field of this type.
   */
  public String wildcardFieldName(String fieldName, boolean lucLower) {
    if (lucLower) {
      return this.encodeFieldName(fieldName, 'w');
    } else {
      return this.encodeFieldName(fieldName, 'W');
    }
  }
  
  /**
   * Returns the Lucene field name for a token field of this type.
   */
  public String tokenFieldName(String fieldName, boolean lucLower) {
    if (lucLower) {
      return encodeFieldName(fieldName, 't');
    } else {
      return encodeFieldName(fieldName, 'T');
    }
  }
  
  /**
   * Returns the name of a shape field containing the min x values.
   */
  public String minXFieldName(String fieldName) {
    return encodeFieldName(fieldName, 'x');
  }
  
  /**
   * Returns the name of a shape field containing the max x values.
   */
  public String maxXFieldName(String fieldName) {
    return encodeFieldName(fieldName, 'X');
  }
  
  /**
   * Returns the name of a shape field containing the min y values.
   */
  public String minYFieldName(String fieldName) {
    return encodeFieldName(fieldName, 'y');
  }
  
  /**
   * Returns the name of a shape field containing the max y values.
   */
  public String maxYFieldName(String fieldName) {
    return encodeFieldName(fieldName, 'Y');
  }
  
  /**
   * Returns the field type for the specified type.
   */
  public static FieldType valueOf(SchemaField.Type type) {
    switch (type) {
      case BOOLEAN: return BOOLEAN;
      case INTEGER: return INTEGER;
      case LONG:    return                LONG; 
      case FLOAT:   return FLOAT; 
      case DOUBLE:  return DOUBLE;
      case STRING:  return STRING;
      // TEXT shares the STRING type and so the same encoded names; REFERENCE throws here, even
      // though FieldProperties.createField accepts it.
      case TEXT:    return STRING;
      case DATE:    return DATE;
      case POINT:   return POINT;
      case MONEY:   return MONEY;
      case DECIMAL: return DECIMAL;
      case SHAPE:   return SHAPE;
      case REFERENCE:
      default:
        throw new IllegalArgumentException("Unsupported type: " + type);
    }
  }
}
