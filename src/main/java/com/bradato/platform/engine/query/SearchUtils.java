/*
 * Static helpers that combine per-engine QueryChannel results into one response. They filter
 * offline channels, check that engines agree on sorting and collapsing, pick a merge queue and
 * result set, and merge facet responses bucket by bucket. getResultSet takes either the
 * two-dimensional collapse path or a score or sort merge queue drained to a computed depth.
 * setFacets passes a single channel's facets through unchanged but merges the facets of several
 * channels.
 */
package com.bradato.platform.engine.query;

import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.facet.date.DateFacetBuilder;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.FieldCollapse;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.SchemaFieldBucket;
import com.bradato.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

final class SearchUtils {
    
    private SearchUtils() {
        // static utility class
    }

    /**
     * Null sorts before any string; the identity check returns 0 for the same reference, including
     * two nulls.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="ES", justification="performance")
    public static int compare(String a, String b) {
        if (a==b) {
            return 0;
        } else if (a==null) {
            return -1;
        } else if (b==null) {
            return 1;
        } else {
            return a.compareTo(b);
        }
    }
    
    
    /**
     * Maximum highlight time across channels; needs at least one channel because it reads
     * channels[0] first.
     */
    public static long getHighlightTime(QueryChannel... channels) {
        long time = channels[0].getHighlightTime();
        for (int i=1; i<channels.length; i++) {
            time = Math.max(time, channels[i].getHighlightTime());
        }
        return time;
    }


    /**
     * Returns the same array when nothing is offline, otherwise a new array keeping the original
     * order.
     */
    public static QueryChannel[] getOnlineEngines(QueryChannel... channels) {
        int offline = getOfflineCount(channels);
        if (offline==0) {
            return channels;
        }
        
        QueryChannel[] online = new QueryChannel[channels.length-offline];
        int size = 0;
        for (QueryChannel channel : channels) {
            if (channel.state()!=QueryState.OFFLINE) {
                online[size++] = channel;
            }
        }
        return online;
    }

    
    public static int getOfflineCount(QueryChannel... channels) {
        int count = 0;
        for (QueryChannel channel : channels) {
            if (channel.state()==QueryState.OFFLINE) {
                count++;
            }
        }
        return count;
    }
    
    
    /**
     * With rows 20, offset 90 and search depth 100 the result is 110; with rows 0 it is the plain
     * search depth.
     */
    public static long getSearchDepth(QueryRequest request) {
        long hits = request.getRows();
        if (hits>0) {
            return Math.max(request.getSearchDepth(),request.getOffset()+hits);
        } else {
            return request.getSearchDepth();
        }
    }
    
    
    public static boolean isValid(QueryChannel channel) {
        return channel!=null && channel.isValid();
    }

    
    /**
     * Returns channels.length when no channel is valid.
     */
    private static int getFirstChannel(QueryChannel... channels) {
        for (int i=0; i<channels.length; i++) {
            if (isValid(channels[i])) {
                return i;
            }
        }
        return channels.length;
    }

    /**
     * Takes the collapse flag from the first valid channel and throws if any other valid channel
     * disagrees; with no valid channel the result is false.
     */
    public static boolean isCollapsed(QueryChannel... channels) {
        int startChannel = getFirstChannel(channels);
        if (startChannel<channels.length) {
            boolean result = channels[startChannel].isCollapsed();
            for (int i=startChannel; i<channels.length; i++) {
                if (isValid(channels[i]) && channels[i].isCollapsed()!=result) {
                    throw new IllegalStateException("Collapsing inconsistent across engines");
                }
            }
            return result;
        } else {
            return false;
        }
    }

    
    /**
     * True if any valid channel is sorted; the chosen queue's validate then throws on a channel
     * that disagrees.
     */
    public static boolean isSorted(QueryChannel... channels) {
        for (int i=0; i<channels.length; i++) {
            if (isValid(channels[i]) && channels[i].isSorted()) {
                return true;
            }
        }
        return false;
    }


