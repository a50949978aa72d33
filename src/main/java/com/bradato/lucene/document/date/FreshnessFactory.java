/*
 * Turns a freshness expression into a score for how near a date lies to a center time. With no
 * ranges, the score decays as a power of the distance in seconds; with ranges, it comes from
 * FreshnessTable's normalized piecewise quadratics. rewrite folds a constant null or date argument
 * into a constant score, eval scores evaluated buffers, and createArgument picks FreshnessBoost or
 * FreshnessTable for streaming. All three share the same center, default and resolution helpers.
 */
package com.bradato.lucene.document.date;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.DoubleBuffer;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantDate;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.TimeUnitUtils;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.Freshness;
import com.bradato.sdk.search.fields.FreshnessRange;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class FreshnessFactory extends FieldExpressionFactory<Freshness> {


  @Override
  public FieldExpression rewrite(DocumentContext context, Freshness input) {
    ConstantValue arg = context.toConstant(input.getExpression());
    if (arg == null) {
      return input;
    }
    // A constant of any other type is returned unchanged. A null constant is scored as if it were
    // the default time.
    if (arg.isNull() || arg.getType() == FieldType.DATE ) {
      long centerTime = getCenter(context, input);
      long defaultTime = getDefault(input);
      long resolution = getResolution(input);
      FreshnessTable.Range[] r = FreshnessTable.compileRanges(input.getRanges());
      long date = arg.isNull() ? defaultTime : arg.dateValue(arg.getDateResolution());
      long delta_ms = (date < centerTime) ? (centerTime-date) : (date-centerTime);
    
      if (r.length == 0) {
        // The +1 keeps the base at least 1, so a date at the center scores 1. For example, decay
        // 0.5 and a 3-second gap give 4^-0.5 = 0.5.
        long delta = (delta_ms / resolution)+1;
        return new Constant(Math.pow(delta, -input.getDecay()));
      } else {
        return new Constant(FreshnessTable.score(r, delta_ms) * FreshnessTable.getNormalization(r));
      }
    }
    return input;
  }
  
  @Override
  public FieldBuffer eval(DocumentContext context, Freshness input) throws IOException {
    long centerTime = getCenter(context, input);
    long resolution = getResolution(input);
    input.getRanges();
    ConstantDate defaultValue = new ConstantDate(getDefault(input), TimeResolution.MILLISECONDS);
    // The default date is given to coalesce in milliseconds; it is the same default that rewrite
    // uses for a null constant.
    FieldBuffer arg = FieldBuffers.coalesce(context.eval(input.getExpression()), defaultValue);
    
    FieldBuffer out = new DoubleBuffer();
    FreshnessTable.Range[] r = FreshnessTable.compileRanges(input.getRanges());
    
    for (int i=0; i<arg.size(); i++) {
      long date = arg.getDate(i);
      long delta_ms = (date < centerTime) ? (centerTime-date) : (date-centerTime);
      
      if (r.length == 0) {
        long delta = (delta_ms / resolution)+1;
        // Every result goes to slot 0, one double per date, in argument order.
        out.addDouble(0, Math.pow(delta, -input.getDecay()));
      } else {
        out.addDouble(0, FreshnessTable.score(r, delta_ms) * FreshnessTable.getNormalization(r));
      }
    }
    return out;
  }
  
  @Override
  public FieldArgument createArgument(DocumentBuilder document, Freshness expr) throws IOException {
    long centerTime = getCenter(document, expr);
    long defaultTime = getDefault(expr);
    long resolution = getResolution(expr);
    List<FreshnessRange> ranges = expr.getRanges();
    FieldArgument arg = document.createArgument(expr.getExpression());
    // Only date arguments are accepted; any other type throws UnsupportedOperationException before
    // a scorer is built.
    checkType(arg.getType());
    if (ranges.size() == 0) {
      // Decay applies only when there are no ranges. FreshnessTable scores from the range
      // coefficients alone.
      return new FreshnessBoost(arg, expr.getDecay(), centerTime, defaultTime, resolution);
    } else {
      return new FreshnessTable(arg, centerTime, defaultTime, ranges);
    }
  }
  

  private static void checkType(FieldType type){
    if (type != FieldType.DATE ) {
      throw new UnsupportedOperationException("Freshness not supported for type: " + type);
    }
  }

  private static long getResolution(Freshness field) {
    // freshness is always computed at one-second resolution
    return TimeUnitUtils.toMillis(TimeResolution.SECONDS, 1);
  }

  private static long getCenter(DocumentContext context, Freshness field) {
    Date centerDate = field.getCenter();
    long centerTime = (centerDate != null) ? centerDate.getTime() : context.getNow();
    // Without an explicit center, the context's current time is used. Either way, the center is
    // rounded to the expression's center resolution.
    return TimeUnitUtils.round(field.getCenterResolution(), centerTime);
  }
  
  private static long getDefault(Freshness field) {
    Date defaultDate = field.getDefault();
    // Without a default date, documents lacking a value are scored at epoch 0.
    return (defaultDate != null) ? defaultDate.getTime() : 0L;
  }
}
