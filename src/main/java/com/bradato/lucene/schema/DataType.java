/*
 * Holds a field's value type, date resolution and decimal scale, and works out one common type
 * when two types meet so that mixed values can be compared or combined. Instances come from an
 * Aware source, from a FieldType alone (millisecond resolution and the type's own scale), or from
 * explicit parts. The two public coerce methods first merge two DATE types by keeping the smaller
 * or larger resolution through TimeUnitUtils. Any other pair goes through a ranked table: DOUBLE,
 * then FLOAT, DECIMAL, MONEY, LONG and INTEGER, and any pairing not listed there ends as STRING.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.util.TimeUnitUtils;
import com.bradato.sdk.util.TimeResolution;

public final class DataType {
  /**
   * Lets any object that exposes a type, a resolution and a scale be turned into a DataType
   * through the first constructor.
   */
  public interface Aware {
    FieldType getType();
    TimeResolution getDateResolution();
    int getScale();
  }

  /**
   * Shared results of coerce, each with millisecond resolution and the scale its FieldType
   * reports.
   */
  private static DataType MONEY_TYPE = new DataType(FieldType.MONEY);
  private static DataType DOUBLE_TYPE = new DataType(FieldType.DOUBLE);
  private static DataType FLOAT_TYPE = new DataType(FieldType.FLOAT);
  private static DataType INTEGER_TYPE = new DataType(FieldType.INTEGER);
  private static DataType LONG_TYPE = new DataType(FieldType.LONG);
  private static DataType STRING_TYPE = new DataType(FieldType.STRING);

  public final FieldType type;
  public final TimeResolution dateResolution;
  public final int scale;

  public DataType(Aware input) {
    this.type = input.getType();
    this.dateResolution = input.getDateResolution();
    this.scale = input.getScale();
  }

  public DataType(FieldType type) {
    this.type = type;
    this.dateResolution = TimeResolution.MILLISECONDS;
    this.scale = type.scale();
  }

  private DataType(FieldType type, TimeResolution resolution) {
    this.type = type;
    this.dateResolution = resolution;
    this.scale = type.scale();
  }

  private DataType(FieldType type, int scale) {
    this.type = type;
    this.dateResolution = TimeResolution.MILLISECONDS;
    this.scale = scale;
  }

  public DataType(FieldType type, TimeResolution resolution, int scale) {
    this.type = type;
    this.dateResolution = resolution;
    this.scale = scale;
  }

  /**
   * Two DATE types give a DATE with the smaller resolution as judged by TimeUnitUtils.min and the
   * default DATE scale; every other pairing is resolved by coerce.
   */
  public DataType coerceMinDateResolution(DataType other) {
    if (type == FieldType.DATE && other.type == FieldType.DATE) {
      return new DataType(FieldType.DATE, TimeUnitUtils.min(dateResolution, other.dateResolution));
    }

    return coerce(other);
  }

  /**
   * Same as coerceMinDateResolution, except that two DATE types keep the larger resolution.
   */
  public DataType coerceMaxDateResolution(DataType other) {
    if (type == FieldType.DATE && other.type == FieldType.DATE) {
      return new DataType(FieldType.DATE, TimeUnitUtils.max(dateResolution, other.dateResolution));
    }

    return coerce(other);
  }

  /**
   * Branches are tried from the widest type down, so the first type found on either side decides;
   * for example FLOAT with DECIMAL is settled in the FLOAT branch as FLOAT and never reaches the
   * DECIMAL branch.
   */
  private DataType coerce(DataType other) {
    if (type == other.type) {
      // For equal types the larger scale wins, and on a tie other is returned; for example DECIMAL
      // scale 2 against DECIMAL scale 4 gives the scale-4 instance.
      return scale > other.scale ? this : other;
    }

    // DOUBLE absorbs every numeric type and BOOLEAN; a non-numeric partner such as DATE or STRING
    // makes the result STRING.
    if (type == FieldType.DOUBLE || other.type == FieldType.DOUBLE) {
      FieldType otype = type == FieldType.DOUBLE ? other.type : type;
      switch (otype) {
        case BOOLEAN:
        case DECIMAL:
        case FLOAT:
        case INTEGER:
        case LONG:
        case MONEY:
          return DOUBLE_TYPE;
        default:
          return STRING_TYPE;
      }
    }

    if (type == FieldType.FLOAT || other.type == FieldType.FLOAT) {
      FieldType otype = type == FieldType.FLOAT ? other.type : type;
      switch (otype) {
        case BOOLEAN:
        case DECIMAL:
        case INTEGER:
        case LONG:
        case MONEY:
          return FLOAT_TYPE;
        default:
          return STRING_TYPE;
      }
    }

    if (type == FieldType.DECIMAL || other.type == FieldType.DECIMAL) {
      // The DECIMAL side is returned as it is for BOOLEAN, INTEGER and LONG, so its own scale and
      // resolution survive.
      DataType decimal = type == FieldType.DECIMAL ? this : other;
      FieldType otype = type == FieldType.DECIMAL ? other.type : type;
      switch (otype) {
        case BOOLEAN:
        case INTEGER:
        case LONG:
          return decimal;
        case MONEY:
          // Pairing with MONEY raises the scale to at least 4: DECIMAL scale 2 gives DECIMAL scale
          // 4, while scale 6 stays 6.
          return new DataType(FieldType.DECIMAL, Math.max(decimal.scale, 4));
        default:
          return STRING_TYPE;
      }
    }

    if (type == FieldType.MONEY || other.type == FieldType.MONEY) {
      FieldType otype = type == FieldType.MONEY ? other.type : type;
      switch (otype) {
        case INTEGER:
          return MONEY_TYPE;
        case LONG:
          return MONEY_TYPE;
        case BOOLEAN:
          return MONEY_TYPE;
        default:
          return STRING_TYPE;
      }
    }

    if (type == FieldType.LONG || other.type == FieldType.LONG) {
      FieldType otype = type == FieldType.LONG ? other.type : type;
      switch (otype) {
        case INTEGER:
        case BOOLEAN:
          return LONG_TYPE;
        default:
          return STRING_TYPE;
      }
    }

    if (type == FieldType.INTEGER || other.type == FieldType.INTEGER) {
      FieldType otype = type == FieldType.INTEGER ? other.type : type;
      switch (otype) {
        case BOOLEAN:
          return INTEGER_TYPE;
        default:
          return STRING_TYPE;
      }
    }

    // Reached only when neither type is in the numeric ranks, for example BOOLEAN with DATE.
    return STRING_TYPE;
  }
}
