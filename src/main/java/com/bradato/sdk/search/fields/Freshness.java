package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.TimeResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A score for how near each date lies to a center date (the request's time unless set), rounded to
 * the center resolution. Without ranges the score is (seconds away + 1) to the power -decay; with
 * ranges it follows their curve. Documents without a date are scored as the default date (the
 * epoch unless set). Written FRESHNESS(expr; decay=1.0, centerResolution=SECONDS, center=date,
 * default=date, range=RANGE(...), ...), leaving out what is not set.
 */
public class Freshness extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private double decay = 1.0;
  private Date center;
  private TimeResolution centerResolution = TimeResolution.SECONDS;
  private Date defaultDate;
  private ArrayList<FreshnessRange> ranges = new ArrayList<FreshnessRange>();

  public Freshness(FieldExpression expression) {
    super(expression);
  }

  /**
   * A copy of the other freshness with another center.
   */
  public Freshness(Freshness other, Date center) {
    // The alias is taken only when one is set; otherwise getAlias would return the other's text
    // and fix it as an alias.
    super(other.expression, other.containsAlias() ? other.getAlias() : null);
    this.decay = other.decay;
    this.centerResolution = other.centerResolution;
    this.defaultDate = copy(other.defaultDate);
    // The list is new, but the FreshnessRange objects in it are shared.
    this.ranges = new ArrayList<FreshnessRange>(other.ranges);
    this.center = copy(center);
  }

  private static Date copy(Date date) {
    return date != null ? new Date(date.getTime()) : null;
  }

  public double getDecay() {
    return decay;
  }

  public void setDecay(double decay) {
    // With no ranges and decay 1.0, a date 9 seconds from the center scores (9 + 1)^-1 = 0.1, and
    // the center itself scores 1.
    this.decay = decay;
  }

  /**
   * The center, or null for the request's time.
   */
  public Date getCenter() {
    return copy(center);
  }

  public void setCenter(Date center) {
    this.center = copy(center);
  }

  public TimeResolution getCenterResolution() {
    return centerResolution;
  }

  public void setCenterResolution(TimeResolution centerResolution) {
    this.centerResolution = centerResolution != null ? centerResolution : TimeResolution.SECONDS;
  }

  /**
   * The date documents without one are scored as, or null for the epoch.
   */
  public Date getDefault() {
    return copy(defaultDate);
  }

  public void setDefault(Date defaultDate) {
    this.defaultDate = copy(defaultDate);
  }

  public List<FreshnessRange> getRanges() {
    return Collections.unmodifiableList(ranges);
  }

  public void addRange(FreshnessRange range) {
    ranges.add(range);
  }

  /**
   * The score depends on the request's time unless a center is set.
   */
  @Override
  public boolean isConstant() {
    return center != null && super.isConstant();
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.DOUBLE;
  }

  @Override
  public Freshness clone() {
    Freshness copy = (Freshness) super.clone();
    // The list is copied so that addRange on the copy leaves the original alone. The Dates may
    // stay shared, as they are only ever replaced by copies, never changed.
    copy.ranges = new ArrayList<FreshnessRange>(ranges);
    return copy;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "FRESHNESS", expression);
    // decay and centerResolution are always written; center, default and ranges only when set.
    buffer.append("; decay=").append(decay).append(", centerResolution=").append(centerResolution.name());
    if (center != null) {
      buffer.append(", center=").append(Constant.formatDate(center));
    }
    if (defaultDate != null) {
      buffer.append(", default=").append(Constant.formatDate(defaultDate));
    }
    for (FreshnessRange range : ranges) {
      // Ranges are written in the order they were added, and equality compares them in that order.
      buffer.append(", range=").append(range);
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    Freshness o = (Freshness) other;
    // Double.compare makes NaN equal NaN and 0.0 differ from -0.0, matching the Double hash used
    // in hashCode.
    return Double.compare(decay, o.decay) == 0 && same(center, o.center) && centerResolution == o.centerResolution
        && same(defaultDate, o.defaultDate) && ranges.equals(o.ranges);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(decay, center, centerResolution, defaultDate, ranges);
  }
}
