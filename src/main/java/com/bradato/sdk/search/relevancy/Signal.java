package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.security.BradatoPrincipal;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A user's reaction to a search result (a click, a purchase, ...), of some type and weight, kept to
 * train relevancy models: the query, the document and its position, its feature values and the
 * models that ranked it. Numbers left unset (null) fail when read. Signals are ordered by type,
 * query, document and principal, then by time.
 */
public class Signal implements Serializable, Comparable<Signal> {

    private static final long serialVersionUID = 1L;

    /**
     * Orders signals by type, query, document and principal, the key under which only the latest
     * signal is kept: two signals comparing equal are duplicates.
     */
    public static class SimpleSignalCompare implements Comparator<Signal>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Signal a, Signal b) {
            int cmp = compare(a.type, b.type);
            if (cmp == 0) {
                cmp = compare(a.query, b.query);
            }
            if (cmp == 0) {
                cmp = compare(a.docId, b.docId);
            }
            if (cmp == 0) {
                cmp = compare(key(a.principal), key(b.principal));
            }
            return cmp;
        }

        private static String key(BradatoPrincipal p) {
            return p != null ? p.getRealmId() + '\u0000' + p.getPrincipalId() : null;
        }

        private static int compare(String a, String b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            return a.compareTo(b);
        }
    }

    private static final SimpleSignalCompare KEY_ORDER = new SimpleSignalCompare();

    private String type;
    private String query;
    private String docId;
    private BradatoPrincipal principal;
    private Long docOrdinal = Long.valueOf(-1);
    private Double weight = Double.valueOf(1.0);
    private Long queryTimestamp = Long.valueOf(0);
    private Long signalTimestamp = Long.valueOf(System.currentTimeMillis());
    private Locale locale;
    private RelevancyFeatureVector featureVector;
    private String relevancyModelName;
    private Long relevancyModelVersion = Long.valueOf(0);
    private String[] relevancyModelNames;
    private boolean ttl;

    public Signal() {
    }

    /**
     * A signal on one result of a response: the document, its position among all results, its
     * features, the request's locale, principal, query text and relevancy models, and the time of
     * the query.
     *
     * @param index the position of the document in the response's documents
     */
    public static Signal getSignal(QueryResponse response, int index, String type, double weight) {
        SearchDocumentList documents = response.getDocuments();
        SearchDocument doc = documents.get(index);
        QueryRequest request = response.getQueryRequest();
        Signal signal = new Signal();
        signal.setType(type);
        signal.setWeight(weight);
        signal.setDocId(doc.getId());
        signal.setDocOrdinal(documents.getOffset() + index);
        signal.setFeatureVector(doc.getFeatures());
        signal.setQueryTimestamp(response.getQueryTimestamp());
        if (request != null) {
            if (request.getQuery() != null) {
                String text = request.getQuery().getQueryString();
                signal.setQuery(text != null ? text : request.getQuery().toString());
            }
            signal.setLocale(request.getLocale());
            signal.setPrincipal(request.getPrincipal());
            RelevancyModel model = request.getRelevancyModel();
            if (model != null) {
                signal.setRelevancyModelName(model.getName());
                signal.setRelevancyModelVersion(model.getVersion());
            }
            List<String> names = request.getRelevancyModelNames();
            if (!names.isEmpty()) {
                signal.setRelevancyModelNames(names.toArray(new String[names.size()]));
            }
        }
        return signal;
    }

    /** True when the type, query, principal and document id are all set. */
    public boolean isValid() {
        return type != null && query != null && principal != null && docId != null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public BradatoPrincipal getPrincipal() {
        return principal;
    }

    public void setPrincipal(BradatoPrincipal principal) {
        this.principal = principal;
    }

    /** The position of the document among the results; -1 when unknown. */
    public long getDocOrdinal() {
        return docOrdinal;
    }

    public void setDocOrdinal(Long docOrdinal) {
        this.docOrdinal = docOrdinal;
    }

    /** The strength of the signal; 0 for a result seen but not chosen. */
    public double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    public void setQueryTimestamp(Long queryTimestamp) {
        this.queryTimestamp = queryTimestamp;
    }

    /** When the signal was given; the time the object was made unless set. */
    public long getSignalTimestamp() {
        return signalTimestamp;
    }

    public void setSignalTimestamp(Long signalTimestamp) {
        this.signalTimestamp = signalTimestamp;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public RelevancyFeatureVector getFeatureVector() {
        return featureVector;
    }

    public void setFeatureVector(RelevancyFeatureVector featureVector) {
        this.featureVector = featureVector;
    }

    /** The model that ranked the result. */
    public String getRelevancyModelName() {
        return relevancyModelName;
    }

    public void setRelevancyModelName(String relevancyModelName) {
        this.relevancyModelName = relevancyModelName;
    }

    public long getRelevancyModelVersion() {
        return relevancyModelVersion;
    }

    public void setRelevancyModelVersion(Long relevancyModelVersion) {
        this.relevancyModelVersion = relevancyModelVersion;
    }

    /** The models the signal trains; null for none. */
    public String[] getRelevancyModelNames() {
        return relevancyModelNames;
    }

    public void setRelevancyModelNames(String[] relevancyModelNames) {
        this.relevancyModelNames = relevancyModelNames;
    }

    /** True for a signal that expires. */
    public boolean isTTL() {
        return ttl;
    }

    public void setTTL(boolean ttl) {
        this.ttl = ttl;
    }

    /** The key order of {@link SimpleSignalCompare}, then the signal time. */
    @Override
    public int compareTo(Signal other) {
        int cmp = KEY_ORDER.compare(this, other);
        return cmp != 0 ? cmp : Long.compare(getSignalTimestamp(), other.getSignalTimestamp());
    }

    @Override
    public String toString() {
        return "Signal(" + type + ", query=" + query + ", doc=" + docId + ", weight=" + weight + ")";
    }
}
