/*
 * Chain of two clause producers that differs from ClauseProducerChain only in sending constant
 * collectors to a alone. valueOf returns either side directly when the other is null.
 */
package com.bradato.lucene.document;

final class DefaultClause extends ClauseProducerChain {

  private DefaultClause(ClauseProducer a, ClauseProducer b) {
    super(a, b);
  }

  public void registerConstant(FieldCollector builder) {
    // default clause does not need to support user constants
    a.registerConstant(builder);
  }

  public static ClauseProducer valueOf(ClauseProducer a, ClauseProducer b) {
    if (a == null) return b;
    if (b == null) return a;
    return new DefaultClause(a, b);
  }

}
