package com.bradato.lucene.document.virtual;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.NullaryArgument;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;

import java.io.IOException;

/**
 * Source Fields that don't require reading from columns:
 * <ul>
 *   <li>.zone - the zone as a string (handy for faceting)</li>
 *   <li>.score - the score for the current clause (or top-level if in root context)</li>
 * </ul>
 */
public final class VirtualFields {

  private VirtualFields() {
  }

  /**
   * Virtual fields start with a periods.  The includes:
   * <ul>
   *   <li>.zone - the name of the zone this doc comes from</li>
   *   <li>.score - the score for each doc</li>
   *   <li>.joinClauseName - the name of the table (clause) a doc comes from</li>
   *   <li>.random - a random integer per doc</li>
   * </ul>
   *
   * @param name which field to create
   */
  public static FieldArgument createArgument(DocumentBuilder document, String name) throws IOException {

    // Names are matched exactly and case-sensitively; anything not listed here fails as an unknown
    // schema field.
    if (".zone".equals(name)) {
      CustomArgument result = CustomArgument.newString();
      String field = document.registerInternalField(result);

      // add the zone field
      String[] zones = document.getIndexReader().getZoneNames();
      // Zone names are taken from the index reader at build time, while each segment's value is
      // resolved again later through ZoneReader.
      document.register(new ZoneFieldReader(field, zones));
      return result;
    } else if (".score".equals(name)) {
      ScoreBuilder result = new ScoreBuilder();
      // Score is not read from a column; registering it lets the builder push each doc's score
      // through addFloat.
      document.registerScore(result);
      return result;
    } else if (".joinClauseName".equals(name)) {
      CustomArgument result = CustomArgument.newString();
      String field = document.registerInternalField(result);
      document.register(new TableNameReader(field, document.getTables()));
      return result;
    } else if (".random".equals(name)) {
      CustomArgument result = CustomArgument.newInteger();
      String field = document.registerInternalField(result);
      // Seeding from the searcher lets the same searcher give repeatable random values.
      document.register(new RandomReader(field, document.getSearcher().getSeed()));
      return result;
    }

    throw new BradatoIOException(SchemaError.UNKNOWN_FIELD_ERROR,
                           "Field not defined in schema '%s'", name);
  }

  private static final class ScoreBuilder extends NullaryArgument {
    public FieldType getType() {
      return FieldType.FLOAT;
    }

    @Override
    public void addFloat(int i, float value) throws IOException {
      // The doc index i is ignored; only the score is forwarded to the sink.
      sink.addFloat(sinkId, value);
    }
  }
}
