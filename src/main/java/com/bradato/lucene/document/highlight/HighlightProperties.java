/*
 * Holds one field's highlight settings, read from schema field properties with fixed defaults.
 * valueOf decides whether a field gets its own instance or shares the default one. The whitelist
 * grows through included fields recursively. Tokenizer lookup falls back to the configured
 * tokenizer, or to AlphaNumericTokenizer when there is no repository. Term vector questions are
 * delegated to the vector mode.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.platform.tokenizer.AlphaNumericTokenizer;
import com.bradato.platform.tokenizer.TokenizerRepository;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.util.ModelStringUtils;

import java.util.HashSet;
import java.util.Set;

public final class HighlightProperties {
	/**
	 * If a field carries any of these properties, valueOf gives it its own settings.
	 */
	private static final String[] SCHEMA_PROPERTIES = new String[] {
		"highlight.enabled",
		"highlight.method",
		"highlight.fragment",
		"highlight.fragmentSize",
		"highlight.numFragments",
		"highlight.separator",
		"highlight.fallbackField", 
		"highlight.whitelist",
		"highlight.fragmentScope",
		"highlight.mergeFragments",
	};
	
	public final boolean enabled;
	public final Set<String> whitelist;
	public final int numFragments;
	public final String fragmentScope;
	public final String separator;
	public final String fallbackField;
	public final TermVectorMode mode;
	private final String tokenizer;
	public final int fragmentSize;
	public final boolean fragment;
	public final boolean mergeFragments;
	private final TokenizerRepository tokenizers;
	private final SchemaField schemaField;
	
	/**
	 * Default instance: highlighting off, DOCUMENT vector mode, up to 3 fragments of 100
	 * characters joined by "...", merging on, and no whitelist.
	 */
	public HighlightProperties(TokenizerRepository tokenizers) {
		this.tokenizers = tokenizers;
		this.enabled = false;
		this.mode = TermVectorMode.DOCUMENT;
		this.separator = "...";
		this.fragment = false;
		this.fragmentSize = 100;
		this.numFragments = 3;
		this.mergeFragments = true;
		this.fragmentScope = null; 
		this.fallbackField = null;
		this.whitelist = null;
		this.schemaField = null;
		this.tokenizer = "default";
	}
	
	private HighlightProperties(Schema schema, TokenizerRepository tokenizers, SchemaField field) {
		this.schemaField = field;
		this.tokenizers = tokenizers;
		// Highlighting is enabled only when the field type is tokenized and highlight.enabled is
		// true.
		this.enabled = field.getType().isTokenized() && field.getProperty("highlight.enabled", false);
		// When enabled, the default vector mode is INDEX, otherwise OFFSETS;
		// TermVectorMode.valueOf may override it from the field.
		TermVectorMode defaultMode = this.enabled ? TermVectorMode.INDEX : TermVectorMode.OFFSETS;
		this.mode = TermVectorMode.valueOf(field, defaultMode);
		this.fragment = field.getProperty("highlight.fragment", false);
		this.fragmentSize = field.getProperty("highlight.fragmentSize", 100);
		this.numFragments = field.getProperty("highlight.numFragments", 3);
		this.fragmentScope = field.getProperty("highlight.fragmentScope", (String)null);
		this.mergeFragments = field.getProperty("highlight.mergeFragments", true);
		this.separator = field.getProperty("highlight.separator", "...");
		this.tokenizer = field.getProperty("index.tokenizer", "default");
		this.fallbackField = field.getProperty("highlight.fallbackField", (String)null); 
		String whitelistValue = field.getProperty("highlight.whitelist", (String)null);
		// A missing or empty whitelist property leaves whitelist null.
		if (whitelistValue == null || whitelistValue.length() == 0) {
			this.whitelist = null;
		}else {
			this.whitelist = new HashSet<String>();
			// The field itself always goes in first, then each comma-separated name, trimmed;
			// names not found in the schema are skipped.
			addFields(this.whitelist, schema, field);
			for (String fieldName : ModelStringUtils.split(whitelistValue, ',')) 
				addFields(this.whitelist, schema, fieldName.trim());
		}
	}
	
	public Set<String> getWhitelist(Schema schema, String[] fields) {
		// With no requested names the configured whitelist is returned, possibly null; otherwise a
		// new set is built from the given names only, without this field.
		if (fields == null) return this.whitelist; 
		Set<String> result = new HashSet<>();
		for (String fieldName : fields) 
			addFields(result, schema, fieldName);
		return result;
	}
	
	private static void addFields(Set<String> fields, Schema schema, String fieldName) {
		SchemaField field = schema.getField(fieldName);
		if (field != null) addFields(fields, schema, field);
	}
	
	private static void addFields(Set<String> fields, Schema schema, SchemaField field) {
		// add returns false for a name already present, which prevents duplicates and stops
		// recursion if included fields refer back to each other; iterating the field yields the
		// names it includes.
		if (fields.add(field.getName()) && field.getIncludedFieldCount() != 0) {
			for (String fieldName : field) 
				addFields(fields, schema, fieldName);
		}
	}
	
	public Tokenizer getTokenizer() {
		// Without a repository, each call creates a new AlphaNumericTokenizer.
		return this.tokenizers != null ? this.tokenizers.getTokenizer(this.tokenizer) : (Tokenizer) new AlphaNumericTokenizer();
	}
	
	public Tokenizer getTokenizer(String name) {
		// The named tokenizer is used only when a repository exists, the name is non-null and it
		// is registered; otherwise the field's own tokenizer is used.
		return this.tokenizers == null || name == null || !this.tokenizers.isTokenizerRegistered(name) ? getTokenizer() : this.tokenizers.getTokenizer(name);
	}
	
	public boolean indexTermVector(SchemaField field) {
		return this.mode.indexTermVector(field);
	}
	
	public boolean indexTermVectorPositions(SchemaField field) {
		return this.mode.indexTermVectorPositions(field);
	}
	
	public boolean indexTermVectorOffsets(SchemaField field) {
		return this.mode.indexTermVectorOffsets(field);
	}
	
	public static HighlightProperties valueOf(Schema schema, SchemaField field, HighlightProperties defaultValue) {
		// Fields that are tokenized, indexed and stored always get their own settings, even with
		// no highlight properties set.
		if (field.isTokenized() && field.isIndexed() && field.isStored()) {
			// The new instance takes the default's tokenizer repository.
			return new HighlightProperties(schema, defaultValue.tokenizers, field);
		}
		
		for (String property : SCHEMA_PROPERTIES) {
			if (field.containsProperty(property)) 
				return new HighlightProperties(schema, defaultValue.tokenizers, field);
		}
		
		// Any other field shares the default instance itself.
		return defaultValue;
	}
}
