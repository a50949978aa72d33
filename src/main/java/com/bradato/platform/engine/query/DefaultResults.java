/*
 * Stores the merged ranking as parallel arrays of document id and owning engine index, sized to
 * depth, and serves one page of it. dispatch asks each owning channel for the documents in the
 * page window; collect must run after it over the same window, popping one document from the
 * owning channel per entry.
 */
package com.bradato.platform.engine.query;

import com.bradato.sdk.search.SearchDocumentList;

class DefaultResults extends ResultSet
{
	protected final int[] docs;
	protected final int[] engines;
	protected int size = 0;
	private final long rows;
	private final long offset;
	
	public DefaultResults(long rows, long offset, int depth)
	{
		this.rows = rows;
		this.offset = offset;
		docs = new int[depth];
		engines = new int[depth];
	}
	
	/**
	 * Callers must add no more than depth documents; the arrays do not grow.
	 */
	public void add(int doc, int engine, QueryChannel channel)
	{
		docs[size] = doc;
		engines[size] = engine;
		size++;
	}
	
	protected void remove(int index)
	{
		for(int i = index + 1; i < size; i++)
		{
			docs[i - 1] = docs[i];
			engines[i - 1] = engines[i];
		}
		
		size--;
	}
	
	protected long getTotalRows(long totalRows)
	{
		return totalRows;
	}

	public void dispatch(QueryChannel[] channels)
	{
		// The window clips to size: size 25, offset 20 and rows 10 give indexes 20 to 24.
		int searchOffset = (int)Math.min(size, offset);
		int maxOffset = (int)Math.min(size, offset + rows);

		for(int i = searchOffset; i < maxOffset ; i++)
			channels[engines[i]].requestDocument(docs[i]);
	}
	
	public SearchDocumentList collect(QueryChannel[] channels)
	{
		int searchOffset = (int)Math.min(size, offset);
		int maxOffset = (int)Math.min(size, offset + rows);
		long totalRows = 0;
		float maxScore = 0;
		
		for(QueryChannel channel : channels)
		{
			totalRows += channel.getTotalRows();
			maxScore = Math.max(channel.getMaxScore(), maxScore);
		}
		
		SearchDocumentList results = new SearchDocumentList(maxOffset - searchOffset);
		
		results.setOffset(offset);
		// Hook for subclasses to adjust the summed total.
		results.setNumberFound(getTotalRows(totalRows));
		results.setMaxScore(maxScore);
		
		for(int i = searchOffset; i < maxOffset ; i++)
		{
			int channelId = engines[i];
			
			results.add(channels[channelId].popDocument());
		}

		return results;
	}
}
