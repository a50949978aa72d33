package com.bradato.lucene;

/**
 * Utility methods for working with Lucene fields.
 */
public final class LuceneFields {

  private LuceneFields() {
    // no instances
  }
	
	/**
	 * Removes the type variant suffix from an external field name. A name ending in ')' is taken
	 * to end in a four character suffix, so "title(ab)" becomes "title". Empty names and internal
	 * names that start with '.' come back unchanged.
	 */
	public static String getFieldName(String name) {
    int length = name.length();
    if(length == 0) {
      return name;
    }
    final char c = name.charAt(0);
    if(c == LuceneConstants.INTERNAL_PREFIX) {
      // Not an externally visible field
      return name;
    }
    // Only the final ')' is checked. A name that ends in ')' but is shorter than four characters
    // makes substring throw.
    if(name.charAt(length - 1) == LuceneConstants.TYPE_SUFFIX_END) {
      return name.substring(0, length - 4);
    }
    return name;
	}	
	
	/**
	 * An empty name is never composite.
	 */
	public static boolean isCompositeField(String name) {
	  if(name.length() > 0) {
	    return name.charAt(0) == LuceneConstants.COMPOSITE_PREFIX;
	  }
	  return false;
	}
	
	public static String getCompositeName(String name) {
	  // Format is "!fieldName!componentName", i.e. ends before the second occurrence of '!'
	  return name.substring(1, getComponentIndex(name));
	}

	public static String getComponentName(String name) {
	  // Format is "!fieldName!componentName", i.e. starts after the second occurrence of '!'
	  return name.substring(getComponentIndex(name) + 1);
	}
	
	/**
	 * Searches from index 1 so the leading '!' is not found again. For "!f!c" this returns 2.
	 */
	private static final int getComponentIndex(String name) {
    int sep = name.indexOf(LuceneConstants.COMPOSITE_PREFIX, 1);
    if(sep > -1) {
      return sep;
    }
    throw new IllegalArgumentException("Field name is not composite component field: " + name);
	}
}
