/*
 * Multi-term span whose terms are the index terms accepted by a compiled automaton, narrowed by a
 * TermFilter. The filter constant is serialized by its name along with the superclass state, while
 * the transient automaton is not written by writeExternal or restored by readExternal.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.schema.FieldProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.automaton.CompiledAutomaton;

/**
 * Multi-term span matching the terms accepted by a compiled automaton.
 */
public class AutomatonSpan extends MultiTermSpan {
    /**
     * Transient, so externalization skips it. The query factory reads its type and automaton to
     * choose how a wildcard or regex is executed.
     */
    protected transient CompiledAutomaton compiled;
    private TermFilter filter;

    public AutomatonSpan() {}

    public AutomatonSpan(TermFilter filter, String field, FieldProperties properties, CompiledAutomaton compiled, float boost) {
        super(field, properties, boost);
        this.filter = filter;
        this.compiled = compiled;
    }

    @Override
    public TermsEnum terms(Terms terms) throws IOException {
        // The automaton's terms enum is wrapped by the filter, so only terms that pass both are
        // enumerated.
        return filter.filter(compiled.getTermsEnum(terms));
    }

    @Override
    public void extractTerms(SpanHighlighter highlighter) {
        highlighter.addTerm(compiled.automaton);
    }

    @Override
    public int hashCode() {
        return compiled.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Equal spans need equal superclass state, the identical filter constant and equal
        // automata. hashCode uses only the automaton, which equal objects always share.
        if(other instanceof AutomatonSpan && super.equals(other)) {
            AutomatonSpan o = (AutomatonSpan)other;
            return this.filter == o.filter && this.compiled.equals(o.compiled);
        }

        return false;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The filter round-trips by enum constant name, so renaming a constant makes previously
        // written data unreadable.
        filter = TermFilter.valueOf(in.readUTF());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(filter.name());
    }
}
