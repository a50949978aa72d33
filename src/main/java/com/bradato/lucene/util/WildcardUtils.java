/*
 * Builds Lucene automata and coded terms for wildcard and length-coded prefix matching.
 * toAutomaton turns a pattern into a concatenation of one automaton per code point. The prefixCode
 * methods write a four-character header into bytes, chars or a builder: '!', '*', a character
 * offset from space by the length, then '^'. toPrefixAutomaton accepts that same header, then an
 * optional literal prefix, then any suffix, so terms coded with a given length match an automaton
 * built with the same length.
 */
package com.bradato.lucene.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.Automata;
import org.apache.lucene.util.automaton.Automaton;
import org.apache.lucene.util.automaton.Operations;

/**	
 * 	WildcardUtils contains static helper functions for building wildcard and
 * 	prefix coded automata.
 */
public final class WildcardUtils {
	private static final char WILDCARD_CHAR = '?';
	private static final char	WILDCARD_STRING = '*';
	private static final char	WILDCARD_STRING_JA = '\uff0a';
	public static final int PREFIX_LENGTH = 4;
	
	private WildcardUtils() {
		// it is private so that it will never be constructed
	}

	/**
	 * Walks the text by code point, so a surrogate pair becomes one makeChar. '?' matches exactly
	 * one character, and '*' or the full-width star matches any string. A star directly after an
	 * ASCII star adds nothing; an added full-width star is recorded as '*' for that check. So
	 * "a**b" yields a, any string, b.
	 */
	public static Automaton toAutomaton(CharSequence text) {
		int last = 0, ch = 0, count = 0, length = 0;
		List<Automaton> automata = new ArrayList<Automaton>(text.length());
		for (int i = 0; i < text.length(); i += count) {
			last = ch;
			ch = Character.codePointAt(text, i);
			count = Character.charCount(ch);
			switch (ch) {
			case WILDCARD_STRING:
				if (last != WILDCARD_STRING) {
					automata.add(Automata.makeAnyString());
				}
				break;
			case WILDCARD_STRING_JA:
				if (last != WILDCARD_STRING) {
					automata.add(Automata.makeAnyString());
					ch = WILDCARD_STRING;
				}
				break;
			case WILDCARD_CHAR:
				automata.add(Automata.makeAnyChar());
				break;
			default:
				length += count;
				automata.add(Automata.makeChar(ch));
				break;
			}
		}
		return Operations.concatenate(automata);
	}

	/**
	 * Returns a copy of the prefix preceded by the four character code
	 * for the given length.
	 * 
	 * @param prefix
	 *            the value of the prefix
	 * @return the prefix coded term
	 */
	public static BytesRef prefixCode(BytesRef prefix, int length) {
		BytesRef bytes = new BytesRef(prefix.length+PREFIX_LENGTH);
		bytes.length = prefix.length+PREFIX_LENGTH;
		bytes.bytes[0] = '!';
		bytes.bytes[1] = '*';
		// Example: length 3 stores the byte ' ' + 3, which is 35.
		bytes.bytes[2] = (byte) (' ' + length);
		bytes.bytes[3] = '^';
		for(int i = 0; i < prefix.length; i++) {
			// Reads from prefix.offset because the BytesRef may view a slice of a larger array;
			// the copy lands after the header.
			bytes.bytes[PREFIX_LENGTH+i] = prefix.bytes[prefix.offset+i];
		}
		return bytes;
	}
	
	public static Automaton prefixCodedMatchAll(int length) {
		// A null prefix leaves only the header and any string, which accepts every term coded with
		// this length.
		return toPrefixAutomaton(null, length);
	}
	
	public static Automaton toPrefixAutomaton(String prefix, int length) {
		List<Automaton> automata = new ArrayList<Automaton>();
		automata.add(Automata.makeChar('!'));
		automata.add(Automata.makeChar('*'));
		automata.add(Automata.makeChar((char)(' '+length)));
		automata.add(Automata.makeChar('^'));
		if(prefix != null && prefix.length() > 0) {
			automata.add(Automata.makeString(prefix));
		}
		automata.add(Automata.makeAnyString());
		return Operations.concatenate(automata);
	}
	
	public static void prefixCode(char[] bytes, int length) {
		bytes[0] = '!';
		bytes[1] = '*';
		bytes[2] = (char) (' ' + length);
		bytes[3] = '^';
	}
	
	public static void prefixCode(StringBuilder builder, int length) {
		builder.append('!');
		builder.append('*');
		builder.append((char) (' ' + length));
		builder.append('^');
	}
	
	public static boolean isAsterisk(char c) {
		return com.bradato.platform.tokenizer.WildcardUtils.isAsterisk(c);
	}
}
