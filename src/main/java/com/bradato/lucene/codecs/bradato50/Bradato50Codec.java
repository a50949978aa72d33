/*
 * Assembles a Lucene codec from one format per index part. Postings and term vectors come from
 * project classes. Field infos, segment info, norms, live docs and compound files come from the
 * Lucene50 formats, and doc values go through a per-field wrapper. The two constructors differ
 * only in stored fields and term vectors: the no-argument one takes their defaults, and the other
 * derives the stored-fields mode, term-vector compression and chunk size from a ZoneConfig. Each
 * format object is created once per codec instance, and its accessor returns that same object on
 * every call.
 */
package com.bradato.lucene.codecs.bradato50;

import com.bradato.lucene.codecs.BradatoPostingsFormat;
import com.bradato.lucene.codecs.BradatoTermVectorsFormat;
import com.bradato.lucene.codecs.CompressionFormat;
import com.bradato.lucene.index.ZoneConfig;
import com.bradato.lucene.schema.IndexSchema;

import org.apache.lucene.codecs.Codec;
import org.apache.lucene.codecs.CompoundFormat;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.LiveDocsFormat;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.SegmentInfoFormat;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.lucene50.Lucene50CompoundFormat;
import org.apache.lucene.codecs.lucene50.Lucene50FieldInfosFormat;
import org.apache.lucene.codecs.lucene50.Lucene50LiveDocsFormat;
import org.apache.lucene.codecs.lucene50.Lucene50NormsFormat;
import org.apache.lucene.codecs.lucene50.Lucene50SegmentInfoFormat;
import org.apache.lucene.codecs.lucene50.Lucene50StoredFieldsFormat;
import org.apache.lucene.codecs.perfield.PerFieldDocValuesFormat;

/**
 * Lucene codec registered under the name "Bradato50". Postings and term vectors use Bradato
 * formats, and the remaining parts use the Lucene 5.0 formats.
 */
public class Bradato50Codec extends Codec {
  private final StoredFieldsFormat fieldsFormat;
  private final TermVectorsFormat vectorsFormat;
  private final FieldInfosFormat infosFormat = new Lucene50FieldInfosFormat();
  private final SegmentInfoFormat segmentInfoFormat = new Lucene50SegmentInfoFormat();
  private final NormsFormat normsFormat = new Lucene50NormsFormat();
  private final LiveDocsFormat liveDocsFormat = new Lucene50LiveDocsFormat();
  private final PostingsFormat postingsFormat = new BradatoPostingsFormat();
  private final DocValuesFormat docValuesFormat;
  private final CompoundFormat compoundFormat = new Lucene50CompoundFormat();
  private final IndexSchema schema;
  
  /**
   * Doc values are exposed through this per-field wrapper, which asks getDocValuesFormat for each
   * field name. Because that method returns one shared format for every name, the wrapper only
   * changes anything when a subclass overrides the protected hook.
   */
  private final DocValuesFormat perFieldDocValues = new PerFieldDocValuesFormat() {
    public DocValuesFormat getDocValuesFormatForField(String field) {
      return Bradato50Codec.this.getDocValuesFormat(field);
    }

  };

  
  /**
   * Lucene's name-based codec lookup builds codecs through a public no-argument constructor, so
   * this constructor has to stay. It leaves the schema null and uses default stored-fields and
   * term-vector settings.
   */
  public Bradato50Codec() {
    super("Bradato50");
    docValuesFormat = DocValuesFormat.forName("Lucene50");
    fieldsFormat = new Lucene50StoredFieldsFormat();
    vectorsFormat = new BradatoTermVectorsFormat();
    schema = null;
  }
  
  /**
   * Only the value high selects BEST_COMPRESSION; every other enum value falls back to BEST_SPEED.
   */
  private static Lucene50StoredFieldsFormat.Mode getStoredFieldsMode(ZoneConfig config) {
    switch (config.getStoredFieldsCompression()) {
    case high: return Lucene50StoredFieldsFormat.Mode.BEST_COMPRESSION;
    default: return Lucene50StoredFieldsFormat.Mode.BEST_SPEED;
    }
  }
  
  public Bradato50Codec(IndexSchema schema, ZoneConfig config) {
    super("Bradato50");
    docValuesFormat = DocValuesFormat.forName("Lucene50");
    this.schema = schema;
    this.fieldsFormat = new Lucene50StoredFieldsFormat(getStoredFieldsMode(config));
    // Term vectors reuse the stored-fields compression setting, converted by CompressionFormat,
    // together with the configured term-vector chunk size.
    this.vectorsFormat = new BradatoTermVectorsFormat(CompressionFormat.getFormat(config.getStoredFieldsCompression()), config.getTermVectorsChunkSize());

  }

  public final CompoundFormat compoundFormat() {
    return compoundFormat;
  }
  
  /**
   * Returns the same Lucene50 doc-values format for any field name. It is protected so that a
   * subclass can pick a format per field.
   */
  protected DocValuesFormat getDocValuesFormat(String name) {
    return docValuesFormat;
  }

  @Override
  public PostingsFormat postingsFormat() {
    return postingsFormat;
  }

  /**
   * Returns the per-field wrapper rather than docValuesFormat itself, so every field lookup passes
   * through getDocValuesFormat.
   */
  @Override
  public DocValuesFormat docValuesFormat() {
    return perFieldDocValues;
  }

  @Override
  public StoredFieldsFormat storedFieldsFormat() {
    return fieldsFormat;
  }

  @Override
  public TermVectorsFormat termVectorsFormat() {
    return vectorsFormat;
  }

  @Override
  public FieldInfosFormat fieldInfosFormat() {
    return infosFormat;
  }

  @Override
  public SegmentInfoFormat segmentInfoFormat() {
    return segmentInfoFormat;
  }

  @Override
  public NormsFormat normsFormat() {
    return normsFormat;
  }

  @Override
  public LiveDocsFormat liveDocsFormat() {
    return liveDocsFormat;
  }
}
