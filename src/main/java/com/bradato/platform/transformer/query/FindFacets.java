/*
 * Rewrites a query's facet list before the main search runs. Facet-finder requests on date schema
 * fields are replaced by a date facet request that copies the original's sort and bucket settings;
 * all other requests pass through unchanged. In RESULTS mode with a positive count, a stripped
 * clone of the query is sent to the search workflow. Shallow facets are built over the returned
 * documents, scored, optionally grouped by the values of the source field, and optionally
 * penalised for correlation. Up to count best-scoring facet requests are then appended. Settings
 * are plain fields read on each call, and processQuery always returns an empty feedback list.
 */
package com.bradato.platform.transformer.query;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.ThreadSafe;
import com.bradato.platform.MessageContext;
import com.bradato.platform.util.facet.ShallowDateFacet;
import com.bradato.platform.util.facet.ShallowDoubleFacet;
import com.bradato.platform.util.facet.ShallowFacet;
import com.bradato.platform.util.facet.ShallowIntegerFacet;
import com.bradato.platform.util.facet.ShallowStringFacet;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SearchWorkflowError;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.SearchFieldValue;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.util.InverseMapEntryComparator;
import com.bradato.util.MessageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ComponentDescription(groups= {"SYSTEM"}, description="Use the Facetfinder service to apply facets for this query")
@ConfigurationOptionInfo(
		groups= {
				@ConfigurationOptionInfo.Group(
						path="Platform Component",
						propertyNames={
								"searchWorkflow",
								"blacklistedFields",
								"applyCorrelationPenalties",
								"maxUniqueTerms",
								"coverageWeight",
								"slopeWeight",
								"minSourceDocuments",
								"maxDocuments",
								"minCoverage",
								"minDocuments",
								"maxVisibleTerms",
								"minAdjustedScore",
								"maxDiscreteBuckets",
								"sourceField",
								"termCountsWeight",
								"longTailWeight",
								"maxTermLength",
						}
				)
		}
)
@ThreadSafe
public class FindFacets extends AbstractQueryTransformer
{
	// Field names never proposed; processQuery copies this into a per-call filter set, so names
	// added during a call never reach it.
	protected Set<String> blacklist = new LinkedHashSet<String>();
	// Fraction of documents a candidate field must appear in; with 0.80 and 100 documents, at
	// least 80 must carry the field.
	private double minCoverage = 0.80;
	// The sub-search must return at least this many documents, otherwise no facets are added.
	private int minDocuments = 100;
	// The sub-search asks for max(minDocuments, maxDocuments) rows, so with the defaults it asks
	// for 100.
	private int maxDocuments = 100;
	// A source value needs at least this many documents before it gets its own facet analysis.
	private int minSourceDocuments = 10;
	// Term values whose length is equal to or above this are not counted, so with 20 a
	// 20-character value is skipped.
	private int maxTermLength = 20;
	private int maxUniqueTerms = 10000;
	// Default bucket limit handed to each shallow facet; a schema field's
	// "facet.maxDiscreteBuckets" property takes precedence.
	protected int maxDiscreteBuckets = 10;
	// This and the four weights below are passed unchanged to ShallowFacet.score for every
	// candidate.
	private int maxVisibleTerms = 10;
	private double coverageWeight = 10.0;
	private double longTailWeight = 5.0;
	private double slopeWeight = 1.0;
	private double termCountsWeight = 1.0;
	private boolean applyCorrelationPenalties = false;
	// Only consulted when correlation penalties are on; candidates whose penalised score falls
	// below it are dropped.
	private double minAdjustedScore = 0.01;
	// When set, documents are grouped by this field's values and facets are also scored per group;
	// the field itself is never proposed.
	private String sourceField = null;
	// Queue name the sub-query is sent to via MessageUtils.getQueueURI.
	private String searchWorkflow = "searcher";
	private String schemaName = null;

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	@ConfigurationOption(displayName="Source Field")
	public String getSourceField()
	{
		return sourceField;
	}

	public void setSourceField(String sourceField)
	{
		this.sourceField = sourceField;
	}

	@ConfigurationOption(displayName="Search Workflow")
	public String getSearchWorkflow()
	{
		return searchWorkflow;
	}

	public void setSearchWorkflow(String searchWorkflow)
	{
		this.searchWorkflow = searchWorkflow;
	}

