package com.bradato.platform.util;

import gnu.trove.TObjectHashingStrategy;

import org.apache.lucene.util.Hash;

/**
 * Utility methods related to hashing things quickly.  Probably you will want to implement
 * a sub-class of {@link TObjectHashingStrategy} to be able to use these hash codes in a
 * TObjectHashSet.  
 */
public abstract class HashUtils {
	/**
	 * Multiplier shared by stringHashCode and TokenBufferHashingStrategy.computeHashCode, so
	 * changing it changes every hash either one produces.
	 */
	private static final int PRIME = 1000003;
	/**
	 * Generates a long hash-code using the polynomial form of the jdk String.hashCode formula
	 * @param s string to hash
	 * @return hash code
	 */
	public static long stringHashCode(String s) {
		// Null input throws NullPointerException, and an empty string hashes to 0. The long wraps
		// silently on overflow, e.g. "ab" gives 1000003*97 + 98 = 97000389.
		long h = 0;
	    for (int i = 0; i < s.length(); i++) {
	        h = PRIME * h + s.charAt(i);
	    }
	    return h;
	}
	
	/**
	 * Tests equality of values in a 0-terminated char array, similar to that required by Lucene and Token.
	 */
	public static class TokenBufferHashingStrategy implements TObjectHashingStrategy<char[]> {
		private static final long serialVersionUID = 1L;
	
		@Override
		public int computeHashCode(char [] chars) {
			// Hashing stops at the first 0 char, so {'a',0,'x'} and {'a'} hash alike, which
			// equals() requires.
			int hash = 0;
			for (char c : chars) {
			    if (c == 0) {
			      break;
			    }
			    // Int arithmetic wraps on overflow, so this does not match stringHashCode
			    // truncated to int once values exceed the int range.
			    hash = PRIME * hash + c;
			}
			return hash;

		}
	
		@Override
		public boolean equals(char[] buf0, char[] buf1) {
			// Compares only up to the shorter length, stopping at the first position where both
			// hold 0. A 0 in just one array has already failed the inequality test above.
			int minlen = buf0.length < buf1.length ? buf0.length : buf1.length;
			for (int i = 0; i < minlen; i++) {
			    if (buf0[i] != buf1[i]) {
			        return false;
			    }
			    if (buf0[i] == 0 || buf1[i] == 0) {
			        return true;
			    }
			}
			// A longer array equals a shorter one only when its next char is the terminator, e.g.
			// {'a','b'} equals {'a','b',0,'z'} but not {'a','b','c'}.
			if (buf0.length != buf1.length) {
			    if (buf0.length != minlen && buf0[minlen] != 0) {
			        return false;
			    }
			    if (buf1.length != minlen && buf1[minlen] != 0) {
			        return false;
			    }
			}
			return true;
		}
	}
	
	
	
	/**
	 * Generates a long hash code using lookup3 for a set of strings.  This is gets you a longer hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param strings string to hash
	 * @return hash code
	 */
	public static long hashStrings(String... strings) {
		// Each string's hash seeds the next, so order matters: ("a","b") and ("b","a") differ.
		// Boundaries between strings still affect the result because each string is hashed
		// separately. An empty array returns 0, and a null element throws.
		long initval = 0;
		for (String s : strings) {
			initval = Hash.lookup3ycs64(s, 0, s.length(), initval);
		}
		return initval;
	}
	/**
	 * Generates a long hash code using lookup3 for a set of strings.  This is gets you a longer hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param strings string to hash
	 * @return hash code
	 */
	public static long hashStringArray(String [] strings) {
		long initval = 0;
		for (String s : strings) {
			initval = Hash.lookup3ycs64(s, 0, s.length(), initval);
		}
		return initval;		
	}
	
	/**
	 * Generates a long hash code using lookup3 for a set of strings.  This is gets you a longer hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param strings string to hash
	 * @return hash code
	 */
	public static long hashStringArray(String [] strings, int start, int end) {
		long initval = 0;
		// start is inclusive and end exclusive. Indexes outside the array throw
		// ArrayIndexOutOfBoundsException. When start >= end the result is 0.
		for (int i = start; i < end; i++) {
			String s = strings[i];
			initval = Hash.lookup3ycs64(s, 0, s.length(), initval);
		}
		return initval;		
	}
	
