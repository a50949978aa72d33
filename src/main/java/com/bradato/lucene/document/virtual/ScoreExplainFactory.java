/*
 * Builds the field argument that supplies a per-document query explanation as a string.
 * createArgument switches the document builder into the ".root" clause context and registers an
 * internal string field. It then attaches a ScoreExplainReader producer that fills that field, and
 * restores the earlier clause context at the end.
 */
package com.bradato.lucene.document.virtual;

import com.bradato.lucene.document.ClauseProducer;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.search.fields.ScoreExplain;

import java.io.IOException;

/**
 * Expression factory to get the lucene query explanation for each doc.
 */
public class ScoreExplainFactory extends FieldExpressionFactory<ScoreExplain> {

  public ScoreExplainFactory() {
  }

  @Override
  public FieldBuffer eval(final DocumentContext context, final ScoreExplain input)
          throws IOException {
    // eval only yields a NullValue; the explanation text is written into the field by the
    // ScoreExplainReader registered in createArgument.
    return new NullValue();
  }

    @Override
    public FieldArgument createArgument(DocumentBuilder document, ScoreExplain expr)
                    throws BradatoIOException {
      // register score explain as a field Producer
      ClauseProducer clauseProducer = document.setClauseContext(".root");
      // The finally block restores the saved clause context even if registration throws, so later
      // registrations are not left running in the ".root" context.
      try {
        CustomArgument result = CustomArgument.newString();
        // The generated field name is what ScoreExplainReader later passes to getCollector, which
        // links this argument to the reader's output.
        String name = document.registerInternalField(result);
        document.register(new ScoreExplainReader(document.getSearcher(), name));

        return result;
      } finally {
        document.restoreClauseContext(clauseProducer);
      }
    }
}
