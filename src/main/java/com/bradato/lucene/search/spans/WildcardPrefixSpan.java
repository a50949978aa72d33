package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.util.WildcardUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.util.automaton.Automata;
import org.apache.lucene.util.automaton.CompiledAutomaton;
import org.apache.lucene.util.automaton.Operations;

/**
 * Matches the prefix-coded wildcard terms of one code length that start with a prefix. Such
 * terms are written by the prefix wildcard filter at every step of a term's length, so a prefix
 * that falls between two steps is looked up among the codes of the next step.
 */
public final class WildcardPrefixSpan extends AutomatonSpan {
  private String prefix;
  private int offset;

  /**
   * For externalization.
   */
  public WildcardPrefixSpan() {
  }

  /**
   * @param field the wildcard field holding the prefix codes
   * @param prefix the text the terms start with
   * @param offset the prefix code length to search
   */
  public WildcardPrefixSpan(final String field, final FieldProperties properties, final String prefix, final int offset, final float boost) {
    // Prefix codes are reserved terms, which the tokenized filter would drop.
    super(TermFilter.DEFAULT, field, properties, compile(prefix, offset), boost);
    this.prefix = prefix;
    this.offset = offset;
  }

  private static CompiledAutomaton compile(final String prefix, final int offset) {
    // The automaton depends on both prefix and offset, so both are written out and read back.
    return new CompiledAutomaton(WildcardUtils.toPrefixAutomaton(prefix, offset));
  }

  /**
   * Highlights the words of the text that start with the prefix, not the prefix codes.
   */
  @Override
  public void extractTerms(final SpanHighlighter highlighter) {
    // Any word starting with the prefix: the prefix followed by any string.
    highlighter.addTerm(Operations.concatenate(Automata.makeString(prefix), Automata.makeAnyString()));
  }

  @Override
  public String toString() {
    return prefix + "*";
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    prefix = in.readUTF();
    offset = in.readInt();
    // The automaton is not serialized, so it is rebuilt from prefix and offset.
    compiled = compile(prefix, offset);
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // Written in the order readExternal reads them.
    out.writeUTF(prefix);
    out.writeInt(offset);
  }
}