	/** @param from Copy properties from this
	 * @param to onto this
	 */
	private void inherit(FacetRequest from, FacetRequest to)
	{
		// The raw getters return null for unset values, and only non-null values are copied. The
		// target therefore keeps its own defaults; for example, the 60 max buckets from
		// createDateFacetRequest survive unless the source set its own.
		Integer minCutoff = from.getRawMinBucketCount();
		Integer distMinCutoff = from.getRawDistributedMinBucketCount();
		Integer maxBuckets = from.getRawMaxBuckets();
		Integer distMaxBuckets = from.getRawDistributedMaxBuckets();

		to.setCalculateStatistics(from.isCalculateStatistics());
		to.setSortOrder(from.getSortBy(),
			from.getPrimarySortOrder(),
			from.getSecondarySortOrder());

		if (minCutoff != null)
			to.setMinBucketCount(minCutoff);
		if (distMinCutoff != null)
			to.setDistributedMinBucketCount(distMinCutoff);

		if (maxBuckets != null)
			to.setMaxBuckets(maxBuckets);
		if (distMaxBuckets != null)
			to.setDistributedMaxBuckets(distMaxBuckets);
	}

	// Every requested field goes into the filter, including finder requests, so the finder never
	// proposes a field the query already facets on.
	public List<QueryFeedback> processQuery(QueryRequest query) throws BradatoException
	{
		log.trace("FindFacets processing %s", query);
		List<QueryFeedback> ret = new ArrayList<QueryFeedback>();
		// The dollar facets and fields aren't facets
		Schema schema = getSchema(query);

		// A copy is taken because createShallowFacetsFromDocs adds non-facetable field names to
		// the set it is given.
		Set<String> filter = new HashSet<String>(this.blacklist);
		filter.add(".id"); //XXX better check schema
		filter.add(".fields"); //XXX better check schema
		if (sourceField != null)
		{
			filter.add(sourceField);
		}
		List<FacetRequest> facets = new ArrayList<>();
		for (FacetRequest facetRequest : query.getFacets())
		{
			String field = facetRequest.getField();
			filter.add(field);
			// Plain facet requests are kept exactly as given.
			if (facetRequest.isFacetFinder() == false)
			{
				facets.add(facetRequest);
			}
			else
			{
				SchemaField f = schema.getField(field);
				// A finder request on a field the schema doesn't know is kept unchanged rather
				// than dropped.
				if (f == null)
				{
					// Add in the original facet
					facets.add(facetRequest);
					continue;
				}

				SchemaField.Type schemaType = f.getType();
				// Only date fields are rewritten; finder requests on any other type are kept
				// as-is.
				if (schemaType.isDate())
				{
					FacetRequest dateFacetRequest = createDateFacetRequest(field);
					inherit(facetRequest, dateFacetRequest);

					facets.add(dateFacetRequest);
				}
				else
				{
					facets.add(facetRequest);
					continue;
				}
			}
		}

		// query and include the facets
		QueryRequest.FacetFinderMode mode = query.getFacetFinderMode();
		// Count is the budget of facets to append; with 3, the loop below adds at most the three
		// highest-scoring candidates.
		int count = query.getFacetFinderCount();
		if ((count > 0) && (mode == QueryRequest.FacetFinderMode.RESULTS))
		{
			log.trace("FacetFinder in RESULTS mode", new Object[0]);
			SearchDocumentList docs = search(query);
			// A short result set, including the empty list returned when the sub-query fails, adds
			// no facets.
			if (docs.size() < getMinDocuments())
			{
				// we're done here
			}
			else
			{
				List<ShallowFacet<?>> siFacets = getShallowFacets(query, docs, filter);
				for (ShallowFacet<?> siFacet: siFacets)
				{
					log.trace("FacetFinder in RESULTS mode adding facet: " + siFacet, new Object[0]);
					facets.add(siFacet.getFacetRequest());
					// The pre-decrement stops the loop right after the count-th facet is added.
					if (--count < 1)
					{
						break;
					}
				}
			}
		}
		// Set on every call, so the date rewrites take effect even when the finder doesn't run in
		// RESULTS mode.
		query.setFacets(facets);
		return ret;
	}

	private SearchDocumentList search(QueryRequest query)
	{
		// The query is cloned so the caller's request is left untouched. Facets, paging, debug,
		// highlighting and the field list are cleared, and the clone gets an empty workflow queue.
		QueryRequest q = query.clone();
		int rows = Math.max(getMinDocuments(), getMaxDocuments());
		q.setFacets(new FacetRequest[0]);
		q.setMaxResubmits(0);
		q.setOffset(0L);
		q.setRows(rows);
		q.setDebug(false);
		q.setHighlight(false);
		q.setFields((String[]) null);
		q.setWorkflowQueue(new WorkflowQueue(new String[0]));

		try
		{
			MessageContext context = getDefaultContext();
			QueryResponse response = (QueryResponse) context.sendMessage(
					new QueryResponse(q),
					MessageUtils.getQueueURI(this.searchWorkflow, null));
			return response.getDocuments();
		}
		catch (BradatoException e)
		{
			// On failure a warning is logged and an empty list is returned, which processQuery
			// treats as too few documents.
			log.warn(SearchWorkflowError.SUB_QUERY_FAILED,
					e,
					"Sub-query for Results FacetFinder failed: %s",
					e.getMessage());
			return new SearchDocumentList();
		}
	}

