package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.util.SegmentOffsets;

import java.io.IOException;

/**
 * An ordinal index view across all segments in the Searcher. Generally you should use a different view
 * implementation for single vs multi-valued fields, but this one should work for both (it's up
 * to you to make sure there's a join field and to make sure you don't get any off by one issues).
 */
public class SearcherTerms {
  /** Join field for this index */
  protected final FieldDef field;
  /** Offsets that map merged doc ids to segments */
  private final SegmentOffsets offsets;
  /** Segment ordinal readers */
  private final DocTerms[] ords;
  /** Per segment maps into the shared ordinal space */
  private final OrdinalMap[] maps;
  /** Value store size */
  private final int size;
  private final boolean multivalue;

  public SearcherTerms(FieldDef field, SegmentOffsets offsets, OrdinalMap[] maps, DocTerms[] ords, int size) {
    this.field = field;
    this.size = size;
    this.offsets = offsets;
    this.maps = maps;
    this.ords = ords;

    boolean mv = false;

    // The view counts as multi-valued if even one segment is; every entry of ords must be
    // non-null.
    for(int i = 0; i < ords.length; i++) {
      mv = mv || ords[i].isMultiValue();
    }

    multivalue = mv;
  }

  /**
   * @return the field name for this index
   */
  public String field() {
    return field.getName();
  }

  /**
   * @return the field defintion for the index
   */
  public FieldDef getFieldDef() {
    return field;
  }

  /**
   * @return the join field name for this view
   */
  public String getJoinField() {
    return field.getJoinField();
  }

  public SegmentOffsets getOffsets() {
    return offsets;
  }

  /**
   * @return the number of elements in the value store for the field (sum of values from segments)
   */
  public int size() {
    return size;
  }

  /**
   * @return the largest ordinal from the view
   */
  public int maxOrd() {
    // Ordinals are 1-based with 0 meaning "none", so ordinals 1..size need an array of size + 1
    // slots.
    return size + 1;
  }

  /**
   * @return true if this index contains multivalued segments. You should check this before using a
   * single valued cursor.
   */
  public boolean isMultiValue() {
    return multivalue;
  }

  /**
   * @param segmentId
   * @return an {@link OrdinalCursor} view of the field
   * @throws IOException
   */
  public OrdinalCursor cursor(int segmentId) throws IOException {
    // maps and ords are indexed by the same segment id and must be the same length.
    return maps[segmentId].map(ords[segmentId].cursor());
  }

  /**
   * @return an array of {@link OrdinalCursor} views of the segments
   * @throws IOException
   */
  public OrdinalCursor[] cursor() throws IOException {
    // A fresh set of cursors is made on every call; a cursor keeps its own position and buffer.
    OrdinalCursor[] cursor = new OrdinalCursor[ords.length];

    for(int i = 0; i < cursor.length; i++) {
      cursor[i] = cursor(i);
    }

    return cursor;
  }
}
