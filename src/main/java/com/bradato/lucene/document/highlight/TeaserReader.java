/*
 * Base for producers that write teaser text into an internal string field registered on the
 * document builder. getArgument must run before resolve, because it sets the output name that
 * resolve uses to look up its collector.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.NullaryArgument;
import com.bradato.lucene.document.cast.StringCast;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public abstract class TeaserReader extends TermVectorProducer {
  
  private String outputName;
  
  public TeaserReader(DocumentBuilder builder, FieldDef field) {
    super(builder, field);
  }

  @Override
  protected String getOutputName() {
    return outputName;
  }

  /**
   * Creates the decoder and registers its cast as an internal field, whose returned name becomes
   * the output name. It then registers this producer with the builder.
   */
  public FieldArgument getArgument() {
    StringDecoder output = new StringDecoder();
    outputName = builder.registerInternalField(output.cast);
    builder.register(this);
    
    return output;
  }
  
  private static final class TeaserCast extends StringCast {

    @Override
    public void addBinary(int docId, BytesRef value) throws IOException {
      // The value is forwarded unchanged to the sink under the sink id; docId is not used.
      this.sink.addBinary(this.sinkId, value);
    }
  }
  
  public static final class StringDecoder extends NullaryArgument {
    
    final TeaserCast cast = new TeaserCast();

    @Override
    public FieldType getType() {
      return FieldType.STRING;
    }

    @Override
    public void setParent(FieldCollector sink, int sinkId) {
      this.cast.setOutput(sink, sinkId);
    }
  }

}
