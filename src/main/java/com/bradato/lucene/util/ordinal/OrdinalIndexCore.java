/*
 * Holds per-document ordinal lists for a multi-valued field and hands out cursors that walk them.
 * A document's ordinals sit in ordinals between offsets[doc] and offsets[doc + 1], so offsets
 * needs one more entry than there are documents. The cursor reads that slice from its end down and
 * returns 0 once it is used up. Ordinals count from 1: getTerm turns ordinal n into entry n - 1 of
 * either the raw long table or the offset index into termData, whichever the TermCollector
 * supplied.
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.schema.NumericType;
import com.bradato.lucene.util.ByteBlockArray;

import org.apache.lucene.util.BytesRef;

/**
 * Multi-valued {@link DocTerms}. Encodes a variable number of ordinals per document.
 */
public final class OrdinalIndexCore extends DocTerms {
  protected final NumericType type;

  /** Pairs with offsets map to strings in termData. */
  protected final int[] termIndex;
  /** SOrted strings backing field values. */
  protected final ByteBlockArray termData;
  /**
   * Number of distinct terms; numeric getTerm accepts ordinals up to this value, and it is 0 when
   * no collector was given.
   */
  protected final int termCount;

  /* For numeric fields, only the raw long values */
  protected final long [][] numericTerms;

  /** Outer array stores offset in inner arrays */
  protected final int[] offsets;

  /** Per document ordinals */
  protected final int[] ordinals;

  public OrdinalIndexCore(FieldDef field, TermCollector terms, int[] offsets, int[] ordinals) {
    super(field);

    this.type = field.getType().numericType();
    this.offsets = offsets;
    this.ordinals = ordinals;

    // Without a collector every term table stays null and termCount is 0, so cursor() falls back
    // to BaseCursor.
    if(terms != null) {
      this.termCount = terms.size();
      this.termIndex = terms.getOffsets();
      this.termData = terms.getData();
      this.numericTerms = terms.getNumeric();
    } else {
      termCount = 0;
      termIndex = null;
      termData = null;
      numericTerms = null;
    }
  }
  
  @Override
  public OrdinalCursor cursor() {
    if(numericTerms != null) {
      return new NumericCursor();
    }
  
    if(termData != null) {
      return new BytesRefCursor();
    }
  
    return new BaseCursor();
  }
  
  private class BaseCursor extends OrdinalCursor {
  
    private int offset = 0;
    private int endOffset = 0;
  
    @Override
    public String field() {
      return field.getJoinField();
    }
  
    @Override
    public final FieldType type() {
      return field.getType();
    }
  
    @Override
    public int getValueCount() {
      return termCount;
    }
  
    @Override
    public int seekDocument(int doc) {
      // Example: offsets[doc] = 3 and offsets[doc + 1] = 5 yield ordinals[4], then ordinals[3],
      // then 0.
      this.endOffset = offsets[doc];
      this.offset = offsets[doc + 1];
      return nextOrd();
    }
  
    @Override
    public int nextOrd() {
      // 0 marks the end of the document's ordinals, which is why real ordinals start at 1.
      if(offset > endOffset) {
        return ordinals[--offset];
      }
      return 0;
    }
  }
  
  /**
   * Cursor implementation for numeric terms that avoids translating to string
   */
  private final class NumericCursor extends BaseCursor {
    /**
     * One buffer is reused for every call, so a returned BytesRef is overwritten by the next
     * getTerm.
     */
    private final BytesRef buffer = NumberUtils.newLongBytesRef();
  
    private NumericCursor() {}
  
    @Override
    public boolean getTerm(int ord, CacheField field) {
      if(ord <= termCount) {
        field.setNumeric(NumericTerms.getTerm(numericTerms, ord - 1));
        return true;
      } else {
        return false;
      }
    }
  
    @Override
    public BytesRef getTerm(int ord) {
      if(ord <= termCount) {
        type.longBitsToTerm(NumericTerms.getTerm(numericTerms, ord - 1), buffer);
        return buffer;
      } else {
        return null;
      }
    }
  }
  
  /**
   * Cursor implementation for BytesRef terms that avoids rebuilding the BytesRef
   */
  private final class BytesRefCursor extends BaseCursor {
    private final BytesRef buffer = new BytesRef();
  
    private BytesRefCursor() {}
  
    @Override
    public boolean getTerm(int ord, CacheField field) {
      // Bounded by the index length; termIndex[ord - 1] is where the term's bytes start in
      // termData.
      if(ord <= termIndex.length) {
        termData.readString(termIndex[ord - 1], buffer);
        field.setBinary(buffer);
        return true;
      } else {
        return false;
      }
    }
  
    @Override
    public BytesRef getTerm(int ord) {
      if(ord <= termIndex.length) {
        termData.readString(termIndex[ord - 1], buffer);
        return buffer;
      } else {
        return null;
      }
    }
  }
}
