/*
 * Reads a document's stored field text, collects matches from a vector reader supplied by
 * subclasses, sorts them, and passes them with an encoder to the fragmenter, which writes
 * fragments into the collector. The teaser constructor picks the fragmenter: SimpleFragmenter when
 * fragmenting is off, MatchFragmenter when no fragment scope is set, and TopScopesFragmenter
 * otherwise. Teaser values override the field's highlight properties through
 * ObjectUtils.getDefault. The second constructor builds a ScopeFragmenter for one named scope. The
 * encoder is chosen from the scope mode on every call.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.StoredValues;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;

public abstract class Highlighter extends TeaserReader {
	protected static final BradatoLogger log = BradatoLogger.getLogger(Highlighter.class);
	/**
	 * Fixed-size empty list, returned when there is no vector reader.
	 */
	protected static final List<Match> NO_MATCHES = Arrays.asList(new Match[0]);
	
	protected final DocumentBuilder builder;
	protected final Fragmenter fragmenter;
	protected final String highlightScope;
	protected final String matchScope;
	protected final Set<String> whitelist;
	private final HighlightMode scopeMode;
	protected final HighlightProperties properties;
	
	public Highlighter(DocumentBuilder builder, Teaser teaser, FieldDef field) throws IOException {
		super(builder, field);
		this.builder = builder;
		if (field != null) {
			// Uses field-specific properties, or the index schema's default when there is no
			// field.
			this.properties = field.getProperties().highlight;
		}else {
			this.properties = builder.getIndexSchema().getHighlightProperties();
		}
		this.scopeMode = builder.getHighlightMode(teaser.getHighlightMode());
		this.highlightScope = builder.getHighlightScope(teaser.getHighlightScope());
		this.matchScope = teaser.getMatchScope();
		// Uses the teaser's whitelist names if it gives any, otherwise the configured set.
		this.whitelist = this.properties.getWhitelist(this.builder.getIndexSchema().getSchema(), teaser.getWhitelist());
		
		if (ObjectUtils.getDefault(teaser.isFragment(), this.properties.fragment)) {
			// selfFallback controls whether fragments are cut from the text start when no match
			// fragments exist. With no fallback field it stays true. An empty name turns it off.
			// Any other name keeps it only when that name resolves to this very field object.
			boolean selfFallback = true;
			String fallbackField = (String) ObjectUtils.getDefault(teaser.getFallbackField(), this.properties.fallbackField);
			if (fallbackField != null) {
				if (fallbackField.length() == 0) {
					selfFallback = false;
				}else {
					selfFallback = field == builder.getFieldInfo(fallbackField);
				}
			}
			
			String scope = (String) ObjectUtils.getDefault(teaser.getFragmentScope(), this.properties.fragmentScope); 
			
			if (scope == null) {
				this.fragmenter = new MatchFragmenter(this.scopeMode, teaser, this.properties, selfFallback);
			}else {
				this.fragmenter = new TopScopesFragmenter(this.scopeMode, teaser, scope, this.properties, selfFallback);
			}
		}else {
			this.fragmenter = new SimpleFragmenter(this.scopeMode);
		}
	}
	
	/**
	 * Builds a scope-only highlighter with no teaser, an empty highlight scope, no whitelist and
	 * no match scope; field must be non-null because its properties are read here.
	 */
	public Highlighter(DocumentBuilder builder, FieldDef field, String scope, HighlightMode mode) {
		super(builder, field);
		this.properties = field.getProperties().highlight; 
		this.builder = builder;
		this.highlightScope = "";
		this.whitelist = null;
		this.scopeMode = this.builder.getHighlightMode(mode);
		this.fragmenter = new ScopeFragmenter(this.scopeMode, scope);
		this.matchScope = null;
	}
	
	/**
	 * Used for scope modes other than XML, HTML and RAW.
	 */
	protected Encoder getDefaultEncoder() {
		return new XmlEncoder(this.highlightScope, this.matchScope);
	}
	
	/**
	 * Returns a new encoder on each call, so each highlighted document gets its own.
	 */
	public Encoder getEncoder() {
		switch (this.scopeMode) {
		case XML: 
			return new XmlEncoder(this.highlightScope, this.matchScope);
			
		case HTML:
			return new HtmlEncoder(this.highlightScope, this.matchScope);
			
		case RAW:
			return new Encoder(this.highlightScope, this.matchScope);
			
		default:
			return getDefaultEncoder();
		}
	}
	
	@Override
	public FieldArgument getArgument() {
		// For a real field, stored values and offsets are requested before the fragmenter wraps
		// the argument; MatchFragmenter wraps it with a FragmentMerger.
		if (this.field != null) {
			this.builder.requireStoredField(this.field);
			this.builder.requireOffsets(this.field);
		}
		return this.fragmenter.getArgument(super.getArgument(), getEncoder());
	}
	
	@Override
	protected void collect(LeafReaderContext segment, int tableId, int doc, FieldCollector sink) throws IOException {
		highlight(segment, tableId, doc, sink); 
	}
	
	private void highlight(LeafReaderContext segment, int tableId, int doc, FieldCollector sink) throws IOException {
		StoredValues text = this.builder.getStoredValues(segment, tableId, doc, this.field);
		// A document with no stored text for the field emits nothing.
		if (text != null) {
			VectorReader reader = getVectorReader(text, segment, tableId, doc);
			List<Match> matches = getMatches(reader);
			// The doc id passed on is global, the segment's docBase plus the segment-local doc;
			// the sink id is always 0 here.
			this.fragmenter.fragment(this.builder.getLocalPort(), segment.docBase + doc, reader, matches, text, getEncoder(), sink, 0);
		}
	}
	
	/**
	 * Fragments text held outside any segment: doc is 0 and the vector reader is built from the
	 * text alone.
	 */
	public final void getFragments(StoredValues text, FieldCollector sink, int sinkId) throws IOException {
		VectorReader reader = getVectorReader(text);
		this.fragmenter.fragment(this.builder.getLocalPort(), 0, reader, getMatches(reader), text, getEncoder(), sink, sinkId);
	}
	
	protected VectorReader getVectorReader(StoredValues text, LeafReaderContext segment, int tableId, int doc) throws IOException {
		return getVectorReader(text);
	}
	
	/**
	 * The base class has no way to build a reader from text; subclasses that reach this path must
	 * override it.
	 */
	protected VectorReader getVectorReader(StoredValues text) throws IOException { throw new UnsupportedOperationException(); }
	
	private List<Match> getMatches(VectorReader reader) throws IOException {
		if (reader == null) return NO_MATCHES;
		
		List<Match> matches = new ArrayList<Match>();
		collectMatches(reader, matches);
		// Match.compareTo orders by start position first, so the fragmenter receives matches in
		// document order.
		Collections.sort(matches);
		return matches;
	}

	protected abstract void collectMatches(VectorReader reader, List<Match> matches) throws IOException;
}
