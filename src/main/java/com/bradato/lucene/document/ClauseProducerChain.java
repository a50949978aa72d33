/*
 * Forwards every ClauseProducer call to two producers, always a before b. containsName is true if
 * either producer reports true. Longer chains are built by nesting. valueOf returns the other side
 * unwrapped when one side is null, so it returns null only when both sides are null.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.schema.FieldDef;

class ClauseProducerChain implements ClauseProducer {
  protected final ClauseProducer a; 
  protected final ClauseProducer b; 
  
  protected ClauseProducerChain(ClauseProducer a, ClauseProducer b) {
    this.a = a;
    this.b = b;
  }

  @Override
  public final boolean containsName(String value) {
    return a.containsName(value) || b.containsName(value);
  }
  
  @Override
  public final void requestStoredField(FieldDef field, DocumentBuilder builder) {
    a.requestStoredField(field, builder);
    b.requestStoredField(field, builder);
  }
  
  @Override
  public final void requestOffsets(FieldDef field, DocumentBuilder builder) {
    a.requestOffsets(field, builder);
    b.requestOffsets(field, builder);
  }

  /**
   * Not final, unlike the other forwarding methods, so a subclass can limit where constants go;
   * DefaultClause sends them only to a.
   */
  @Override
  public void registerConstant(FieldCollector builder) {
    a.registerConstant(builder);
    b.registerConstant(builder);
  }

  @Override
  public final void register(FieldProducer reader) {
    a.register(reader);
    b.register(reader);
  }

  @Override
  public final void register(String name, FieldCollector builder) {
    a.register(name, builder);
    b.register(name, builder);
  }
  
  @Override
  public final void register(String name, FieldCollector sink, FieldProducer producer) {
    a.register(name, sink, producer);
    b.register(name, sink, producer);
  }

  public static ClauseProducer valueOf(ClauseProducer a, ClauseProducer b) {
    if (a == null) return b;
    if (b == null) return a;
    return new ClauseProducerChain(a, b);
  }

}
