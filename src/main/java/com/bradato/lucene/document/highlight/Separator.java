/*
 * Zero-width, nameless scope at one offset that renders as whitespace and emits no closing marker.
 */
package com.bradato.lucene.document.highlight;

public final class Separator extends Scope {

  public Separator(int offset) {
    super(null, offset, offset, -1);
  }

  @Override
  protected void startScope(Encoder output, boolean inMatch) {
    output.whitespace();
  }

  @Override
  protected void endScope(Encoder output, boolean inMatch) {
  }

}
