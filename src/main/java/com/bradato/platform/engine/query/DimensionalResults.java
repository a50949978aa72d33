/*
 * Groups hits by dimension key, each group holding its own merge queue across channels, and pages
 * over groups rather than documents. add gathers each channel's slice of a dimension into its
 * group; dispatch sorts the groups by best score and requests documents only for groups inside the
 * offset and rows window. collect needs dispatch first, since it reads the sorted queues, and
 * turns each paged group into one parent document whose children are that group's top documents.
 */
package com.bradato.platform.engine.query;

import com.bradato.lucene.search.SearchDocs;
import com.bradato.sdk.search.FieldCollapse;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class DimensionalResults extends ResultSet
{	
	private final QueryChannel[] channels;
	private final FieldCollapse collapse;
	private final int rows;
	private final int offset;
	private final Map<String,DimensionQueue> dimensions = new HashMap<String,DimensionQueue>();
	private DimensionQueue[] queues = null;

	public DimensionalResults(QueryRequest request, QueryChannel[] channels)
	{
		collapse = request.getFieldCollapse();
		// Both count groups here, not documents, and are narrowed from long to int.
		rows = (int)request.getRows();
		offset = (int)request.getOffset();
		this.channels = channels;
	}
	
	public void add(QueryChannel channel, int engine, SearchDocs.Dimension dimension)
	{
		DimensionQueue queue = dimensions.get(dimension.getKey());
		
		if(queue == null)
		{
			queue = new DimensionQueue();
			dimensions.put(dimension.getKey(), queue);
		}
		
		queue.add(channel, engine, dimension);
	}
	
	public void dispatch(QueryChannel[] channels)
	{
		queues = dimensions.values().toArray(new DimensionQueue[dimensions.size()]);
		
		// compareTo reverses float order, so the highest-scoring group comes first and paging
		// follows score.
		Arrays.sort(queues);
		
		int maxOffset = Math.min(queues.length, offset + rows);
		
		for(int i = offset; i < maxOffset; i++)
			queues[i].dispatch();
	}
	
	public SearchDocumentList collect(QueryChannel[] channels)
	{
		int maxOffset = Math.min(queues.length, offset + rows);
		SearchDocumentList results = new SearchDocumentList(maxOffset - offset);
		
		results.setOffset(offset);
		// The total found is the number of groups, not documents.
		results.setNumberFound(queues.length);
		
		if(queues.length > 0)
		{
			results.setMaxScore(queues[0].score);

			for(int i = offset; i < maxOffset; i++)
				results.add(queues[i].collect());
		}
		
		return results;
	}
	
	private final class DimensionQueue implements Comparable<DimensionQueue>
	{
		private final MergeQueue queue;
		private float score = 0f;
		private long totalRows = 0;
		private DefaultResults results = null;
		
		public DimensionQueue()
		{
			queue = SearchUtils.getQueue(collapse.getSort(), channels);
		}
		
		public void add(QueryChannel channel, int engine, SearchDocs.Dimension dimension)
		{
			long dimRows = dimension.getTotalRows();
			
			// Empty slices are skipped so they add neither score nor a range to merge.
			if(dimRows > 0)
			{
				score = Math.max(score, dimension.getMaxScore());
				totalRows += dimRows;
				queue.add(channel, engine, dimension.getStartOffset(), dimension.getEndOffset());
			}
		}
		
		public void dispatch()
		{
			// Each group yields at most collapse.getRows() children, fewer when its merged queue
			// is shorter.
			int rows = Math.min(queue.rows(), collapse.getRows());
			
			results = SearchUtils.getResultSet(queue, channels, rows, 0, rows);
			results.dispatch(channels);
		}
		
		public SearchDocument collect()
		{
			SearchDocument doc = new SearchDocument();
			
			doc.addValue(".score", Float.valueOf(score));
			doc.setTotalChildren(totalRows);
			
			SearchDocumentList dimension = results.collect(channels);
			
			doc.setChildDocuments(dimension);
			
			return doc;
		}

		public int compareTo(DimensionQueue other)
		{
			return Float.compare(other.score, score);
		}
	}
}
