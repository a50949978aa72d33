/*
 * Merges facet streams from several sources into one response stream, summing the counts of
 * buckets that share a facet and sort value. Each stream is a FacetCursor in a singly linked list
 * ordered by facet index and then bucket sort value, smallest at head; consume writes the head
 * bucket, advances it through pushDown and repeats until all cursors are drained. Date facets are
 * gathered whole and rebuilt by DateFacetBuilder before being written.
 */
package com.bradato.platform.engine.query;

import com.bradato.lucene.search.facet.date.DateFacetBuilder;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.client.streaming.StreamingFacetResponse;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class FacetStreamQueue 
{
	private static final FacetRequest[] NULL_REQUEST = new FacetRequest[0];
	private FacetCursor head = null;
	private int requestId = -1;
	private long count = 0;
	private final FacetRequest[] requests;
	private final Locale locale;
	
	public FacetStreamQueue(QueryRequest request) 
	{
		List<FacetRequest> requests = request.getFacets();
		
		locale = request.getLocale();
		this.requests = requests != null ? requests.toArray(NULL_REQUEST) : NULL_REQUEST;
	}
	
	public void add(Iterable<StreamingFacetResponse> stream)
	{
		// The new cursor is linked in front, then pushDown loads its first bucket and moves it
		// into place; an empty stream leaves head as it was.
		head = new FacetCursor(stream.iterator(), head).pushDown();
	}
	
	public long count()
	{
		return count;
	}
	
	private FacetRequest getRequest(int index)
	{
		// Facets past the request list get a null request, so all their buckets are written
		// unfiltered.
		return index < requests.length ? requests[index] : null;
	}
	
	public void consume(QueryResponseStream stream) throws IOException 
	{
		FacetRequest request = null;
		
		while(head != null)
		{
			// List order keeps each facet's buckets together, so a facet is started once, from the
			// response of its first head cursor; requestId starting at -1 makes the first head
			// always start one.
			if(head.request != requestId)
			{
				requestId = head.request;
				request = getRequest(requestId);

				if(request instanceof DateFacetRequest)
				{
					FacetResponse buckets;
					TimeZone timeZone = TimeZone.getTimeZone(head.response.getAttribute("date.tz").toString());
					DateFacetBuilder builder = new DateFacetBuilder(locale, timeZone, (DateFacetRequest)request);
					
					buckets = new FacetResponse(request.getName());
					buckets.setField(request.getField());

					// Drains all of this facet's buckets into one response so DateFacetBuilder
					// merges them together.
					while(head != null && head.request == requestId)
					{
						stream.keepAlive(false);
						buckets.add(head.bucket);
						head = head.pushDown();
					}
					
					FacetResponse dateFacet = builder.merge(buckets);
					List<FacetBucket> b = dateFacet.getBuckets();
					
					// Buckets are detached so the header starts on its own, then each bucket goes
					// out through writeFacetBucket like any other facet.
					dateFacet.setBuckets(null);
					stream.startFacet(dateFacet);
					
					for(FacetBucket bucket : b)
						stream.writeFacetBucket(bucket);
					
					continue;
				}
				else
					stream.startFacet(head.response);
			}

			stream.keepAlive(false);
			
			// The minimum applies to the summed count, since equal buckets were folded into this
			// one before it reached head.
			if(request == null || head.bucket.getCount() >= request.getMinBucketCount())
				stream.writeFacetBucket(head.bucket);
			
			head = head.pushDown();
			count++;
		}
	}
	
	private static final class FacetCursor
	{
		private final Iterator<StreamingFacetResponse> iter;
		private Iterator<FacetBucket> bucketIter;
		/**
		 * Index of the facet response being read, advanced per response so the first is 0; it
		 * selects the matching entry of the request list.
		 */
		private int request = -1;
		private FacetBucket bucket;
		private long count;
		private Comparable value;
		private FacetCursor next = null;
		private FacetResponse response = null;
		
		
		public FacetCursor(Iterator<StreamingFacetResponse> iter, FacetCursor next)
		{
			this.iter = iter;
			this.next = next;
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private int compareTo(FacetCursor other)
		{
			if(request == other.request)
			{
				if(value == other.value)
					return 0;
				else if(value == null)
					return -1;	//TODO Smallest or largest?
				else if(other.value == null)
					return 1;	//TODO Smallest or largest?
				else
					return value.compareTo(other.value);
			}
			else if(request < other.request)
				return -1;
			else
				return 1;
		}
		
		private boolean next() 
		{
			for(;;)
			{
				// Facet responses with no buckets are passed over until a bucket is found or the
				// stream ends.
				if(bucketIter == null || !bucketIter.hasNext())
				{
					if(iter.hasNext())
					{
						StreamingFacetResponse facet = iter.next();
						
						request++;
						response = facet.getFacetResponse();
						bucketIter = facet.iterator();
					}
					else
						return false;
				}
				else
				{
					bucket = bucketIter.next();
					count = bucket.getCount();
					value = bucket.getSortValue();
					return true;
				}
			}
		}
		
		/**
		 * Advances this head cursor and returns the new head: itself if still smallest, the rest
		 * of the list if exhausted, otherwise the old second cursor after this one moves further
		 * down.
		 */
		public FacetCursor pushDown()
		{
			if(next())
			{
				FacetCursor c;
				FacetCursor result;
				int cmp;
				
				if(next == null)
					return this;
				
				cmp = compareTo(next);
				
				// An equal bucket is folded into the next cursor's count and this cursor moves on:
				// for A at b then B at d, A advancing to d adds its count to B, then A at f is
				// appended after B.
				if(cmp == 0)
				{
					next.bucket.setCount(next.bucket.getCount() + count);

					if(!next())
						return next;
				}
				else if(cmp < 0)
					return this;
				
				result = next;
				c = next;
				
				// Walks the remaining cursors, folding into any equal bucket and inserting before
				// the first greater one.
				while(c.next != null)
				{
					cmp = compareTo(c.next);
					
					if(cmp == 0)
					{
						c.next.bucket.setCount(c.next.bucket.getCount() + count);

						if(!next())
							return result;
					}
					else if(cmp < 0)
					{
						next = c.next;
						c.next = this;
						
						return result;
					}
					
					c = c.next;
				}
				
				c.next = this;
				next = null;
				
				return result;
			}
			else
				return next;
		}
	}
}
