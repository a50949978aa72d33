package com.bradato.lucene.util;

import java.util.NoSuchElementException;

/**
 * A primitive list of floats implemented using an array.
 */
public final class FloatArrayList {

  private float[] elements;
  private int size = 0;

  /**
   * Creates a new FloatArrayList with default capacity
   */
  public FloatArrayList() {
    this(10);
  }

  /**
   * Creates a new FloatArrayList with enough space to fit the specified
   * number of elements.
   * @param capacity the number of elements to prepare for
   */
  public FloatArrayList(int capacity) {
    elements = new float[capacity];
  }

  /**
   * Returns the number of elements in this list.
   */
  public int size() {
    return size;
  }

  /**
   * Appends the specified value to the end of this list.
   * @param value the value to append
   */
  public void push(float value) {
    if(size == elements.length) {
      // Doubles the capacity. Math.max covers capacity 0, which doubling alone would leave at 0.
      ensureCapacity(Math.max(1, elements.length * 2));
    }
    elements[size] = value;
    size++;
  }

  /**
   * Removes the last element in this list and returns it.
   * @return the last element in this list
   */
  public float pop() {
    if(size > 0) {
      return fastPop();
    } else {
      // Popping an empty list throws rather than letting the size go negative.
      throw new NoSuchElementException("FloatArrayList is empty");
    }
  }

  /**
   * Removes the last element in this list and returns it.
   * Does not check to see if the list is empty.
   * @return the last element in this list
   */
  public float fastPop() {
    // The caller must make sure size > 0. On an empty list this reads index -1.
    size--;
    return elements[size];
  }

  /**
   * Prepares this list to hold the specified number of elements.
   * If the specified capacity is less than the existing array
   * length, the array will not be resized.
   * @param capacity the new capacity
   */
  public void ensureCapacity(int capacity) {
    if(elements.length < capacity) {
      float[] newElements = new float[capacity];
      // Only the first size entries are live, so only those are copied.
      System.arraycopy(elements, 0, newElements, 0, size);
      this.elements = newElements;
    }
  }
}
