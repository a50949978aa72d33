package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.schema.NumericType;
import com.bradato.lucene.util.ByteBlockArray;
import com.bradato.lucene.util.IntegerVector;

import org.apache.lucene.util.BytesRef;

/**
 * Single-valued OrdinalIndex. Since there is only one ord per document we can do away with most of the
 * indexing overhead, although we have to keep the offset -> string mapping around.
 */
public final class OrdinalVectorCore extends DocTerms {
  protected final NumericType type;

  /** Pairs with offsets map to strings in termData. */
  protected final int[] termIndex;
  /** Sorted strings backing field values. */
  protected final ByteBlockArray termData;
  protected final int termCount;

  /* For numeric fields, only the raw long values */
  protected final long [][] numericTerms;

  /**
   * Per document ordinals.
   */
  protected final IntegerVector ordinals;

  public OrdinalVectorCore(FieldDef field, TermCollector terms, IntegerVector ordinals) {
    super(field);

    this.type = field.getType().numericType();
    this.ordinals = ordinals;

    // Null terms give a vector that has ordinals and no values, with termCount 0.
    if(terms != null) {
      this.termCount = terms.size();
      this.termIndex = terms.getOffsets();
      this.termData = terms.getData();
      this.numericTerms = terms.getNumeric();
    } else {
      this.termCount = 0;
      this.termIndex = null;
      this.termData = null;
      this.numericTerms = null;
    }
  }

  @Override
  public boolean isMultiValue() {
    return false;
  }

  @Override
  public OrdinalCursor cursor() {
    // Numeric storage wins over byte storage; with neither present the cursor gives no terms.
    if(numericTerms != null) {
      return new NumericCursor();
    }

    if(termData != null) {
      return new BytesRefCursor();
    }

    return new BaseCursor();
  }

  private class BaseCursor extends OrdinalCursor {

    @Override
    public final String field() {
      return field.getJoinField();
    }

    @Override
    public final FieldType type() {
      return field.getType();
    }

    @Override
    public final int getValueCount() {
      return termCount;
    }

    @Override
    public final boolean isMultiValue() {
      return false;
    }

    /**
     * There is at most one ordinal per document, so seekDocument gives it directly, 0 when the
     * document has no value.
     */
    @Override
    public final int seekDocument(int doc) {
      return ordinals.intValue(doc);
    }

    /**
     * No second value ever exists, so 0 is returned right after the seek.
     */
    @Override
    public final int nextOrd() {
      return 0;
    }
  }

  /**
   * Cursor implementation for numeric terms that avoids translating to string
   */
  private final class NumericCursor extends BaseCursor {
    private final BytesRef buffer = NumberUtils.newLongBytesRef();

    private NumericCursor() {}

    @Override
    public boolean getTerm(int ord, CacheField field) {
      // Ordinals are 1-based: ord 1 reads numericTerms entry 0.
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
        // The shared buffer is overwritten by every call, so a returned BytesRef is only valid
        // until the next getTerm.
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
      // Bounded by termIndex.length; ord n reads the string at termIndex[n - 1].
      if(ord <= termIndex.length) {
        // The buffer is reused across calls, so a caller that keeps the term must copy it first.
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
