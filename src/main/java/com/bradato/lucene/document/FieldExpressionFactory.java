/*
 * Base for the per-expression factories that turn an expression of type T into a query predicate,
 * a computed FieldBuffer, a FieldArgument or a sort comparator, plus static helpers that coerce a
 * FieldArgument to a target FieldType. Subclasses must implement eval and createArgument, while
 * toQuery and toSortComparator default to null and rewrite returns its input unchanged. Each
 * coercion helper returns its argument itself when it already has the wanted type (and, for DATE
 * and DECIMAL, the wanted resolution or scale); otherwise it wraps the argument in the matching
 * cast. cast picks the helper from a FieldType.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.cast.BooleanCast;
import com.bradato.lucene.document.cast.DateCast;
import com.bradato.lucene.document.cast.DecimalCast;
import com.bradato.lucene.document.cast.DoubleCast;
import com.bradato.lucene.document.cast.FloatCast;
import com.bradato.lucene.document.cast.IntegerCast;
import com.bradato.lucene.document.cast.LongCast;
import com.bradato.lucene.document.cast.MoneyCast;
import com.bradato.lucene.document.cast.StringCast;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

/**
 * Defines the interface for classes that can create the Arguments for their associated FieldExpressions
 * 
 */
public abstract class FieldExpressionFactory<T extends FieldExpression> {
  
  /**
   * Return a predicate expression that can be used to filter the query
   */
  public BradatoQuery toQuery(DocumentContext context, T input) throws IOException {
    // The default returns null, so only subclasses that override this supply a predicate.
    return null;
  }
  
  /**
   * No default: each subclass computes the expression's value against the context into a
   * FieldBuffer.
   */
  public abstract FieldBuffer eval(DocumentContext context, T input) throws IOException;
  
  /**
   * The default keeps the expression as given; a subclass may return a simpler equivalent.
   */
  public FieldExpression rewrite(DocumentContext context, T input) {
    return input;
  }
  
  /**
   * No default: each subclass builds the FieldArgument whose getType the static helpers below
   * test.
   */
  public abstract FieldArgument createArgument(DocumentBuilder builder, T input) throws IOException;
  
  /**
   * A null result makes FieldExpressions.getSortComparator fall back to a comparator picked by the
   * type of the expression's argument; override to supply a direct one.
   */
  public SortComparator toSortComparator(BradatoSearcher searcher, SortInfo sort, T expr, boolean asc, Sort.NullSortOrder nulls) throws IOException {
    return null;
  }
  
  /**
   * Returns rather than throws, so callers write throw unsupported(field).
   */
  protected static BradatoIOException unsupported(FieldExpression field) {
    return new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, "Expression not supported: %s", field);
  }
  
  /**
   * Same error code, but the message also names the argument's type.
   */
  protected static BradatoIOException unsupported(FieldExpression field, FieldArgument arg) {
    return new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, "Expression '%s' does not support argument of type '%s'", field, arg.getType());
  }
  
  /**
   * Reuses the argument only when both type and resolution match; a DATE held at MILLISECONDS but
   * requested at SECONDS still goes through a new DateCast(SECONDS).
   */
  public static FieldArgument toDate(FieldArgument builder, TimeResolution resolution) {
    if (builder.getType() == FieldType.DATE && builder.getDateResolution() == resolution) {
      return builder;
    } else {
      return new DateCast(resolution).apply(builder);
    }
  }

  /**
   * Unlike the overload above, any DATE argument is returned whatever its resolution; only
   * non-DATE inputs are cast, at MILLISECONDS.
   */
  public static FieldArgument toDate(FieldArgument builder) {
    if (builder.getType() != FieldType.DATE) {
      return new DateCast(TimeResolution.MILLISECONDS).apply(builder);
    } else {
      return builder;
    }
  }
  
  public static FieldArgument toMoney(FieldArgument builder) {
     if (builder.getType() != FieldType.MONEY) {
      return new MoneyCast().apply(builder);
    } else {
      return builder;
    }
  }
  
  /**
   * A DECIMAL is recast when its scale differs, e.g. scale 2 requested at scale 4 goes through
   * DecimalCast(4); only an equal scale returns arg itself.
   */
  public static FieldArgument toDecimal(FieldArgument arg, int scale) {
    if (arg.getType() != FieldType.DECIMAL) {
      return new DecimalCast(scale).apply(arg);
    } else {
      if (arg.getScale() != scale) {
        return new DecimalCast(scale).apply(arg);
      } else {
        return arg;
      }
    }
  }

  public static FieldArgument toInteger(FieldArgument builder) {
    if (builder.getType() != FieldType.INTEGER) {
      return new IntegerCast(builder.getDateResolution()).apply(builder);
    } else {
      return builder;
    }
  }

  public static FieldArgument toLong(FieldArgument builder) {
    if (builder.getType() != FieldType.LONG) {
      return new LongCast(builder.getDateResolution()).apply(builder);
    } else {
      return builder;
    }
  }

  public static FieldArgument toDouble(FieldArgument builder) {
    if (builder.getType() != FieldType.DOUBLE) {
      return new DoubleCast(builder.getDateResolution()).apply(builder);
    } else {
      return builder;
    }
  }

  /**
   * The type check and the conversion are both left to FloatCast.toFloat.
   */
  public static FieldArgument toFloat(FieldArgument arg) {
    return FloatCast.toFloat(arg);
  }

  public static FieldArgument toString(FieldArgument builder) {
    if (builder.getType() != FieldType.STRING) {
      return new StringCast().apply(builder);
    } else {
      return builder;
    }
  }


  public static FieldArgument toBoolean(FieldArgument builder) {
    if (builder.getType() != FieldType.BOOLEAN) {
      return new BooleanCast().apply(builder);
    } else {
      return builder;
    }
  }


  /**
   * BINARY, POINT and SHAPE have no conversion; any other type fails here with an unchecked
   * exception rather than BradatoIOException.
   */
  public static FieldArgument toBinary(FieldArgument builder) {
    if (builder.getType() == FieldType.BINARY) {
      return builder;
    } else {
      throw new UnsupportedOperationException(builder.getType() +" argument cannot be cast to BINARY type");
    }
  }

  public static FieldArgument toPoint(FieldArgument builder) {
    if (builder.getType() == FieldType.POINT) {
      return builder;
    } else {
      throw new UnsupportedOperationException(builder.getType() +" argument cannot be cast to POINT type");
    }
  }

  public static FieldArgument toShape(FieldArgument builder) {
    if (builder.getType() == FieldType.SHAPE) {
      return builder;
    } else {
      throw new UnsupportedOperationException(builder.getType() +" argument cannot be cast to SHAPE type");
    }
  }

  /**
   * Resolution is read only for DATE and scale only for DECIMAL; a FieldType with no case here
   * reaches the default and fails with UNSUPPORTED_FIELD_EXPRESSION.
   */
  public static FieldArgument cast(FieldArgument builder, FieldType type, TimeResolution resolution, int scale) throws BradatoIOException {
    switch (type) {
    case STRING: return toString(builder);
    case INTEGER: return toInteger(builder);
    case LONG: return toLong(builder);
    case FLOAT: return toFloat(builder);
    case DOUBLE: return toDouble(builder);
    case BOOLEAN: return toBoolean(builder);
    case DATE: return toDate(builder, resolution);
    case POINT: return toPoint(builder);
    case SHAPE: return toShape(builder);
    case MONEY: return toMoney(builder);
    case DECIMAL: return toDecimal(builder, scale);
    case BINARY: return toBinary(builder);
    default:
      throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, "Cannot cast %s to '%s'", builder, type);
    }
  }
}