	/**
	 *
	 * @param facets FacetFinder wrapped TermFacets (assuming the coverage information is accurate)
	 * @param minCoverage Minimum coverage for inclusion
	 * @param totalDocuments Total result set size
	 * @return Accepted FacetFinder wrapped TermFacets
	 */
	private static List<ShallowFacet<?>> filterMinCoverage(Collection<ShallowFacet<?>> facets,
		double minCoverage,
		int totalDocuments)
	{
		List<ShallowFacet<?>> ret = new ArrayList<ShallowFacet<?>>();
		for(ShallowFacet<?> facet: facets)
		{
			// The ratio is measured against the set being filtered; with 100 documents and 85
			// covered it is 0.85. A facet with one distinct term offers no choice and is dropped.
			double coveredDocumentRatio = (double) facet.getCoveredDocuments() / totalDocuments;
			if ((coveredDocumentRatio >= minCoverage) && (facet.getUniqueTerms() > 1))
			{
				ret.add(facet);
			}
		}
		return ret;
	}

	/**
	 * @param query the query being processed
	 * @param docs the results of the sub-query
	 * @param filter names of fields not to consider
	 * @return Pre-qualified facets with a baseline score
	 * @throws BradatoException
	 */
	private List<ShallowFacet<?>> getShallowFacets(QueryRequest query, SearchDocumentList docs, Set<String> filter)
		throws BradatoException
	{
		// returns a list of SIFacet objects
		List<ShallowFacet<?>> siFacets = createShallowFacetsFromDocs(query, docs, filter, null, docs.size());

		// first if we don't have a sourceField just prune and rank the facets
		if (this.sourceField == null)
		{
			// Without a source field, the whole-set facets are just filtered by coverage; they
			// already come sorted from createShallowFacetsFromDocs.
			int totalDocuments = docs.size();
			siFacets = filterMinCoverage(siFacets, getMinCoverage(), totalDocuments);
			return siFacets;
		}

		//now we need to compute facets for each source and find the best facets
		// first get all the names of all the sources
		HashMap<String, Integer> hash = new HashMap<String, Integer>();

		// Counts occurrences of each source value; a document that lists the same value twice adds
		// two to that value's count.
		for (SearchDocument doc : docs)
		{
			SearchField field = doc.getField(sourceField);
			if (field == null)
			{
				continue;
			}

			for (SearchFieldValue value : field)
			{
				String source = value.stringValue();
				Integer count = hash.get(source);
				if (count == null)
				{
					hash.put(source, 1);
				}
				else
				{
					hash.put(source, count.intValue() + 1);
				}
			}
		}

		// No document carries the source field, so this falls back to whole-set coverage
		// filtering.
		if (hash.size() == 0)
		{
			// no sources in this result set - just go along
			int totalDocuments = docs.size();
			siFacets = filterMinCoverage(siFacets, getMinCoverage(), totalDocuments);
			return siFacets;
		}

		// sort the sources by count high to low
		List<Map.Entry<String, Integer>> docCounts = new ArrayList<Map.Entry<String, Integer>>(hash.entrySet());
		Collections.sort(docCounts, new InverseMapEntryComparator()); // sorts in reverse order

		// The counts are sorted high to low, so the first entry is the largest source.
		int maxCount = docCounts.get(0).getValue().intValue();
		// If even the largest source is below minSourceDocuments, no per-source analysis can run.
		if (maxCount < getMinSourceDocuments())
		{
			// not enough occurrences of a particular source to do source analysis - just go along
			int totalDocuments = docs.size();
			siFacets = filterMinCoverage(siFacets, getMinCoverage(), totalDocuments);
			return siFacets;
		}

		// map of field name -> shallow facet
		HashMap<String,ShallowFacet<?>> byFieldNameHash = new HashMap<String,ShallowFacet<?>>();
		for (ShallowFacet<?> siFacet : siFacets)
		{
			log.trace("siFacet %s for %s", siFacet, siFacet.getField());
			byFieldNameHash.put(siFacet.getField(), siFacet);
		}

		// used ton hold facets per source between their generation and their use.
		HashMap<String, ShallowFacet<?>> pendingFacetsByField = new HashMap<String, ShallowFacet<?>>();
		// Per source, then per field: the per-source facet kept for that pair.
		HashMap<String, HashMap<String, ShallowFacet<?>>> pendingFacetsBySourceAndField = new HashMap<String, HashMap<String, ShallowFacet<?>>>();
		// The same per-source facets, indexed by field and then by source; it decides when a field
		// gets promoted.
		HashMap<String, HashMap<String, ShallowFacet<?>>> pendingFacetsByFieldAndSource = new HashMap<String, HashMap<String, ShallowFacet<?>>>();

		// build source relevant facets for each source name
		for (Map.Entry<String, Integer> topDocCount : docCounts)
		{
			String source = topDocCount.getKey();
			Integer countInteger = topDocCount.getValue();
			int count = countInteger.intValue();

			// Small sources are skipped, but they still counted toward maxCount above.
			if (count < getMinSourceDocuments())
			{
				// not enough documents for this source
				continue;
			}

			HashMap<String, ShallowFacet<?>> pendingFacetsByFieldForThisSource = new HashMap<String, ShallowFacet<?>>();
			pendingFacetsBySourceAndField.put(source, pendingFacetsByFieldForThisSource);

			// find the documents that have this source
			ArrayList<SearchDocument> sourceDocs = new ArrayList<SearchDocument>();
			// Each document joins this source's subset at most once, even if it lists the value
			// several times.
			for (SearchDocument doc : docs)
			{
				SearchField field = doc.getField(sourceField);
				if (field == null)
				{
					continue;
				}

				for (SearchFieldValue value : field)
				{
					if (source.equals(value.stringValue()))
					{
						sourceDocs.add(doc);
						break;
					}
				}
			}

			// build a candidate facet for this source
			List<ShallowFacet<?>> siFacetsForSource = createShallowFacetsFromDocs(query, sourceDocs, filter, source, sourceDocs.size());
			// Coverage is judged within the source's own subset, not the whole result set.
			siFacetsForSource = filterMinCoverage(siFacetsForSource, getMinCoverage(), sourceDocs.size());

			for (ShallowFacet<?> siFacetForSource :  siFacetsForSource)
			{
				String fieldName = siFacetForSource.getField();
				// The score is scaled by the source's share of the largest source; a score of 2.0
				// from a source of 20 documents, when the largest has 40, becomes 1.0.
				double sourceScore = siFacetForSource.getScore();

				// multiple the score by the source document count to discount facets that only come from a source with few documents
				sourceScore = (sourceScore * (double) count) / (double) maxCount;

				siFacetForSource.setScore(sourceScore);

				// take the "max" - s
				ShallowFacet<?> siFacet = pendingFacetsByField.get(fieldName);
				// The field is already promoted, so its whole-set facet keeps the highest score
				// seen and this source isn't recorded.
				if (siFacet != null)
				{
					double score = siFacet.getScore();
					if (sourceScore > score)
					{
						siFacet.setScore(sourceScore);
					}
					continue;
				}

				HashMap<String, ShallowFacet<?>> pendingFacetsBySourceForThisField = pendingFacetsByFieldAndSource.get(fieldName);

				if (pendingFacetsBySourceForThisField != null)
				{
					// This is the field's second qualifying source. The whole-set facet takes the
					// max of its own score, this source's score and the earlier source's score,
					// and becomes the promoted facet.
					if (pendingFacetsBySourceForThisField.size() == 1)
					{
						// move the facet from its original location to the pending facets by field hash;
						ShallowFacet<?> prevPendingFacet = null;
						Set<Map.Entry<String, ShallowFacet<?>>> es = pendingFacetsBySourceForThisField.entrySet();
						Iterator<Map.Entry<String, ShallowFacet<?>>> it = es.iterator();
						if (it.hasNext())
						{
							Map.Entry<String, ShallowFacet<?>> prevEntry = it.next();
							prevPendingFacet = prevEntry.getValue();
						}

						ShallowFacet<?> globalFacet = byFieldNameHash.get(fieldName);
						if (globalFacet == null)
						{
							log.trace("siFacet was null???");
						}
						else
						{
							double score = globalFacet.getScore();
							if (sourceScore > score)
							{
								globalFacet.setScore(sourceScore);
								score = sourceScore;
							}
							if (prevPendingFacet.getScore() > score)
							{
								globalFacet.setScore(prevPendingFacet.getScore());
							}
							pendingFacetsByField.put(fieldName, globalFacet);
						}
					}
					else
					{
						ShallowFacet<?> globalFacet = byFieldNameHash.get(fieldName);
						if (globalFacet == null)
						{
							log.trace("??? null siFacet for %s ???", fieldName);
						}
						else
						{
							double score = globalFacet.getScore();
							if (sourceScore > score)
							{
								globalFacet.setScore(sourceScore);
								score = sourceScore;
							}

							Set<Map.Entry<String, ShallowFacet<?>>> es = pendingFacetsBySourceForThisField.entrySet();
							Iterator<Map.Entry<String, ShallowFacet<?>>> it = es.iterator();
							while (it.hasNext())
							{
								 Map.Entry<String, ShallowFacet<?>> prevEntry = it.next();
								 ShallowFacet<?> prevPendingFacet = prevEntry.getValue();
								 if (prevPendingFacet.getScore() > score)
								 {
									 globalFacet.setScore(prevPendingFacet.getScore());
								 }
							}
						}
					}
				}
				// Records this source's facet in both indexes; the per-field map's size is later
				// reported through setNumSources.
				pendingFacetsByFieldForThisSource.put(fieldName, siFacetForSource);
				pendingFacetsBySourceForThisField = pendingFacetsByFieldAndSource.get(fieldName);
				if (pendingFacetsBySourceForThisField == null)
				{
					pendingFacetsBySourceForThisField = new HashMap<String, ShallowFacet<?>>();
					pendingFacetsByFieldAndSource.put(fieldName, pendingFacetsBySourceForThisField);
				}
				pendingFacetsBySourceForThisField.put(source, siFacetForSource);
			}
		}

		// walk through pendingFacetsByField and pendingFacetsByFieldAndSource and pull out the results
		List<ShallowFacet<?>> facetList = new ArrayList<ShallowFacet<?>>();
		HashSet<String> fieldsDoneHash = new HashSet<String>();
		int numSources;
		// Promoted fields contribute their whole-set facet, tagged with the size of that field's
		// per-source map.
		Set<Map.Entry<String, ShallowFacet<?>>> es = pendingFacetsByField.entrySet();
		Iterator<Map.Entry<String, ShallowFacet<?>>> it = es.iterator();
		while (it.hasNext())
		{
			 Map.Entry<String, ShallowFacet<?>> prevEntry = it.next();
			 String fieldName = prevEntry.getKey();
			 ShallowFacet<?> siFacet = prevEntry.getValue();
			 numSources = 0;
			 HashMap<String, ShallowFacet<?>> pendingFacetsBySourceForThisField = pendingFacetsByFieldAndSource.get(fieldName);
			 if (pendingFacetsBySourceForThisField != null)
			 {
				numSources = pendingFacetsBySourceForThisField.size();
			 }
			 siFacet.setNumSources(numSources);
			 facetList.add(siFacet);
			 fieldsDoneHash.add(fieldName);
		}
		Set<Map.Entry<String, HashMap<String, ShallowFacet<?>>>> fieldEntries = pendingFacetsByFieldAndSource.entrySet();
		Iterator<Map.Entry<String, HashMap<String, ShallowFacet<?>>>> fieldIt = fieldEntries.iterator();
		// Fields that qualified in only one source contribute their per-source facet instead, with
		// its source set and its scaled score.
		while (fieldIt.hasNext())
		{
			 Map.Entry<String, HashMap<String, ShallowFacet<?>>> prevEntry = fieldIt.next();
			 String fieldName = prevEntry.getKey();

			 if (fieldsDoneHash.contains(fieldName))
			 {
				 // already handled
				 continue;
			 }

			 HashMap<String, ShallowFacet<?>> pendingFacetsBySourceForThisField = prevEntry.getValue();
			 es = pendingFacetsBySourceForThisField.entrySet();
			 Iterator<Map.Entry<String, ShallowFacet<?>>> it2 = es.iterator();
			 while (it2.hasNext())
			 {
				 Map.Entry<String, ShallowFacet<?>> prevEntry2 = it2.next();
				 ShallowFacet<?> siFacet = prevEntry2.getValue();
				 facetList.add(siFacet);
			 }
		}
		// Both kinds are ranked together, highest score first.
		Collections.sort(facetList, new InverseShallowFacetComparator());  // sorts in reverse order
		return facetList;
	}

