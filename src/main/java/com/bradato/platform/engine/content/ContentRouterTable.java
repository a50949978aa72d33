package com.bradato.platform.engine.content;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.Arrays;

public abstract class ContentRouterTable {
  private static final int[] DEFAULT_PARTITIONS = new int[0];
  private ContentRoutingFilter filter = new AllMatchContentRoutingFilter();
  
  protected int[] partitions = DEFAULT_PARTITIONS;
  
  protected final boolean isDefaultRoute() {
    // A null filter is treated as match-all, both here and in matches.
    return (this.filter == null) || this.filter.isDefaultRoute();
  }

  protected final boolean matches(IngestDocument doc) {
    return (this.filter != null) ? this.filter.matches(doc) : true;
  }
  
  
  /**
   * @return the filter
   */
  public ContentRoutingFilter getFilter() {
    return filter;
  }


  /**
   * @param value the filter to set
   */
  public void setFilter(ContentRoutingFilter value) {
    this.filter = value;
  }


  /**
   * @return the partitions
   */
  public int[] getPartitions() {
    return partitions;
  }


  /**
   * @param value the partitions to set
   */
  public void setPartitions(int...value) {
    if (value != null) {
      // Sorts the caller's array in place and keeps it, so later changes to that array change this
      // table.
      Arrays.sort(value);
      this.partitions = value;
    } else {
      this.partitions = DEFAULT_PARTITIONS;
    }
  }
  
  /**
   * @return the number of targets for this route table.
   */
  public int size() {
    return this.partitions.length;
  }
  
  /**
   * Route document list.
   * 
   * @param context Routing context.
   * @param dv Document view.
   * 
   * @return true if matches.
   * 
   * @throws BradatoException
   */
  public abstract boolean route(DocumentListContext context, IngestDocument dv) throws BradatoException;
  
  /**
   * Route bulk update.
   * 
   * @param id Document id.
   * @param doc Document view.
   * @param route Document route context
   * 
   * @throws BradatoException
   */
  public abstract void routeBulkUpdate(String id, IngestDocument doc, DocumentRoute route) throws BradatoException;
  
  @Override
  public final String toString() {
    StringBuilder buffer = new StringBuilder();
    if (this.isDefaultRoute()) {
      // Default routes omit the filter text; e.g. prints "for all documents, broadcast to [0, 1]".
      buffer.append("for all documents, ");
      
    } else {
      buffer.append("if ").append(this.filter).append(", then ");
    }
    this.toString(buffer);
    buffer.append(" to ");
    if (this.partitions.length != 0) {
      buffer.append("[");
      buffer.append(this.partitions[0]);
      for (int i=1;i<this.partitions.length;++i) {
        buffer.append(", ").append(this.partitions[i]);
      }
      buffer.append("]");
    } else {
      buffer.append("[]");
    }
    return buffer.toString();
  }
  
  protected abstract void toString(StringBuilder buffer);
}
