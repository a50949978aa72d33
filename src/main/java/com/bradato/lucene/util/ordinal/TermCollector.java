/*
 * Gathers terms one at a time and afterwards exposes them either as numeric values or as an offset
 * index over stored bytes.
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.util.ByteBlockArray;

import org.apache.lucene.util.BytesRef;

abstract class TermCollector {
  public abstract int size();
  public abstract void add(BytesRef term);
  public long [][] getNumeric() { return null; }
  public int [] getOffsets() { return null; }
  public ByteBlockArray getData() { return null; }
  public abstract void close();
}
