package com.bradato.lucene.util;

import org.apache.lucene.util.Bits;

/**
 * Bits utility functions.
 *
 */
public final class BitsUtils {
  
  public static boolean isHidden(Bits bits){
    // Hidden bits match no docs but keep the wrapped Bits so unhide can get them back.
    return bits instanceof HiddenBits;
  }
  public static Bits hide(Bits bits,int maxDoc) {
    if (bits==null) {
      // With no Bits to wrap, unhide returns null.
      return new HiddenBits(maxDoc);
    }
    else {
      return new HiddenBits(bits);
    }
  }//end hide
  public static Bits unhide(Bits bits) {
    return (bits instanceof HiddenBits) ? ((HiddenBits)bits).bits : bits;
  }//end unhide
  
  /**
   * Return bits combining Bits objects.
   * @return A Bits object that is the union of a and b.  May
   * return an existing object if possible.  Returned Bits
   * may be different than either input Bits.
   */
  public static Bits union(Bits a,Bits b) {
    Bits result;
    if (a == b) {
      result=a;
    }
    else if (a == null || b == null){
      // A null Bits stands for all docs, so a union with null is null.
      result=null;
    }
    else if(a instanceof Bits.MatchNoBits) {
      result=b;
    }
    else if(b instanceof Bits.MatchNoBits) {
      result=a;
    }
    
    else{
      result=new BitsUnion(a,b);
    }
    return result;
  }//end union
  
  
  /**
   * Return bits intersecting Bits objects.
   * @return A Bits object that is the intersection of a and b.  May
   * return an existing object if possible.  Returned Bits
   * may be different than either input Bits.
   */
  public static Bits intersect(Bits a,Bits b) {
    Bits result;
    if (a == null || a == b) {
      // For intersection, null acts as the identity, so the other operand is returned.
      result=b;
    }
    else if(b == null){
      result=a;
    }
    else if(a instanceof Bits.MatchNoBits) {
      result=a;
    }
    else if(b instanceof Bits.MatchNoBits) {
      result=b;
    }
    
    else{
      result=new BitsIntersection(a,b);
    }
    return result;
  }//end intersect
  
  private static final class HiddenBits extends  Bits.MatchNoBits  {
    private final Bits bits;
    
    public HiddenBits(int maxDoc) {
      super(maxDoc);
      this.bits=null;
    }
    public HiddenBits(Bits bits) {
      super(bits.length());
      this.bits=bits;
    }
    @Override
    public String toString(){
      return String.format("HIDDEN(%s)", this.bits);
    }
  }//end HiddenBits
  
  private static final class BitsUnion implements Bits {
    private final Bits a;
    private final Bits b;
    public BitsUnion(Bits a,Bits b){
      this.a=a;
      this.b=b;
    }
    @Override
    public int length() {
      // The length is taken from a only; a and b are assumed to have the same length.
      return this.a.length();
    }
    @Override
    public boolean get(int index) {
      return this.a.get(index) || this.b.get(index);
    }
  }//end BitsUnion
  
  private static final class BitsIntersection implements Bits {
    private final Bits a;
    private final Bits b;
    public BitsIntersection(Bits a,Bits b){
      this.a=a;
      this.b=b;
    }
    @Override
    public int length() {
      return this.a.length();
    }
    @Override
    public boolean get(int index) {
      return this.a.get(index) && this.b.get(index);
    }
  }//end BitsIntersection
}