	/* creates a list of ShallowFacet objects from a list of SearchDocument objects */
	private List<ShallowFacet<?>> createShallowFacetsFromDocs(QueryRequest query,
			Iterable<SearchDocument> docs,
			Set<String> fieldsToFilter,
			String sourceName,
			int n)
		throws BradatoException
	{
		// The filter set is shared with the caller and is added to here, so a non-facetable field
		// found once is skipped in later per-source calls too.
		List<ShallowFacet<?>> ret;
		Schema schema = getSchema(query);

		// create a term hash for each valid field
		int position = 0;
		// One shallow facet per field name, created the first time the field appears in any
		// document.
		HashMap<String, ShallowFacet<?>> hash = new HashMap<String, ShallowFacet<?>>();
		for (SearchDocument doc : docs)
		{
			for (SearchField f : doc)
			{
				String fieldName = f.getName();

				if (fieldsToFilter.contains(fieldName))
				{
					continue;
				}

				SchemaField schemaField = schema.getField(fieldName);
				// Fields unknown to the schema or not marked as facets are filtered from then on,
				// which saves schema lookups.
				if ((schemaField == null) || (schemaField.isFacet() == false))
				{
					// not a facetable field, let's filter it out for any future encounters
					fieldsToFilter.add(fieldName);
					continue;
				}
				ShallowFacet<?> siFacet = hash.get(fieldName);
				if (siFacet == null)
				{
					SchemaField.Type schemaType = schemaField.getType();
					// INTEGER and LONG use the integer facet, DOUBLE and FLOAT the double facet,
					// dates the date facet, and every other type the string facet.
					if (SchemaField.Type.INTEGER.equals(schemaType) || SchemaField.Type.LONG.equals(schemaType))
					{
						siFacet = new ShallowIntegerFacet(schemaField, fieldName, n);
					}
					else if (SchemaField.Type.DOUBLE.equals(schemaType) || SchemaField.Type.FLOAT.equals(schemaType))
					{
						siFacet = new ShallowDoubleFacet(schemaField, fieldName, n);
					}
					else if (schemaType.isDate())
					{
						siFacet = new ShallowDateFacet(schemaField, fieldName, n);
					}
					else 
					{
						siFacet = new ShallowStringFacet(schemaField, fieldName, n);
					}
					if (sourceName != null)
					{
						siFacet.setSource(sourceName);
					}
					siFacet.setMaxUniqueTerms(this.getMaxUniqueTerms());
					// The schema field's own property overrides the configured default.
					int max = schemaField.getProperty("facet.maxDiscreteBuckets", this.getMaxDiscreteBuckets());
					siFacet.setMaxDiscreteBuckets(max);
					hash.put(fieldName, siFacet);
				}

				for (Iterator<SearchFieldValue> i = f.iterator(); i.hasNext();)
				{
					SearchFieldValue v = i.next();
					String value = v.stringValue();
					// Strictly shorter values are counted; position is the document's index, which
					// goes up once per document after all its fields are read.
					if (value.length() < this.getMaxTermLength())
					{
						siFacet.addTerm(value, position);
					}
				}
			}
			position++;
		}

		// clean up the facets and score them
		List<ShallowFacet<?>> allFacets = new ArrayList<ShallowFacet<?>>();
		ShallowFacet<?> facet;
		for (Iterator<ShallowFacet<?>> i = hash.values().iterator(); i.hasNext();)
		{
			facet = i.next();

			// score this facet
			double coverageRatio = (double) facet.getCoveredDocuments() / (double) n;
			double score = facet.score(coverageRatio,
				this.getMaxVisibleTerms(),
				this.getCoverageWeight(),
				this.getLongTailWeight(),
				this.getSlopeWeight(),
				this.getTermCountsWeight());

			// notice > not >=
			if (score > 0.0D)
			{
				facet.setScore(score);
				allFacets.add(facet);
			}
		}
		Collections.sort(allFacets, new InverseShallowFacetComparator()); // sorts in reverse order
		
		// With penalties off, the sorted scored facets are the result.
		if (!this.isApplyCorrelationPenalties()) {
			ret = allFacets;
			return ret;
		}
	
		List<ShallowFacet<?>> good = new ArrayList<ShallowFacet<?>>();

		// now that we have a sorted list of facets, pull them off the list one at a time and check for correlation penalties
		Set<String> fieldsToCheck = new HashSet<String>();

		// use all the original facets
		List<FacetRequest> originalFacetsList = query.getFacets();
		// The penalty pool starts with every field the query already requests, taken from the list
		// that existed before processQuery replaced it.
		Iterator<FacetRequest> it = originalFacetsList.iterator();
		while (it.hasNext())
		{
			FacetRequest facetRequest = it.next();
			String fieldName = facetRequest.getField();
			fieldsToCheck.add(fieldName);
		}

		// Candidates are visited from highest score down, and each is penalised by its strongest
		// correlation with the pool.
		Iterator<ShallowFacet<?>> it2 = allFacets.iterator();
		while (it2.hasNext())
		{
			facet = it2.next();

			double minCp = 1.0;
			Iterator<String> fitr = fieldsToCheck.iterator();
			while (fitr.hasNext())
			{
				String fieldName = fitr.next();

				double cp = correlationPenalty(docs, schema, facet.getField(), fieldName);
				if (cp < minCp)
				{
					minCp = cp;
				}
			}

			// The smallest penalty wins; a penalty of 1.0 leaves the score unchanged.
			double adjustedScore = facet.getScore() * minCp;

			if (adjustedScore >= getMinAdjustedScore())
			{
				facet.setScore(adjustedScore);
				good.add(facet);
			}
			// The candidate's field joins the pool even if it was rejected, so lower-ranked
			// candidates are checked against it too.
			fieldsToCheck.add(facet.getField());
		}


		// sort it again based on the adjusted scores
		Collections.sort(good, new InverseShallowFacetComparator()); // sorts in reverse order
		log.trace("Candidate facets after sorting based on adjusted scores:", new Object[0]);
		Iterator<ShallowFacet<?>> it5 = good.iterator();
		while (it5.hasNext())
		{
			facet = it5.next();
			log.trace("%s => %s ", facet.getField(), facet.getScore());
		}

		return good;
	}

