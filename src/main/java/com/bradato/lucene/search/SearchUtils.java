/*
 * Search helpers extending org.apache.lucene.search.SearchUtils; chain joins two DocConsumer
 * instances through DocConsumerChain.valueOf.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.DocConsumerChain;

public final class SearchUtils extends org.apache.lucene.search.SearchUtils {
  
  private SearchUtils() {}



  public static DocConsumer chain( final DocConsumer a, final DocConsumer b ) {
    return DocConsumerChain.valueOf( a, b );
  }


}
