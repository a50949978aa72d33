package com.bradato.lucene.search.spans;

import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.util.WildcardUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.util.automaton.CompiledAutomaton;

/**
 * Matches the terms of a wildcard pattern: '*' for any string, '?' for any one character.
 */
public final class WildcardSpan extends AutomatonSpan {
  private String pattern;

  /**
   * For externalization.
   */
  public WildcardSpan() {
  }

  public WildcardSpan(final TermFilter filter, final String field, final FieldProperties properties, final String pattern, final float boost) {
    super(filter, field, properties, compile(pattern), boost);
    this.pattern = pattern;
  }

  private static CompiledAutomaton compile(final String pattern) {
    // The automaton is rebuilt from the pattern after reading, so only the pattern is serialized.
    return new CompiledAutomaton(WildcardUtils.toAutomaton(pattern));
  }

  @Override
  public String toString() {
    // Prints the pattern as written, with its '*' and '?'.
    return pattern;
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // The automaton is not serialized, so it is rebuilt from the pattern.
    pattern = in.readUTF();
    compiled = compile(pattern);
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeUTF(pattern);
  }
}
