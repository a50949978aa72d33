/*
 * Assembles a codec entirely from standard Lucene50 formats except for stored fields, which use
 * NoStoredFieldsFormat. Every format is created once, in a field initializer or the single
 * constructor, and each accessor returns that same instance.
 */
package com.bradato.lucene.codecs.bradato50;

import com.bradato.lucene.codecs.NoStoredFieldsFormat;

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
import org.apache.lucene.codecs.lucene50.Lucene50DocValuesFormat;
import org.apache.lucene.codecs.lucene50.Lucene50FieldInfosFormat;
import org.apache.lucene.codecs.lucene50.Lucene50LiveDocsFormat;
import org.apache.lucene.codecs.lucene50.Lucene50NormsFormat;
import org.apache.lucene.codecs.lucene50.Lucene50PostingsFormat;
import org.apache.lucene.codecs.lucene50.Lucene50SegmentInfoFormat;
import org.apache.lucene.codecs.lucene50.Lucene50TermVectorsFormat;

/**
 * Reference codec built from the standard Lucene 5.0 formats, without stored fields.
 */
public class Reference50Codec extends Codec {
	private final StoredFieldsFormat fieldsFormat;
	private final TermVectorsFormat vectorsFormat;
	private final FieldInfosFormat infosFormat = new Lucene50FieldInfosFormat();
	private final DocValuesFormat docValuesFormat;

	private final SegmentInfoFormat segmentInfoFormat = new Lucene50SegmentInfoFormat();
	private final NormsFormat normsFormat = new Lucene50NormsFormat();
	private final LiveDocsFormat liveDocsFormat = new Lucene50LiveDocsFormat();
	/**
	 * Postings use Lucene's own format here, whereas Bradato50Codec uses its project postings
	 * format.
	 */
	private final PostingsFormat postingsFormat = new Lucene50PostingsFormat();
	private final CompoundFormat compoundFormat = new Lucene50CompoundFormat();

	/** Sole constructor. */
	public Reference50Codec() {
		// The name passed to super is what Lucene records with each segment and looks up again on
		// read. It must therefore stay stable and must not clash with any other registered codec
		// name.
		super("AttivioReference50");
		// Stored fields are the one part not taken from Lucene50; they go to NoStoredFieldsFormat.
		fieldsFormat = new NoStoredFieldsFormat();
		vectorsFormat = new Lucene50TermVectorsFormat();
		// Doc values are a direct Lucene50DocValuesFormat instance rather than a per-field
		// wrapper, so every field shares one format.
		docValuesFormat = new Lucene50DocValuesFormat();
	}

	/**
	 * Marked final, unlike the other accessors, so a subclass cannot change how segment files are
	 * packed into compound files.
	 */
	@Override
	public final CompoundFormat compoundFormat() {
		return compoundFormat;
	}

	@Override
	public PostingsFormat postingsFormat() {
		return postingsFormat;
	}

	@Override
	public DocValuesFormat docValuesFormat() {
		return docValuesFormat;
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