	/**
	 * Generates a integer hash code using lookup3 for a set of strings.  This is gets you a hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param strings string to hash
	 * @return hash code
	 */
	public static int hashStringsInt(String... strings) {
		// Uses the 32-bit lookup3ycs, so these values are unrelated to the 64-bit results of
		// hashStrings for the same input.
		int initval = 0;
		for (String s : strings) {
			initval = Hash.lookup3ycs(s, 0, s.length(), initval);
		}
		return initval;	
	}
	/**
	 * Generates a integer hash code using lookup3 for a set of strings.  This is gets you a hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param strings string to hash
	 * @return hash code
	 */
	public static int hashStringArrayInt(String [] strings) {
		int initval = 0;
		for (String s : strings) {
			initval = Hash.lookup3ycs(s, 0, s.length(), initval);
		}
		return initval;		
	}
	
	/**
	 * Generates a integer hash code using lookup3 for a set of strings.  This is gets you a hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param strings string to hash
	 * @return hash code
	 */
	public static int hashStringArrayInt(String [] strings, int start, int end) {
		int initval = 0;
		for (int i = start; i < end; i++) {
			String s = strings[i];
			initval = Hash.lookup3ycs(s, 0, s.length(), initval);
		}
		return initval;			
	}
	/**
	 * Generates a long hash code using lookup3 for a set of strings.  This is gets you a longer hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param initval value to seed the algorithm with
	 * @param strings string to hash
	 * @return hash code
	 */	
	public static long hashStrings(long initval, String... strings) {
		// With a seed of 0 this gives the same result as the unseeded overload, so calls can be
		// chained to continue a hash across several arrays.
		for (String s : strings) {
			initval = Hash.lookup3ycs64(s, 0, s.length(), initval);
		}
		return initval;
	}
	/**
	 * Generates a long hash code using lookup3 for a set of strings.  This is gets you a longer hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param initval value to seed the algorithm with
	 * @param strings string to hash
	 * @return hash code
	 */	
	public static long hashStringArray(long initval, String [] strings) {
		for (String s : strings) {
			initval = Hash.lookup3ycs64(s, 0, s.length(), initval);
		}
		return initval;		
	}
	/**
	 * Generates a long hash code using lookup3 for a set of strings.  This is gets you a longer hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param initval value to seed the algorithm with
	 * @param strings string to hash
	 * @return hash code
	 */	
	public static long hashStringArray(long initval, String [] strings, int start, int end) {
		// When start >= end the seed comes back unchanged.
		for (int i = start; i < end; i++) {
			String s = strings[i];
			initval = Hash.lookup3ycs64(s, 0, s.length(), initval);
		}
		return initval;			
	}
	
	/**
	 * Generates a integer hash code using lookup3 for a set of strings.  This is gets you a hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param initval value to seed the algorithm with
	 * @param strings string to hash
	 * @return hash code
	 */	
	public static int hashStringsInt(int initval, String... strings) {
		for (String s : strings) {
			initval = Hash.lookup3ycs(s, 0, s.length(), initval);
		}
		return initval;	
	}
	/**
	 * Generates a integer hash code using lookup3 for a set of strings.  This is gets you a hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param initval value to seed the algorithm with
	 * @param strings string to hash
	 * @return hash code
	 */	
	public static int hashStringArrayInt(int initval, String [] strings) {
		for (String s : strings) {
			initval = Hash.lookup3ycs(s, 0, s.length(), initval);
		}
		return initval;		
	}
	/**
	 * Generates a integer hash code using lookup3 for a set of strings.  This is gets you a hash code that is more evenly distributed
	 * than the jdk String.hashCode() method.
	 * @param initval value to seed the algorithm with
	 * @param strings string to hash
	 * @return hash code
	 */	
	public static int hashStringArrayInt(int initval, String [] strings, int start, int end) {
		for (int i = start; i < end; i++) {
			String s = strings[i];
			initval = Hash.lookup3ycs(s, 0, s.length(), initval);
		}
		return initval;			
	}
}