    public static ResultSet getResultSet(QueryRequest request, QueryChannel... channels) throws BradatoException {
        FieldCollapse collapse = request.getFieldCollapse();        
        if (collapse != null && collapse.getMode() == FieldCollapse.Mode.TWO_DIMENSIONAL) {
            DimensionalResults results = new DimensionalResults(request, channels);
            for (int i=0; i<channels.length; i++) {
                QueryChannel channel = channels[i];
                if (channel!=null) {
                    SearchDocs.Dimension[] dimensions = channel.getDimensions();
                    if (dimensions!=null) {
                        for (SearchDocs.Dimension d : dimensions) {
                            // Each dimension is added together with the channel's index in the
                            // array.
                            results.add(channel, i, d);
                        }
                    }
                }
            }
            return results;
        } else {
            MergeQueue queue = getQueue(request.getSort(), channels);
            for (int i=0; i<channels.length; i++) {
                QueryChannel channel = channels[i];
                if (channel!=null) {
                    queue.add(channel, i);
                }
            }

            // Depth is capped by both the rows in the queue and the search depth: 50 queued rows
            // against a depth of 110 gives 50.
            int depth = (int)Math.min(queue.rows(), getSearchDepth(request));
            return getResultSet(queue, channels, request.getRows(), request.getOffset(), depth);
        }
    }

    
    protected static MergeQueue getQueue(List<Sort> sort, QueryChannel[] channels) {
        return isSorted(channels) ? new SortQueue(sort, channels.length) : new ScoreQueue(channels.length);
    }
    
    
    /**
     * CollapseResults is used when the channels are collapsed. The queue is drained only when
     * reset returns true, and each step's engine id indexes the channels array.
     */
    protected static DefaultResults getResultSet(MergeQueue queue, QueryChannel[] channels, long rows, long offset, int depth) {
        DefaultResults docs = isCollapsed(channels) ? new CollapseResults(rows, offset, depth) : new DefaultResults(rows, offset, depth);

        
        if (queue.reset()) {
            for (int i=0; i<depth; i++) {
                int engineId = queue.engine();
                docs.add(queue.doc(), engineId, channels[engineId]);
                queue.next();
            }
        }
        return docs;
    }


    /**
     * A single channel's facets are used as they are, and their times are added to the existing
     * facet time. With several channels, responses are regrouped per facet request, which assumes
     * each channel's facet array follows request order.
     */
    public static void setFacets(QueryResponse message, QueryChannel[] channels) {        
        if (channels.length==1) {
            FacetResponse[] response = channels[0].facets();
            if (response!=null) {
                long facetTime = message.getFacetTime();
                for (FacetResponse facet : response) {
                    facetTime += facet.getFacetTime();
                }
                message.setFacetTime(facetTime);
                message.setFacets(response);
            }
            return;
        }
        QueryRequest request = message.getQueryRequest();
        
        List<FacetRequest> requests = request.getFacets();
        if (requests != null && requests.size()>0) {
            int count = requests.size();
            long totalFacetTime = 0;
            FacetResponse[][] source = new FacetResponse[count][];
            for (int i=0; i<count; i++) {
                source[i] = new FacetResponse[channels.length];
            }
            for (int i=0; i<channels.length; i++) {
                QueryChannel channel = channels[i];
                if (channel!=null) {
                    FacetResponse[] subFacets = channel.facets();    
                    for (int j=0; j<count; j++) {
                        // Rows for null channels stay null; merge and getTimeZone skip those
                        // nulls.
                        source[j][i] = subFacets[j];
                    }
                }
            }
            FacetResponse[] facets = new FacetResponse[count];
            for (int i=0; i<count; i++) {
                long startTime = System.currentTimeMillis();
                FacetRequest facet = requests.get(i);
                if (facet instanceof DateFacetRequest) {
                    // Date facets are merged by DateFacetBuilder, using the time zone of the first
                    // response carrying "date.tz", or UTC if none does.
                    TimeZone timeZone = getTimeZone(source[i]);
                    DateFacetBuilder builder = new DateFacetBuilder(request.getLocale(), timeZone, (DateFacetRequest)facet);
                    facets[i] = builder.merge(source[i]);
                } else {
                    // The cutoff is one below the minimum count, so with a minimum of 2 the cutoff
                    // is 1 and buckets need a count above 1.
                    facets[i] = merge(facet, source[i], facet.getMinBucketCount()-1, facet.getMaxBuckets());
                }
                // Each facet's time is its merged time plus the wall time spent merging it here;
                // the message total is the sum.
                long facetTime = facets[i].getFacetTime() + (System.currentTimeMillis() - startTime);
                facets[i].setFacetTime(facetTime);
                totalFacetTime += facetTime;
            }
            message.setFacets(facets);
            message.setFacetTime(totalFacetTime);
        }
    }

    
    private static TimeZone getTimeZone(FacetResponse[] responses) {
        for (FacetResponse response : responses) {
            if (response!=null) {
                Object timeZone = response.getAttribute("date.tz");
                if (timeZone != null) {
                    return TimeZone.getTimeZone(timeZone.toString());
                } 
            }
        }
        return DateUtils.UTC;
    }


