/*
 * Contract for contributing field expressions: addFields receives an output, an optional clause
 * context and alias affixes, and pushes each field with its alias.
 */
package com.bradato.lucene.document;

import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

public interface FieldSource {
  void addFields(Output builder, ClauseContext context, String prefix, String suffix) throws IOException;

  public static interface Output {
    void addField(FieldExpression field, String alias) throws IOException;
  }
}
