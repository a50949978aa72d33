/*
 * Matches the terms between a lower and an upper bound by expanding the range into a sorted chain
 * of exact terms, half-open term ranges and prefix matches. Each entry is built with the filter's
 * prefixCode at lengths that are multiples of step, capped at maxLength, and a separate entry
 * covers a bound longer than that cap from its capped prefix onward. terms() builds the chain
 * through the addTerm, addRange and addPrefix helpers, which insert entries in order of their
 * start bytes. It then hands the chain to PrefixRangeEnum, which seeks to each entry's start and
 * returns terms while the entry still contains them. When the shared prefix of the bounds is
 * longer than maxLength, the parent class does the work instead.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.util.BytesRefUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public final class PrefixRange extends TermRangeSpan{

	/**
	 * Granularity of prefix lengths; it must be non-zero, since getOffset divides by it.
	 */
	private int step;
	/**
	 * Upper cap for the prefix lengths produced by getMaxOffset.
	 */
	private int maxLength;

	/**
	 * Leaves step and maxLength at zero until readExternal sets them.
	 */
	public PrefixRange() {
		// Default constructor
	}
	
	public PrefixRange(FieldProperties properties, Term lowerTerm, Term upperTerm, boolean includeLower, boolean includeUpper, int step, int maxLength, float boost) {
		this(TermFilter.TOKENIZED, properties, lowerTerm, upperTerm, includeLower, includeUpper, step, maxLength, boost);
	}

	public PrefixRange(TermFilter filter, FieldProperties properties, Term lowerTerm, Term upperTerm, boolean includeLower, boolean includeUpper, int step, int maxLength, float boost) {
		super(filter, properties, lowerTerm, upperTerm, includeLower, includeUpper, boost);
		this.step = step;
		this.maxLength = maxLength;
	}

	private BytesRef createTerm(String t) {
		return new BytesRef(filter.prefixCode(t));
	}

	private BytesRef createTerm(String t, int len) {
		return new BytesRef(filter.prefixCode(t, len));
	}
	
	/**
	 * Counts the leading chars the two bounds share after UTF-8 decoding, so "abcx" and "abd" give
	 * 2; a null bound, such as an open upper end, gives 0.
	 */
	private static int sharedPrefixLength(BytesRef a, BytesRef b) {
		if ( a != null && b != null) {
			String at = a.utf8ToString();
			String bt = b.utf8ToString();
			
			int len = Math.min(at.length(), bt.length());
			
			for (int i=0; i<len; i++) {
				if (at.charAt(i) != bt.charAt(i)) return i;
			}
			
			return len;
		}
		return 0;
	}
	
	/**
	 * Rounds len up to the next multiple of step, with step as the floor: with step 3, len 4 gives
	 * 6, len 6 gives 6 and len 0 gives 3.
	 */
	private final int getOffset(int len) {
		return (len % step != 0) ? ((len / step) + 1) * step : Math.max(len, step);
	}
	
	/**
	 * Steps the rounded length back by step until it fits maxLength, so the result stays a
	 * multiple of step: step 3, maxLength 7 and len 8 round to 9, which drops to 6.
	 */
	private int getMaxOffset(int len) {
		int off = getOffset(len);
		
		while(off > maxLength) {
			off -= step;
		}
		
		return off;
	}
	
	/**
	 * Clips t to at most len chars and returns t itself when it is already that short.
	 */
	private String prefix(String t, int len) {
		return (len < t.length()) ? t.substring(0, len) : t;
	}
	
	/**
	 * Inserts r into the chain headed by r2 in start order and returns the head; an empty chain
	 * makes r the head.
	 */
	private RangeEntry addRange(RangeEntry r, RangeEntry r2) {
		return (r2 == null) ? r : r2.insert(r);
	}
	
	private RangeEntry addTerm(BytesRef a, RangeEntry ranges) {
		return addRange(new TermEntry(a), ranges);
	}
	
	/**
	 * A range whose start and end bytes are equal is empty, so it is dropped rather than added.
	 */
	private RangeEntry addRange(BytesRef a, BytesRef b, RangeEntry ranges) {		
		return a.equals(b) ? ranges : addRange(new TermRangeEntry(a, b), ranges);
	}
	
	//(a,b*)
	private RangeEntry addPrefix(BytesRef a, BytesRef b, RangeEntry ranges) {
		return addRange(new PrefixTermEntry(a, b), ranges);
	}
	
	@Override
	public TermsEnum terms(Terms terms) throws IOException {
		int prefixLen = sharedPrefixLength(lowerTerm, upperTerm);
		
		// Equal bounds match that one term only when both ends are inclusive; otherwise the enum
		// gets a null chain and yields no terms.
		if(lowerTerm.equals(upperTerm)) {
			return (includeLower && includeUpper) ? new PrefixRangeEnum(terms.iterator(), new TermEntry(createTerm(lowerTerm.utf8ToString()))) : new PrefixRangeEnum(terms.iterator(), null);
		} else if (prefixLen <= maxLength) {
			// An exclusive lower bound gets a NUL char appended, so the search starts just after
			// the bound itself.
			String a = (includeLower) ? lowerTerm.utf8ToString() : lowerTerm.utf8ToString() + '\0';
			String b = (upperTerm != null) ? upperTerm.utf8ToString() : null;
		
			// Shared prefix length rounded down to a multiple of step: prefixLen 5 with step 2
			// gives 4.
			int ltLen = prefixLen / step * step;
			
			int aMaxLength = getMaxOffset(a.length());
			// With no upper bound, bMaxLength stays 0 and the loops over b do not run.
			int bMaxLength = (b != null) ? getMaxOffset(b.length()) : 0;
			
			RangeEntry ranges = null;
			
			// The lower bound is wholly a prefix of the upper bound, so entries are built only
			// along b, from a's length upward.
			if ( prefixLen == a.length()) {
				if (includeUpper) {
					ranges = addTerm(createTerm(b), ranges);
				}
				
				// Each step-aligned prefix of b between a's length and bMaxLength is added as an
				// exact term.
				for(int i=bMaxLength-step; i>=a.length(); i-= step) {
					ranges = addTerm(createTerm(b.substring(0, i)), ranges);
				}
				
				// At each level i, a range from b's shorter prefix up to b's prefix of length i,
				// both coded at length i; starts are clamped to a's length.
				for(int i=ltLen+step; i<=bMaxLength; i+=step) {
					int start = Math.max(i-step, a.length());
					ranges = addRange(createTerm(prefix(b, start), i), createTerm(prefix(b, i), i), ranges);
				}
				
				// For an upper bound longer than maxLength, a range from its capped prefix up to
				// b's full code covers the remainder.
				if(maxLength < b.length()) {
					ranges = addRange(createTerm(prefix(b, bMaxLength)), createTerm(b), ranges);
				}
			} else {
				// With no upper bound, each level i seeks to a's code at length i and accepts
				// terms while they begin with the code of a's first i-step chars at that same
				// length.
				if (b == null) {
					for(int i=step; i<=aMaxLength; i+= step) {
						ranges = addPrefix(createTerm(a, i), createTerm(prefix(a, i-step), i), ranges);
					}
					
					if(maxLength < a.length()) {
						ranges = addPrefix(createTerm(a), createTerm(prefix(a, aMaxLength)), ranges);
					}					
				} else {
					//Connect two ranges.
					ranges = addRange(createTerm(a, ltLen+step), createTerm(prefix(b, ltLen+step), ltLen+step), ranges);
				
					// Above the first level past the shared prefix, a's side is covered by prefix
					// entries as in the open-ended case, while b's side uses ranges.
					for(int i=ltLen+step+step; i<=aMaxLength; i+=step) {
						ranges = addPrefix(createTerm(a, i), createTerm(prefix(a, i-step), i), ranges);
					}

					// Ranges at each level from b's prefix one step shorter up to its prefix of
					// length i, both coded at length i.
					for(int i=ltLen+step+step; i<=bMaxLength; i+=step) {
						ranges = addRange(createTerm(prefix(b, i-step), i), createTerm(prefix(b, i), i), ranges);
					}
					
					if (includeUpper) {
						ranges = addTerm(createTerm(b), ranges);
					}
					
					// b's step-aligned prefixes longer than ltLen are added as exact terms; the
					// strict bound stops the loop before ltLen.
					for(int i=bMaxLength-step; i>ltLen; i-=step) {
						ranges = addTerm(createTerm(b.substring(0, i)), ranges);
					}
					
					if (maxLength < a.length()) {
						ranges = addPrefix(createTerm(a), createTerm(prefix(a, aMaxLength)), ranges);
					}
					
					if ( maxLength < b.length()) {
						ranges = addRange(createTerm(prefix(b, bMaxLength)), createTerm(b), ranges);
					}
				}
			}
			return new PrefixRangeEnum(terms.iterator(), ranges);
		}

		return super.terms(terms);
	}

	@Override
	public int hashCode() {
		// The hash ignores step and maxLength, so objects that differ only there collide but stay
		// consistent with equals.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PrefixRange && super.equals(o)) {
			PrefixRange p = (PrefixRange) o;
			return step == p.step && maxLength == p.maxLength;
		}
		return false;
	}

	/**
	 * Reads fields in the order writeExternal writes them: parent state, then step, then
	 * maxLength.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		step = in.readInt();
		maxLength = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(step);
		out.writeInt(maxLength);
	}

	 /**
	  * Node of a singly linked chain kept in ascending start order; start is where the enum seeks,
	  * and contains decides when to leave the entry.
	  */
	 static private abstract class RangeEntry {
		public final BytesRef start;
		private RangeEntry next = null;
		
		public RangeEntry(BytesRef start) {
			this.start = start;
		}
		
		public abstract boolean contains(BytesRef term);

		/**
		 * Walks recursively, places e after any entries with an equal start, and returns the new
		 * head of this sub-chain.
		 */
		public RangeEntry insert(RangeEntry e) {
			int c = e.start.compareTo(start);
			
			if (c < 0) {
				e.next = this;
				return e;
			} else if (next == null) {
				next = e;
				return this;
			} else {
				next = next.insert(e);
				return this;
			}
		}
	}
	
	static private class TermRangeEntry extends RangeEntry {
		private final BytesRef end;
		
		public TermRangeEntry(BytesRef start, BytesRef end) {
			super(start);
			this.end = end;
		}

		 /**
		  * Only the exclusive upper end is checked, since the enum reached this term by seeking to
		  * start.
		  */
		 public boolean contains(BytesRef term) {
			return term.compareTo(end) < 0;
		}
		
		public String toString() {
			return "[" + BytesRefUtils.repr(start) + " TO " + BytesRefUtils.repr(end) + ")";
		}
	 }
	 
	 static private class TermEntry extends RangeEntry {
		
		public TermEntry(BytesRef start) {
			super(start);
		}

		@Override
		public boolean contains(BytesRef term) {
			// Matches only the exact bytes of start.
			return term.bytesEquals(start);
		}
		
		public String toString() {
			return "[" + BytesRefUtils.repr(start) + "]";
		}		
	 }
	 
	 static private class PrefixTermEntry extends RangeEntry {
		 	private final BytesRef prefix;
			public PrefixTermEntry(BytesRef start, BytesRef prefix) {
				super(start);
				this.prefix = prefix;
			}

			@Override
			public boolean contains(BytesRef term) {
    				// Accepts terms whose leading bytes equal prefix; a term shorter than prefix
    				// cannot match.
    				if (term.length < prefix.length ) return false;
    				
    				for(int i=0; i<prefix.length; i++) {
    					if (term.bytes[term.offset + i] != prefix.bytes[prefix.offset + i]) {
    						return false;
    					}
    				}

    				return true;
			}
			
			public String toString() {
				return "["+BytesRefUtils.repr(start)+" TO "+BytesRefUtils.repr(prefix)+"*]";
			}
	 }
	 
	/**
	 * Walks the chain by seeking to each entry's start, then stepping through terms until one
	 * falls outside the entry.
	 */
	public static final class PrefixRangeEnum extends FilteredTermsEnum {
		private final TermsEnum terms;
		private RangeEntry range;
		private boolean doSeek = true;
		private BytesRef term = null;

		public PrefixRangeEnum(TermsEnum terms, RangeEntry range) throws IOException{
		    super(terms);
			this.terms = terms;
			this.range = range;		
		}

		/**
		 * Returns END for any term; next() below drives the enumeration itself rather than going
		 * through accept.
		 */
		protected AcceptStatus accept(BytesRef term) throws IOException {
            return AcceptStatus.END;
        }

        public BytesRef next() throws IOException {
			while (range != null) {
				if (doSeek) {
					// No term at or after this start, so move to the next entry and seek again.
					if (terms.seekCeil(range.start) == SeekStatus.END) {
						range = range.next;
						continue;
					} else {
						term = terms.term();
						doSeek = false;
					}
				} else {
					term = terms.next();
					// Terms ran out inside this entry; the next entry is sought from its own
					// start.
					if (term == null) {
						range = range.next;
						doSeek = true;
						continue;
					}
				}
				if (range.contains(term)) {
					return term;
				} else {
					// The rejected term is not lost: seeking to the next entry's start finds it
					// again if that entry covers it.
					range = range.next;
					doSeek = true;
				}
			}
			return null;
		}

	}
	
}
