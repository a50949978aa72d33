/*
 * Children of one result, which subclasses write as child documents under a parent or add straight
 * into a row builder.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

public abstract class ChildDocuments {

  public abstract void getTree(RowDocumentBuilder builder, SearchDocument parent) throws IOException;

  public abstract void aggregate(RowDocumentBuilder builder) throws IOException;

}
