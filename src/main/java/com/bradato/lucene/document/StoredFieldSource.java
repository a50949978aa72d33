/*
 * Source for one stored field, whose alias is the name with the optional prefix and suffix added.
 * The field is wrapped in a clause context when one is given.
 */
package com.bradato.lucene.document;

import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.StoredField;

import java.io.IOException;

public final class StoredFieldSource implements FieldSource {
  final String name;
  final StoredField field;

  public StoredFieldSource(String name) {
    super();
    this.name = name;
    this.field = new StoredField(name);
  }

  @Override
  public void addFields(Output builder, ClauseContext context, String prefix, String suffix) throws IOException {
    // For example, name "price", prefix "a." and a null suffix give the alias "a.price".
    String alias = name;
    if (prefix != null) {
      alias = prefix + alias;
    }
    if (suffix != null) {
      alias = alias + suffix;
    }
    if (context == null) {
      builder.addField(field, alias);
    }
    else {
      // Only the clause name is copied from the given context; the alias is passed separately.
      builder.addField(new ClauseContext(field, context.getClauseName()), alias);
    }
  }
}