	private static double correlationPenalty(Iterable<SearchDocument> docs,
		Schema schema,
		String field1,
		String field2)
	{
		// Builds the distinct values of each field, the distinct value pairs seen together in a
		// document, and the total pair count with repeats.
		HashSet<String> set1 = new HashSet<String>();
		HashSet<String> set2 = new HashSet<String>();
		HashSet<String> set12 = new HashSet<String>();
		int num12pairs = 0;

		// for each document
		for (SearchDocument sDoc : docs)
		{
			// Values are gathered per document so that pairs only form between values of the same
			// document; non-facetable fields are ignored.
			HashSet<String> set1ForDoc = new HashSet<String>();
			HashSet<String> set2ForDoc = new HashSet<String>();

			for (SearchField f : sDoc)
			{
				String fieldName = f.getName();
				SchemaField schemaField = schema.getField(fieldName);
				if ((schemaField == null) || (schemaField.isFacet() == false))
				{
					continue;
				}

				// is this the field we want from field1?
				if (fieldName.equals(field1))
				{
					for (Iterator<SearchFieldValue> i = f.iterator(); i.hasNext();)
					{
						SearchFieldValue v = i.next();
						String value = v.stringValue();
						set1ForDoc.add(value);
					}
				}
				// is this the field we want from field2?
				else if (fieldName.equals(field2))
				{
					for (Iterator<SearchFieldValue> i = f.iterator(); i.hasNext();)
					{
						SearchFieldValue v = i.next();
						String value = v.stringValue();
						set2ForDoc.add(value);
					}
				}
			}
			// now add in the sets for just this document to the main sets
			set1.addAll(set1ForDoc);
			set2.addAll(set2ForDoc);

			// now computer all the pairs for just this document and add that to set12
			for (String s1: set1ForDoc)
			{
				for (String s2: set2ForDoc)
				{
					set12.add(s1 + ":" + s2);
					// Counts every pairing, repeats included, so it can exceed set12's size.
					num12pairs++;
				}
			}
		}

		// no intersections at all
		double ret;  // values less that one mean there is an intersection fewer pairs than the minimum possible
		// With no co-occurring values there is no evidence of correlation, so there is no penalty.
		if (set12.size() == 0)
		{
			return 1.0;
		}

		// compute the penalty
		double max = Math.min(num12pairs, set1.size() * set2.size());
		double min = Math.min(set1.size(), set2.size());

		if (max == 0.0)
		{
			return 1.0;
		}

		// Here a = set1's size, b = set2's size and d = set12's size, with max = min(pairs, a·b)
		// and min = min(a, b). For a and x always together and b and y always together over four
		// documents, d = 2, pairs = 4, max = 4 and min = 2, giving (2-2+1)/(4-2+1) = 1/3. If all
		// four combinations appear once, the result is (4-2+1)/3 = 1.
		ret = ((double)set12.size() - min + 1.0) / (max - min + 1);
		return ret;
	}

