package com.bradato.lucene.util;

/**
 * Primitive float vector interface.
 */
public abstract class FloatVector {
  
  /** Returns a value from the vector represented by this object. */
  public abstract float floatValue(int index);

  /** Returns a FloatVector for the float array. */
  public static FloatVector valueOf(float[] array) {
    // Wraps the caller's array without copying it, so later writes to the array show up in the
    // vector.
    return new ArrayFloatVector(array);
  }
  
  /** Returns a ConstantFloatVector for the value. */
  public static FloatVector valueOf(float value) {
    return new ConstantFloatVector(value);
  }
  
  
  private static final class ArrayFloatVector extends FloatVector {
    private final float[] values;
    
    public ArrayFloatVector(float[] values) {
      this.values = values;
    }

    @Override
    public float floatValue(int index) {
      // The index must fall inside the wrapped array.
      return values[index];
    }
  }
  
  private static final class ConstantFloatVector extends FloatVector {
    private final float value;
    
    public ConstantFloatVector(float value) {
      this.value =  value;
    }

    @Override
    public float floatValue(int index) {
      // The index is ignored, so any index is valid.
      return value;
    }
  }
}
