/*
 * Presents one ingest document as a DocumentContext, so numDocs is 1 and no request parameters
 * exist. getField turns ".id" into a constant of the document id. A schema field becomes a buffer
 * filled from the document's values, cast to the buffer's type. Any other name yields a NullValue.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantString;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.schema.SchemaField;

import java.io.IOException;

public abstract class IngestDocumentContext extends DocumentContext {
  private final IngestDocument doc;

  public IngestDocumentContext(IngestDocument doc) {
    super();
    this.doc = doc;
  }

  @Override
  public long numDocs() {
    return 1;
  }

  @Override
  public Object getRequestParameter(String name) {
    return null;
  }

  @Override
  public FieldBuffer getField(String name) throws IOException {
    SchemaField field = getSchema().getField(name);
    // ".id" is tested before the schema result is used, so it returns the id even when the schema
    // also defines that name.
    if (".id".equals(name)) {
      return new ConstantString(doc.getId());
    }
    else if (field != null) {
      // The buffer is returned even when the document has no values for the field, leaving it
      // empty rather than null.
      FieldBuffer b = FieldBuffers.getBuffer(field);
      IngestField f = doc.getField(name);
      if (f != null && f.size() != 0) {
        for (IngestFieldValue v : f) {
          if (v.getValue() instanceof Shape) {
            b.addShape(0, (Shape)v.getValue());
          }
          else {
            // Non-shape values become constants, are cast to the buffer's type, date resolution
            // and scale, and are flushed into slot 0.
            FieldBuffers.cast(toConstant(v.getValue()), b.getType(), b.getDateResolution(), b.getScale()).flush(b, 0);
          }
          // Take the first value for single valued fields...
          if (field.isSingleValue() && b.size() > 0) {
            break;
          }
        }
      }
      return b;
    }
    return new NullValue();
  }
}
