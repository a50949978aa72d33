package com.bradato.sdk.schema;

import com.bradato.sdk.util.TimeResolution;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * Declares a user defined field function: the name queries call it by, the class that computes it
 * and the type of its values.
 */
@XStreamAlias("udf")
public class UserDefinedFieldDef implements Serializable {

  private static final long serialVersionUID = 1L;

  @XStreamAsAttribute
  private String name;
  @XStreamAsAttribute
  private String className;
  /**
   * These defaults hold until a setter or the XML attributes change them; dateResolution applies
   * to DATE values, decimalScale to DECIMAL values.
   */
  @XStreamAsAttribute
  private SchemaField.Type type = SchemaField.Type.STRING;
  @XStreamAsAttribute
  private TimeResolution dateResolution = TimeResolution.MILLISECONDS;
  @XStreamAsAttribute
  private int decimalScale = 0;

  public UserDefinedFieldDef() {
  }

  /**
   * Keeps the default date resolution and decimal scale; a null type is stored as given, unlike
   * the STRING default.
   */
  public UserDefinedFieldDef(String name, String className, SchemaField.Type type) {
    this.name = name;
    this.className = className;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The class, implementing the user defined field evaluator, that computes the values.
   */
  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public SchemaField.Type getType() {
    return type;
  }

  public void setType(SchemaField.Type type) {
    this.type = type;
  }

  /**
   * The resolution of DATE values.
   */
  public TimeResolution getDateResolution() {
    return dateResolution;
  }

  public void setDateResolution(TimeResolution dateResolution) {
    this.dateResolution = dateResolution;
  }

  /**
   * The scale of DECIMAL values.
   */
  public int getDecimalScale() {
    return decimalScale;
  }

  public void setDecimalScale(int decimalScale) {
    this.decimalScale = decimalScale;
  }

  @Override
  public String toString() {
    // Reads as name:type=className, for example "price:DECIMAL=PriceUdf"; a null part prints as
    // "null".
    return name + ":" + type + "=" + className;
  }
}
