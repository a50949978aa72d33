package com.bradato.lucene.search.spans;

import com.bradato.lucene.schema.FieldProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.util.automaton.CompiledAutomaton;
import org.apache.lucene.util.automaton.RegExp;

/**
 * Matches the terms of a regular expression in Lucene's {@link RegExp} syntax.
 */
public final class RegexSpan extends AutomatonSpan {
  private String regex;

  /**
   * For externalization.
   */
  public RegexSpan() {
  }

  public RegexSpan(final TermFilter filter, final String field, final FieldProperties properties, final String regex, final float boost) {
    super(filter, field, properties, compile(regex), boost);
    this.regex = regex;
  }

  private static CompiledAutomaton compile(final String regex) {
    // A malformed expression fails here, both when the span is built and when it is read.
    return new CompiledAutomaton(new RegExp(regex).toAutomaton());
  }

  @Override
  public String toString() {
    return "/" + regex + "/";
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // The automaton is not serialized, so it is rebuilt from the expression.
    regex = in.readUTF();
    compiled = compile(regex);
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // Only the expression is written; readExternal compiles it again.
    out.writeUTF(regex);
  }
}