    /**
     * For a schema-field bucket the value count grows by b's value count, or by b's plain count if
     * b is not a schema bucket; the plain count is summed in every case.
     */
    private static void incrementCount(FacetBucket a, FacetBucket b) {
        if (a instanceof SchemaFieldBucket) {
            SchemaFieldBucket s = (SchemaFieldBucket)a;
            if (b instanceof SchemaFieldBucket) {
                s.setValueCount( s.getValueCount() + ((SchemaFieldBucket)b).getValueCount() );
            } else {
                s.setValueCount( s.getValueCount() + b.getCount() );
            }
        }
        a.setCount(a.getCount() + b.getCount());
    }
    
    
    /**
     * The first non-null response seeds the buckets, keyed by sort value, along with statistics,
     * display name and total count. Later responses add their statistics, sum total counts, keep
     * the largest facet time, and fold buckets with an equal key into the stored bucket object in
     * place.
     */
    public static FacetResponse merge(FacetRequest request, FacetResponse[] responses, int cutoff, int maxBuckets) {
        HashMap<Object, FacetBucket> buckets = new HashMap<Object, FacetBucket>();
        long maxFacetTime = 0;
        long totalCount = 0;
        String displayName = null;
        FacetStatistics statistics = null;
        
        int i;
        // Skips leading null responses; if all are null the result has no buckets and null
        // statistics.
        for (i=0; i<responses.length && responses[i]==null; i++) {
        }
        if (i<responses.length) {
            FacetResponse r = responses[i];
            statistics = r.getStatistics();
            maxFacetTime = r.getFacetTime();
            displayName = r.getDisplayName();
            totalCount = r.getTotalCount();
            for (FacetBucket bucket : r) {
                buckets.put(bucket.getSortValue(), bucket);
            }
            i++;
        }
        for (; i < responses.length; i++) {
            FacetResponse r = responses[i];
            if (r==null) {
                continue;
            }

            if (statistics==null) {
                statistics = r.getStatistics();
            } else {
                statistics.add(r.getStatistics());
            }
            totalCount += r.getTotalCount();
            long facetTime = r.getFacetTime();
            if (facetTime>maxFacetTime) {
                maxFacetTime = facetTime;
            }
            for (FacetBucket bucket : r) {
                Object key = bucket.getSortValue();
                FacetBucket previous = buckets.get(key);
                if (previous==null) {
                    buckets.put(key, bucket);
                } else {
                    incrementCount(previous, bucket);
                }
            }
        }
        FacetResponse response = new FacetResponse(request.getName(), displayName);
        response.setField(request.getField());
        // A cutoff of -1 or lower, from a minimum bucket count of 0 or less, keeps every bucket.
        if (cutoff>-1) {
            for (FacetBucket b : buckets.values()) {
                if (b.getCount()>cutoff) {
                    response.add(b);
                }
            }
        } else {
            response.addAll(buckets.values());
        }
        response.setTotalCount(totalCount);
        response.setFacetTime(maxFacetTime);
        response.setStatistics(statistics);

        // A maxBuckets of 0 drops all buckets but keeps totals. A negative value sorts without
        // truncating. A positive value sorts and then truncates, so 12 buckets with a maximum of
        // 10 lose the last 2.
        if (maxBuckets==0) {
            response.clear();
        } else {
            ArrayList<FacetBucket> b = response.getBuckets();
            Collections.sort(b, request.getBucketComparator());
            if (maxBuckets>0) {
                while (b.size()>maxBuckets) {
                    b.remove(b.size()-1);
                }
                b.trimToSize();
            }
        }
        return response;
    }

}
