/*
 * Merges several document streams into one ordered sequence, keeping one cursor per stream in a
 * singly linked list sorted by each cursor's current document, smallest at head. Callers read top,
 * then call pushDown to advance the head cursor and reinsert it, unlinking exhausted cursors;
 * pushDown returns false once every stream is drained. Order comes from the request's sort list,
 * compared position by position on the $streamsort field.
 */
package com.bradato.platform.engine.query;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.Sort;

import java.util.Iterator;
import java.util.List;

final class DocumentStreamQueue
{
	private static final DocComparator NULL_COMPARATOR = new DocComparator();
	private static final DocComparator[] DEFAULT_SORT = new DocComparator[] { NULL_COMPARATOR };
	private final DocComparator[] cmp;

	private DocumentCursor head = null;
	private DocumentCursor tail = null;
	
	public DocumentStreamQueue(QueryRequest request) 
	{
		List<Sort> sort = request.getSort();
		
		if(sort == null || sort.size() <= 0)
			cmp = DEFAULT_SORT;
		else
		{
			cmp = new DocComparator[sort.size()];
			
			for(int i = 0; i < sort.size(); i++)
				cmp[i] = getComparator(sort.get(i), i);
		}
	}
	
	/**
	 * Needs a non-empty queue: head is null before any successful add and after pushDown returns
	 * false.
	 */
	public SearchDocument top()
	{
		return head.doc;
	}
	
	public boolean add(Iterable<SearchDocument> stream)
	{
		Iterator<SearchDocument> iter = stream.iterator();
		
		// Empty streams are never queued; false tells the caller nothing was added.
		if(iter.hasNext())
		{
			DocumentCursor cursor = new DocumentCursor(stream, iter);

			if(head == null)
			{
				head = cursor;
				tail = cursor;
			}
			else
				insert(cursor);

			return true;
		}
		else
			return false;
	}
	
	public boolean pushDown()
	{
		DocumentCursor cursor = head;

		if(cursor.next())
		{
			// With a single cursor there is nothing to reorder, so it stays as head.
			if(head != tail)
			{
				head = cursor.next;
				cursor.next = null;
				insert(cursor);
			}
			
			return true;
		}
		else if(head != tail)
		{
			head = head.next;
			return true;
		}
		else
		{
			head = null;
			return false;
		}
	}
	
	private boolean lessThan(SearchDocument a, SearchDocument b)
	{
		for(int i = 0; i < cmp.length; i++)
		{
			int c = cmp[i].compare(a, b);
			
			if(c < 0)
				return true;
			else if(c > 0)
				return false;
		}
		
		return false;
	}
	
	private void insert(DocumentCursor cursor)
	{
		// Anything not strictly less than the tail goes after it, so ties keep arrival order and
		// no walk is needed.
		if(lessThan(cursor.doc, tail.doc))
		{
			if(lessThan(cursor.doc, head.doc))
			{
				cursor.next = head;
				head = cursor;
			}
			else
			{
				DocumentCursor node = head;
				
				// Stops at the latest before tail, since the cursor sorts below tail.
				while(lessThan(node.next.doc, cursor.doc))
					node = node.next;
				
				cursor.next = node.next;
				node.next = cursor;
			}
		}
		else
		{
			tail.next = cursor;
			tail = cursor;
		}
	}
	
	private static final class DocumentCursor
	{
		private final Iterable<SearchDocument> stream;
		private final Iterator<SearchDocument> iter;
		private SearchDocument doc;
		private DocumentCursor next = null;
		
		public DocumentCursor(Iterable<SearchDocument> stream, Iterator<SearchDocument> iter)
		{
			this.stream = stream;
			this.iter = iter;
			this.doc = iter.next();
		}
		
		private boolean next() 
		{
			if(iter.hasNext())
			{
				doc = iter.next();
				return true;
			}
			else
			{
				this.doc = null;
				return false;
			}
		}
	}
	
	private static DocComparator getComparator(Sort sort, int i) 
	{		
		// Descending flips the sign of the string comparison.
		int order = sort.isAscending() ? 1 : -1;
		
		return new FieldComparator(i, order);
	}
	
	private static class DocComparator
	{	
		/**
		 * Always greater, so lessThan is never true and every cursor goes to the tail: without a
		 * sort, streams are taken round-robin, one document each.
		 */
		public int compare(SearchDocument a, SearchDocument b)
		{
			return 1;
		}
	}
	
	private static final class FieldComparator extends DocComparator
	{
		private final int order;
		private final int slot;
		
		public FieldComparator(int slot, int order)
		{
			this.slot = slot;
			this.order = order;
		}
		
		private String get(SearchDocument a)
		{
			SearchField field = a.getField("$streamsort");
			
			if(field == null)
				return "";
			else
				return field.getValue(slot).stringValue();
		}
		
		public int compare(SearchDocument a, SearchDocument b)
		{
			return order * get(a).compareTo(get(b));
		}
	}
}
