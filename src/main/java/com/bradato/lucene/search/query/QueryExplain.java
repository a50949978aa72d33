package com.bradato.lucene.search.query;

import com.bradato.lucene.LuceneUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Ordered list of named statistics that describe how a query, a cache or a session ran.
 * Values may be plain objects, nested explains, or arrays and collections of explains.
 * Null values are left out, so optional parts need no checks at the call site.
 */
public final class QueryExplain {
  /**
   * Parallel lists: every add appends to both, so entry i of one always pairs with entry i of the
   * other.
   */
  private final List<String> names = new ArrayList<String>();
  private final List<Object> values = new ArrayList<Object>();

  public void add(final String name, final Object value) {
    if (value != null) {
      names.add(name);
      values.add(value);
    }
  }

  public void add(final String name, final QueryExplain... value) {
    // The cast selects the single-value add, so the array is stored as one entry and rendered as a
    // list; with no explains the entry is still kept and prints as "name=[]".
    add(name, (Object) value);
  }

  public void addAll(final QueryExplain other) {
    if (other != null) {
      // Entries are appended as they are; names may repeat and nothing is merged.
      names.addAll(other.names);
      values.addAll(other.values);
    }
  }

  public void addCounter(final String name, final long count) {
    add(name, Long.valueOf(count));
  }

  public void addMemoryUsage(final String name, final long bytes) {
    add(name, LuceneUtils.formatBytes(bytes));
  }

  public void addTimeMillis(final String name, final long millis) {
    // For example, 12 gives "12ms".
    add(name, millis + "ms");
  }

  public void addTimeNanos(final String name, final long nanos) {
    addTimeMillis(name, LuceneUtils.nanosToMillis(nanos));
  }

  public void addPercent(final String name, final double percent) {
    // For example, 12.345 gives "12.3%"; the default locale picks the decimal separator, so it may
    // be a comma.
    add(name, String.format("%.1f%%", percent));
  }

  /**
   * Returns the number of entries.
   */
  public int size() {
    return names.size();
  }

  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    toString(buffer);
    return buffer.toString();
  }

  private void toString(final StringBuilder buffer) {
    buffer.append('{');
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) {
        buffer.append(", ");
      }
      buffer.append(names.get(i)).append('=');
      // Yields, for example, {hits=3, clauses=[{...}, {...}]}.
      append(buffer, values.get(i));
    }
    buffer.append('}');
  }

  private static void append(final StringBuilder buffer, final Object value) {
    // Nested explains, arrays and collections are rendered recursively by these same rules;
    // anything else goes through String.valueOf.
    if (value instanceof QueryExplain) {
      ((QueryExplain) value).toString(buffer);
    } else if (value instanceof Object[]) {
      appendAll(buffer, Arrays.asList((Object[]) value));
    } else if (value instanceof Collection) {
      appendAll(buffer, (Collection<?>) value);
    } else {
      buffer.append(value);
    }
  }

  private static void appendAll(final StringBuilder buffer, final Collection<?> items) {
    buffer.append('[');
    String separator = "";
    for (Object item : items) {
      // Null entries, such as clauses that had nothing to explain, are skipped.
      if (item != null) {
        buffer.append(separator);
        append(buffer, item);
        separator = ", ";
      }
    }
    buffer.append(']');
  }
}
