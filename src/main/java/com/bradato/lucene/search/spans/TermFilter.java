/*
 * Chooses how term enumerations and term text are handled for each kind of field. TOKENIZED hides
 * reserved terms, meaning those starting with '!' followed by '$', '*' or '.', by wrapping a
 * TermsEnum in TermFilterEnum, which skips them on next and seekCeil. DECIMAL_RANGE puts a marker
 * character in front of term text. The base methods leave terms unchanged, except the offset form,
 * which delegates to WildcardUtils.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.codecs.FilterTermsEnum;
import com.bradato.lucene.util.WildcardUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.Automata;
import org.apache.lucene.util.automaton.Automaton;
import org.apache.lucene.util.automaton.ByteRunAutomaton;
import org.apache.lucene.util.automaton.Operations;

public enum TermFilter {
  /**
   * Does not exclude tokenized terms.
   */
  DEFAULT {
    @Override
    public boolean isReserved(BytesRef bytes) {
      return false;
    }
  },
  /**
   * Excludes all tokenized terms.
   */
  TOKENIZED {
    @Override
    public boolean isReserved(BytesRef bytes) {
      // The shared automaton runs over the term's bytes starting at its offset.
      return reserved.run(bytes.bytes,bytes.offset,bytes.length);
    }
    @Override
    public TermsEnum filter(TermsEnum terms) {
      // A null enumeration is returned as is.
      return terms!=null ? new TermFilterEnum(terms,this) : terms;
    }
  },

  DECIMAL_RANGE {
    @Override
    public boolean isReserved(BytesRef bytes) {
      return false;
    }
    @Override
    public String prefixCode(String term, int offset) {
      StringBuilder buffer = new StringBuilder(term.length()+1);
      // The marker is the space character shifted by offset, so offset 0 writes ' ' and offset 2
      // writes '"'.
      buffer.append((char)(' '+offset));
      buffer.append(term);
      return buffer.toString();
    }
    @Override
    public String prefixCode(String term) {
      return prefixCode(term,0);
    }
    @Override
    public Term prefixCode(Term term) {
      return new Term(term.field(),prefixCode(term.bytes()));
    }
    @Override
    public BytesRef prefixCode(BytesRef term) {
      // Builds a new array of one extra byte: a leading space, then the term's bytes copied from
      // its offset.
      BytesRef output = new BytesRef(term.length+1);
      output.length = term.length+1;
      output.bytes[0] = ' ';
      for (int i=0;i<term.length;i++) output.bytes[i+1]=term.bytes[term.offset+i];
      return output;
    }
  },
  ;

  /**
   * Built once from reservedToken() and shared by every constant.
   */
  private static final ByteRunAutomaton reserved = new ByteRunAutomaton(reservedToken());

  public abstract boolean isReserved(BytesRef bytes);
  public TermsEnum filter(TermsEnum terms) { return terms; }

  public Term prefixCode(Term term) { return term; }
  public String prefixCode(String term, int offset) {
    StringBuilder buffer = new StringBuilder(term.length()+4);
    WildcardUtils.prefixCode(buffer,offset);
    buffer.append(term);
    return buffer.toString();
  }
  public String prefixCode(String term) { return term; }
  public BytesRef prefixCode(BytesRef term) { return term; }


  /**
   * Union of three patterns, so a term is reserved when it starts with "!$", "!*" or "!.".
   */
  public static Automaton reservedToken() {
    List<Automaton> automata = new ArrayList<Automaton>();
    automata.add(reservedToken('$'));
    automata.add(reservedToken('*'));
    automata.add(reservedToken('.'));
    return Operations.union(automata);
  }
  public static Automaton reservedToken(char type) {
    // !<type>.*
    List<Automaton> automata = new ArrayList<Automaton>();
    automata.add(Automata.makeChar('!'));
    automata.add(Automata.makeChar(type));
    automata.add(Automata.makeAnyString());
    return Operations.concatenate(automata);
  }

  private static final class TermFilterEnum extends FilterTermsEnum {
    private final TermFilter filter;
    public TermFilterEnum(TermsEnum iter,TermFilter filter) {
      super(iter);
      this.filter = filter;
    }
    private BytesRef doNext(BytesRef term) throws IOException {
      // Moves forward until it reaches a term that is not reserved, or the end, where null is
      // returned.
      while (term!=null && filter.isReserved(term)) {
        term = iter.next();
      }
      return term;
    }
    @Override
    public BytesRef next() throws IOException {
      return doNext(iter.next());
    }
    @Override
    public SeekStatus seekCeil(BytesRef text) throws IOException {
      SeekStatus status = iter.seekCeil(text);
      if (status==SeekStatus.END) return status;
      // An exact hit on a reserved term is reported as NOT_FOUND, positioned on the next visible
      // term, or as END if none remains.
      if (status==SeekStatus.FOUND && filter.isReserved(text)) {
        return next() != null ? SeekStatus.NOT_FOUND : SeekStatus.END;
      }
      if (status==SeekStatus.FOUND) return status;
      // On NOT_FOUND the enumeration may sit on a reserved term, so it is first moved past any
      // reserved ones.
      return doNext(iter.term())!=null ? SeekStatus.NOT_FOUND : SeekStatus.END;
    }
  }
}
