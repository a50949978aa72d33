/*
 * Maps scoring model names to ScoringModel instances, preloaded with normalized BM25, BM11, BM15
 * and tf-idf models, plus any models the caller passes. Lookups of unknown names fall back to the
 * "default" entry.
 */
package com.bradato.platform.engine.config;

import com.bradato.lucene.search.relevancy.BM25Model;
import com.bradato.lucene.search.relevancy.ScoringModel;

import java.util.HashMap;
import java.util.Map;

public class DefaultScoringModelRepository implements ScoringModelRepository {
	
	public static final String DEFAULT_MODEL_NAME = "default";
	
	private final Map<String, ScoringModel> models = new HashMap<>();
	
	public DefaultScoringModelRepository(ScoringModel ... models) {
		this.models.put(DEFAULT_MODEL_NAME, BM25Model.bm25(DEFAULT_MODEL_NAME).normalize());
		this.models.put("bm11", BM25Model.bm11("bm11").normalize());
		this.models.put("bm15", BM25Model.bm15("bm15").normalize());
		this.models.put("bm25", BM25Model.bm25("bm25").normalize());
		this.models.put("tfidf", new ScoringModel("tfidf").normalize());
		
		// Caller models go in last, so one with a built-in name, including "default", replaces
		// that entry; a null array is skipped.
		if(models != null) {
			for(ScoringModel model : models) {
				this.models.put(model.getName(), model);
			}
		}
	}

	@Override
	public ScoringModel get(String name) {
		ScoringModel model = models.get(name);
		// An unknown or null name returns the "default" model instead of null.
		return model != null ? model : models.get(DEFAULT_MODEL_NAME);
	}
}
