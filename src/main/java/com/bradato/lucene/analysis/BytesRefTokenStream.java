/*
 * Turns one binary term into a stream of exactly one token. valueOf reuses the given stream when
 * it is already of this type, and otherwise creates a new one, then copies the bytes into the term
 * attribute. reset must run before incrementToken, which yields the term once with position
 * increment 1 and then reports the end. The attribute implementation exposes the bytes through its
 * own interface and also as a TermToBytesRefAttribute, so indexing reads them directly.
 */
package com.bradato.lucene.analysis;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.util.Attribute;
import org.apache.lucene.util.AttributeImpl;
import org.apache.lucene.util.AttributeReflector;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

public final class BytesRefTokenStream extends TokenStream {
  /**
   * Set by reset and cleared by the first incrementToken, so each reset allows one token. It
   * starts false, so a stream that was never reset yields nothing.
   */
  private boolean                       hasNext = false;
  private final ByteTermAttribute        bytesRefAttr;
  private final PositionIncrementAttribute posIncAttr;

  private BytesRefTokenStream() {
    // Lucene's default attribute factory resolves this interface to the nested
    // ByteTermAttributeImpl by its Impl name suffix.
    this.bytesRefAttr = (ByteTermAttribute) addAttribute(ByteTermAttribute.class);
    this.posIncAttr = (PositionIncrementAttribute) addAttribute(PositionIncrementAttribute.class);
  }

  public static BytesRefTokenStream valueOf(TokenStream reuse, BytesRef newTerm) {
    BytesRefTokenStream stream = null;
    if (reuse instanceof BytesRefTokenStream) {
      stream = (BytesRefTokenStream) reuse;
    } else {
      stream = new BytesRefTokenStream();
    }
    // copyBytes stores a copy in the attribute's own builder, so the caller may reuse newTerm
    // afterwards.
    stream.bytesRefAttr.setBytesRef(newTerm);
    return stream;
  }

  public void reset() {
    hasNext = true;
  }

  public boolean incrementToken() {
    if (hasNext) {
      hasNext = false;
      posIncAttr.setPositionIncrement(1);
      return true;
    } else {
      return false;
    }
  }

  /** Sets the {@link BytesRef} of the term */
  public interface ByteTermAttribute extends Attribute {
    public void setBytesRef(BytesRef bytes);
    public BytesRef getBytesRef();
  }

  public static final class ByteTermAttributeImpl extends AttributeImpl
      implements ByteTermAttribute, TermToBytesRefAttribute {
    private final BytesRefBuilder bytes = new BytesRefBuilder();

    public BytesRef getBytesRef() {
      return bytes.get();
    }

    public void fillBytesRef() {
      // no-op: the bytes are already set through setBytesRef
    }

    public void setBytesRef(BytesRef bytes) {
      this.bytes.copyBytes(bytes);
    }

    public void clear() {
      bytes.clear();
    }

    public void reflectWith(AttributeReflector reflector) {
      reflector.reflect(TermToBytesRefAttribute.class, "bytes", bytes.toBytesRef());
    }

    public void copyTo(AttributeImpl jTarget) {
      ByteTermAttribute source = this;
      ByteTermAttribute target = (ByteTermAttribute) jTarget;
      // Goes through setBytesRef, so the target gets its own copy of the bytes.
      target.setBytesRef(source.getBytesRef());
    }
  }
}
