package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.schema.FieldType;

import org.apache.lucene.util.BytesRef;

public abstract class OrdinalMap {
  
  /**
   * Identity map, used when the local ordinals need no offset.
   */
  private static final class DirectOrdinalMap extends OrdinalMap {
    @Override
    public OrdinalCursor map(OrdinalCursor cursor) {
      return cursor;
    }

    @Override
    public int map(int ordinal) {
      return ordinal;
    }

    @Override
    public int getLocal(int topOrd) {
      return topOrd;
    }
  }
  
  private static final class OffsetOrdinalMap extends OrdinalMap {
    private final int offset;
    
    public OffsetOrdinalMap(final int offset) {
      this.offset = offset;
    }

    @Override
    public int map(int ordinal) {
      // Local 0 stays 0, so "no value" is kept; other ordinals shift by offset, e.g. offset 10
      // maps local 3 to 13.
      return ordinal == 0 ? 0 : ordinal + offset;
    }

    @Override
    public int getLocal(int topOrd) {
      // Global ordinals at or below offset belong to an earlier range and give 0.
      return topOrd > offset ? topOrd - offset : 0;
    }
  }
  
  /**
   * Map from global ordinals into local ordinals. This is going to binary search so it'll be slower than
   * an array lookup but it's only as bad as it needs to be.
   */
  private static final class ArrayOrdinalMap extends OrdinalMap {
    private final int[] map;

    public ArrayOrdinalMap(int[] map) {
      this.map = map;
    }

    @Override
    public int map(int ordinal) {
      // map holds, per local ordinal, the difference to its global one; local 3 with map[3] = 5
      // gives global 8.
      return ordinal + map[ordinal];
    }

    @Override
    public int getLocal(int topOrd) {
      // The binary search relies on m + map[m] rising strictly with m, meaning local order must
      // match global order.
      int start = 0;
      int end = map.length;
          
      while(start < end) {
        // The unsigned shift keeps the midpoint right if start + end goes past Integer.MAX_VALUE.
        int m = (start + end) >>> 1;
        int ord = m + map[m];

        if(topOrd == ord) {
          return m;
        } else if(topOrd < ord) {
          end = m;
        } else {
          start = m + 1;
        }
      }

      // No local ordinal matches the requested global ordinal
      return 0;
    }
  }
  
  /**
   * Converts local ordinals to global ordinals.
   * 
   * @param ordinal
   * @return mapped ordinal
   */
  public abstract int map(int ordinal);
  
  /**
   * Converts global ordinals to local ordinals.
   * 
   * @param topOrd
   * @return the local ordinal, or 0 if there is none
   */
  public abstract int getLocal(int topOrd);
  
  /**
   * Creates a view of the ordinal space that's shared across all segments
   * 
   * @param map per local ordinal, the difference to its global ordinal
   * @return mapped view
   */
  public static OrdinalMap get(int[] map) {
    return new ArrayOrdinalMap(map);
  }
  
  /**
   * Create a no-op OrdinalMap with an offset to line up the ranges
   * 
   * @param offset
   * @return offset map, or an identity map if the offset is 0
   */
  public static OrdinalMap get(int offset) {
    return offset == 0 ? new DirectOrdinalMap() : new OffsetOrdinalMap(offset);
  }
  
  /**
   * Wraps the cursor so it reports global ordinals; subclasses with nothing to translate may
   * return the cursor unchanged.
   */
  public OrdinalCursor map(OrdinalCursor cursor) {
    if(cursor != null) {
      return new OrdinalMapCursor(cursor);
    } else {
      return null;
    }
  }
  
  private final class OrdinalMapCursor extends OrdinalCursor {
    private final OrdinalCursor cursor;
    
    public OrdinalMapCursor(OrdinalCursor cursor) {
      this.cursor = cursor;
    }

    @Override
    public String field() {
      return cursor.field();
    }

    @Override
    public FieldType type() {
      return cursor.type();
    }

    @Override
    public int getValueCount() {
      return cursor.getValueCount();
    }

    @Override
    public void collectTerms(String[] globalTerms) {
      // A single codec is reused for every term, and sortValue is read before the next getTerm
      // overwrites it.
      final CacheField codec = type().newField("");
      final int count = cursor.getValueCount();
      
      // Local ordinals run from 1 to count; globalTerms must be large enough to take the highest
      // mapped ordinal.
      for(int i=0; i<count; i++) {
        final int ord = i + 1;
        if(cursor.getTerm(ord, codec)) {
          globalTerms[map(ord)] = codec.sortValue();
        }
      }
    }

    @Override
    public boolean isMultiValue() {
      return cursor.isMultiValue();
    }

    @Override
    public boolean getTerm(int ord, CacheField field) {
      final int local = getLocal(ord);
      
      // A global ordinal that this segment lacks gives false or null and never reaches the inner
      // cursor.
      if(local != 0) {
        return cursor.getTerm(local, field);
      } else {
        return false;
      }
    }

    @Override
    public BytesRef getTerm(int ord) {
      final int local = getLocal(ord);
      
      if(local != 0) {
        return cursor.getTerm(local);
      } else {
        return null;
      }
    }

    @Override
    public int seekDocument(int doc) {
      // A 0 from the inner cursor stays 0 after map, so end of values is still seen by callers.
      return map(cursor.seekDocument(doc));
    }

    @Override
    public int nextOrd() {
      return map(cursor.nextOrd());
    }
  }
}
