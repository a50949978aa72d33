package com.bradato.lucene.search.zone;

import com.bradato.lucene.index.ZoneReader;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;

/**
 * An immutable set of zone names used to decide which segments a query may search. The name "*"
 * matches every zone, and an empty set matches none.
 */
public final class ZoneFilter {

  /** Zone name that matches all other zones */
  public static final String ALL_ZONES = "*";
  
  private static final Set<String> EMPTY_SET = Collections.<String>emptySet();
  private final Set<String> zones;

  /**
   * Constructs a filter that passes segments in the specified zone(s).
   * 
   * @param zones
   *          the zone names
   */
  public ZoneFilter (String... zones) {
    // A null array throws here. Duplicate names collapse into one entry, so size() counts distinct
    // zones.
    this.zones = new HashSet<String>(zones.length);
    for (String zone : zones) {
      this.zones.add(zone);
    }
  }

  /**
   * Takes ownership of the given set without copying it. Callers pass a fresh set so that other
   * filters are never changed.
   */
  private ZoneFilter(final Set<String> zones) {
    this.zones = zones;
  }

  /** Returns true if this filter contains segments of all zones. */
  public boolean isMatchAll() {
      return zones.contains(ALL_ZONES);
  }

  /** Returns true if this filter contains the specified segment. */
  public boolean contains (final LeafReaderContext reader) throws IOException {
    return contains(ZoneReader.getZone(reader));
  }

  /** Returns true if this filter contains the specified zone. */
  public boolean contains (final String zone) {
      // A filter holding "*" accepts any zone, including a null zone name.
      return zones.contains(zone) || zones.contains(ALL_ZONES);
  }

  /** Returns the union of this filter and the specified filter. */
  public ZoneFilter union (final ZoneFilter filter) {
      if (filter == null) {
          return this;
      }
      // Copies into a new set so that neither operand is modified. A null argument returns this
      // filter unchanged.
      final Set<String> z = new HashSet<String>(zones);
      z.addAll(filter.zones);
      return new ZoneFilter(z);
  }

  /** Returns the intersection of this filter and the specified filter. */
  public ZoneFilter intersect (final ZoneFilter filter) {
    if (filter == null) {
      return this;
    }
    // Intersecting with "*" keeps the other side as it is. The "*" entry is never put through
    // retainAll, which would drop it unless both sides held it.
    if (filter.isMatchAll()) {
      return this;
    }
    if (isMatchAll()) {
      return filter;
    }
    final Set<String> z = new HashSet<String>(zones);
    z.retainAll(filter.zones);
    return new ZoneFilter(z);
  }

  /** Returns the number of zones in this filter. */
  public int size() {
      return zones.size();
  }

  public int hashCode() {
      return zones.hashCode();
  }

  public boolean equals (final Object other) {
      if (other instanceof ZoneFilter) {
          final ZoneFilter o = (ZoneFilter) other;
          return zones.equals(o.zones);
      }
      return false;
  }

  /**
   * Only used for explanations. The argument is the zone of the segment being explained, not the
   * contents of the filter.
   */
  public String toString (final String zone) {
    if (zones.contains(ALL_ZONES)) {
      return "*:*";
    }
    return ".zone" + ":" + zone ;
  }

  public String toString() {
    // Iteration order follows the HashSet, so a filter with several zones may print its names in
    // any order.
    final String[] z = zones.toArray(new String[zones.size()]);
    if (z.length == 1) {
      if (z[0].equals(ZoneFilter.ALL_ZONES)) {
        return "*:*";
      }
      return ".zone" + ":" + z[0];
    }
    // An empty filter prints as FALSE() because it matches no segment.
    if (z.length==0) {
        return ".zone" + ":FALSE()";
    }

    final StringBuilder buffer = new StringBuilder();
    buffer.append(".zone").append(":OR(").append(z[0]);
    for (int i=1; i<z.length; i++) {
        buffer.append(", ").append(z[i]);
    }
    buffer.append(')');
    return buffer.toString();
  }

}
