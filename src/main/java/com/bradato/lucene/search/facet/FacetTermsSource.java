package com.bradato.lucene.search.facet;

/**
 * Interface for classes that create {@link FacetTerms}.
 */
public interface FacetTermsSource {
   /**
    * Creates the {@link FacetTerms} these calls will be representing.
    * 
    * @param allocSize The number of slots to allocate
    * @return A facet array of the proper type
    */
   FacetTerms getTerms(int allocSize);
}