	public FacetRequest createDateFacetRequest(String field)
	{
		// Starts at 60 max buckets; processQuery then calls inherit, which can override this.
		DateFacetRequest facetRequest = new DateFacetRequest(field);
		facetRequest.setMaxBuckets(60);
		return facetRequest;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"Se"}, justification="Not Serialized")
	public static class InverseShallowFacetComparator implements Comparator<ShallowFacet<?>>
	{
		@Override
		public int compare(ShallowFacet<?> sfa, ShallowFacet<?> sfb)
		{
			double scorea = sfa.getScore();
			double scoreb = sfb.getScore();
			// The arguments are reversed so a sort puts the highest score first; Collections.sort
			// is stable, so equal scores keep their earlier order.
			return Double.compare(scoreb, scorea);
		}
	}

	@ConfigurationOption(
			displayName="Blacklisted Fields",
			formEntryClass="com.bradato.gwt.model.form.client.entries.StringListEntry"
	)
	public List<String> getBlacklistedFields()
	{
		// Returns a copy, so editing the returned list doesn't change the blacklist.
		return new ArrayList<>(blacklist);
	}

	public void setBlacklistedFields(List<String> fields)
	{
		// Replaces the set outright, keeping the given order and dropping duplicates.
		this.blacklist = new LinkedHashSet<String>(fields);
	}

	@ConfigurationOption(displayName="Min Coverage")
	public double getMinCoverage()
	{
		return minCoverage;
	}

	public void setMinCoverage(double minCoverage)
	{
		this.minCoverage = minCoverage;
	}

	@ConfigurationOption(displayName="Min Documents")
	public int getMinDocuments()
	{
		// Compared against the sub-search's result size, and also used as the lower bound on rows
		// requested.
		return minDocuments;
	}

	public void setMinDocuments(int minDocuments)
	{
		this.minDocuments = minDocuments;
	}

	@ConfigurationOption(displayName="Max Documents")
	public int getMaxDocuments()
	{
		return maxDocuments;
	}

	public void setMaxDocuments(int maxDocuments)
	{
		this.maxDocuments = maxDocuments;
	}

	@ConfigurationOption(displayName="Min Source Documents")
	public int getMinSourceDocuments()
	{
		// Checked twice: once against the largest source to decide whether per-source analysis
		// runs at all, and once per source.
		return minSourceDocuments;
	}

	public void setMinSourceDocuments(int minSourceDocuments)
	{
		this.minSourceDocuments = minSourceDocuments;
	}

	@ConfigurationOption(displayName="Max Term Length")
	public int getMaxTermLength()
	{
		return maxTermLength;
	}

	public void setMaxTermLength(int maxTermLength)
	{
		this.maxTermLength = maxTermLength;
	}

	@ConfigurationOption(displayName="Max Unique Terms")
	public int getMaxUniqueTerms()
	{
		return maxUniqueTerms;
	}

	public void setMaxUniqueTerms(int maxUniqueTerms)
	{
		this.maxUniqueTerms = maxUniqueTerms;
	}

	@ConfigurationOption(displayName="Max Discrete Buckets")
	public int getMaxDiscreteBuckets()
	{
		// Used only where a schema field has no "facet.maxDiscreteBuckets" property of its own.
		return maxDiscreteBuckets;
	}

	public void setMaxDiscreteBuckets(int maxDiscreteBuckets)
	{
		this.maxDiscreteBuckets = maxDiscreteBuckets;
	}

	@ConfigurationOption(displayName="Max Visible Terms")
	public int getMaxVisibleTerms()
	{
		return maxVisibleTerms;
	}

	public void setMaxVisibleTerms(int maxVisibleTerms)
	{
		this.maxVisibleTerms = maxVisibleTerms;
	}

	@ConfigurationOption(displayName="Coverage Weight")
	public double getCoverageWeight()
	{
		return coverageWeight;
	}

	public void setCoverageWeight(double coverageWeight)
	{
		this.coverageWeight = coverageWeight;
	}

	@ConfigurationOption(displayName="Long Tail Weight")
	public double getLongTailWeight()
	{
		return longTailWeight;
	}

	public void setLongTailWeight(double longTailWeight)
	{
		this.longTailWeight = longTailWeight;
	}

	@ConfigurationOption(displayName="Slope Weight")
	public double getSlopeWeight()
	{
		return slopeWeight;
	}

	public void setSlopeWeight(double slopeWeight)
	{
		this.slopeWeight = slopeWeight;
	}

	@ConfigurationOption(displayName="Term Counts Weight")
	public double getTermCountsWeight()
	{
		return termCountsWeight;
	}

	public void setTermCountsWeight(double termCountsWeight)
	{
		this.termCountsWeight = termCountsWeight;
	}

	@ConfigurationOption(displayName="Apply Correlation Penalties")
	public boolean isApplyCorrelationPenalties()
	{
		// When false, candidates are returned straight after scoring, and minAdjustedScore is
		// never consulted.
		return applyCorrelationPenalties;
	}

	public void setApplyCorrelationPenalties(boolean applyCorrelationPenalties)
	{
		this.applyCorrelationPenalties = applyCorrelationPenalties;
	}

	@ConfigurationOption(displayName="Min Adjusted Score")
	public double getMinAdjustedScore()
	{
		return minAdjustedScore;
	}

	public void setMinAdjustedScore(double minAdjustedScore)
	{
		this.minAdjustedScore = minAdjustedScore;
	}
}
