/*
 * Lists the distinct values of the "table" field by running one search whose only useful output is
 * a facet on that field, with each exclusion added as a filter. The request is built here, sent
 * through the SearchClient obtained from ServiceFactory, and the string sort values of the facet
 * buckets are collected in bucket order.
 */
package com.bradato.platform.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of utilities that are useful for performing indexing tasks.
 *
 */
public class IndexUtils {

	/**
	 * Return a list of all tables defined in the index, excluding those contained in the 
	 * given exclusions.
	 */
	public static List<String> getTableList(BradatoPrincipal currentPrincipal, int maxTableBuckets, List<BooleanNotQuery> exclusions) throws BradatoException{
		QueryRequest request = new QueryRequest(PhraseQuery.matchAll("table"));

		FacetRequest fr = new FacetRequest("table");
		// Caps how many distinct table values can come back in the facet.
		fr.setMaxBuckets(maxTableBuckets);

		request.addFacet(fr);
		for(BooleanNotQuery exclusion : exclusions){
			request.addFilter(exclusion);
		}
		// Zero rows means the response carries facet data and no documents.
		request.setRows(0L);
		request.setPrincipal(currentPrincipal);

		SearchClient sc = ServiceFactory.getService(SearchClient.class);
		QueryResponse r = sc.search(request);

		List<FacetResponse> facets = r.getFacets();
		// Only one facet was added to the request, so the first entry is the table facet.
		FacetResponse facetResponse = facets.get(0);
		List<FacetBucket> buckets = facetResponse.getBuckets();
		List<String> result = new ArrayList<>();

		for(FacetBucket facetBucket : buckets){
			Comparable<?> c = facetBucket.getSortValue();
			// Buckets whose sort value is not a String, including a null value, are skipped.
			if(c instanceof String){
				result.add((String)c);
			}
		}

		return result;
	}
}
