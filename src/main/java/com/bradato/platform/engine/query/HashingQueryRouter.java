package com.bradato.platform.engine.query;

import com.bradato.platform.engine.util.HashType;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.FuzzyTerm;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.RegexTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.util.query.PhraseHandler;
import com.bradato.util.query.QueryHandler;
import com.bradato.util.query.QueryTraverser;

/**
 * This query dispatcher checks the query for a term on the routing field.  If it finds any then it
 * will use the value of that term to determine which end point or end points (if the query contains
 * an OR on the field) to send the query to.  If there is no term on the field it will return the
 * default list of end points, just as the parent class would.
 * <p>
 * To embed this query dispatcher in your .aie file, use the following syntax:
 * </p>
 * <pre>
 * &lt;queryDispatcher&gt;
 * &nbsp;&nbsp;&lt;object class="com.bradato.platform.engine.query.HashingQueryRouter" name="dispatcher"&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;property name="endpoints"&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;engineEndPoint dataplaneData="..." dataplaneQuery="..." /&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;serviceEndPoint location="..." /&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;/property&gt;
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;property name="fieldName" value="fileType" /&gt;
 * &nbsp;&nbsp;&lt;/object&gt;
 * &lt;/queryDispatcher&gt;
 * </pre>
 */
public class HashingQueryRouter extends QueryDispatcherRouter 
{
	/**
	 * The name of the field to search for a hash term
	 */
	protected String fieldName = null;
	protected HashType hashType = HashType.STRING;
	
	public String getFieldName() 
	{
		return fieldName;
	}

	public void setFieldName(String name) 
	{
		fieldName = name;
	}

	public String getHashType()
	{
		return hashType.toString();
	}
	
	public void setHashType(String value)
	{
		 hashType = HashType.fromExternal(value);
	}
	
	public void setHashType(HashType value)
	{
		 hashType = value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected QueryEndPoint[] getRouting(QueryRequest request) 
	{
		QueryEndPoint[] defaultTable = super.getRouting(request); 
        
        // Only route if there is a field name and two or more end points
		if(fieldName != null && defaultTable.length >= 2)
        {
			// Required collects terms outside any OR; optional collects terms inside all-field
			// ORs.
			HashTermHandler required = new HashTermHandler(defaultTable.length);
			HashTermHandler optional = new HashTermHandler(defaultTable.length);
			HashHandler handler = new HashHandler(required, optional);
			
			handler.rewriteAll(request);	//This should collect all of the phrase queries on this field into required and optional
			
			if(handler.routeEverywhere || required.routeEverywhere || optional.routeEverywhere)
				return defaultTable;	//No routing for you!
			else
			{
		    	int requiredCount = 0; 
		    	int optionalCount = 0;
		    	
		    	for(int i = 0; i < defaultTable.length; i++)
		    	{
		    		if(required.table[i])
		    			requiredCount++;
		    		
		    		if(optional.table[i])
		    			optionalCount++;
		    	}
		    	
		    	// When no term hashes to any end point, every end point gets the query.
		    	if(requiredCount == 0 && optionalCount == 0)
		            return defaultTable;
		    	else if(requiredCount > 0)	//Required terms always win
		    		return route(defaultTable, required.table, requiredCount);
		    	else 
		    		return route(defaultTable, optional.table, optionalCount);
			}
        }
        else 
            return defaultTable;
	}

	/**
	 * Keeps the chosen end points in their original order; count must equal the number of true
	 * entries.
	 */
	private QueryEndPoint[] route(QueryEndPoint[] input, boolean[] columns, int count)
	{
		QueryEndPoint[] output = new QueryEndPoint[count];
		
    	for(int i = 0, m = 0; i < input.length; i++)
    		if(columns[i])
    		{
    			output[m] = input[i];
    			m++;
    		}
    	
    	return output;
	}
	
	/*
	 * A structure to record which columns we should send traffic to.  We're using
	 * a boolean array so that if there are many end points we don't
	 * have to do a linear search for each queried routing term.
	 */
	private final class HashTermHandler implements PhraseHandler
	{
		private final boolean[] table;
		private boolean routeEverywhere = false;
		
		public HashTermHandler(int length)
		{
			table = new boolean[length];
		}
		
		public Phrase handlePhrase(Phrase phrase)
		{
			if(phrase instanceof SearchTerm)
    		{
    			SearchTerm term = (SearchTerm)phrase;
    			
    			// Hashes an exact term onto one end point column.
    			table[HashType.hash(hashType.hashCode(term.getText()), table.length)] = true;
    		}
			else if(phrase instanceof WildcardTerm)
			{
				// Pattern and range terms can match values that hash anywhere, so the query goes
				// to every end point.
				routeEverywhere = true;
			}
			else if(phrase instanceof FuzzyTerm)
			{
				routeEverywhere = true;
			}
			else if(phrase instanceof RegexTerm)
			{
				routeEverywhere = true;
			}
			else if(phrase instanceof TermRange)
			{
				routeEverywhere = true;
			}
    		
			return phrase;
		}
	}
	
	/*
	 * Terms outside any OR map to the required list.  Terms inside an OR whose children are
	 * all terms on the routing field go to the optional list; any other OR routes everywhere.
	 * Terms under a NOT are ignored.
	 */
	private enum Destination
	{
		REQUIRED,OPTIONAL,EVERYWHERE
	}
	
	private final class HashHandler extends QueryTraverser
	{
		private final HashTermHandler required;
		private final HashTermHandler optional;
		private boolean routeEverywhere;
		private boolean exclude = false;
		private Destination op = Destination.REQUIRED;
		
		public HashHandler(HashTermHandler required, HashTermHandler optional)
		{
			this.required = required;
			this.optional = optional;
		}
		
		@Override
		protected Query rewriteChildren(Query query, QueryHandler handler) 
		{
			if(query instanceof BooleanNotQuery)
			{
				// Toggled rather than set, so a NOT nested inside another NOT counts as not
				// excluded; finally restores it for the siblings.
				exclude = !exclude;
				
				try
				{
					return super.rewriteChildren(query, handler);
				}
				finally
				{
					exclude = !exclude;
				}
			}
			else if(query instanceof BooleanOrQuery)
			{
				Destination op = this.op;
				
				try
				{
					// An OR under a NOT or inside another OR routes everywhere.
					if(exclude || this.op != Destination.REQUIRED)
					{
						this.op = Destination.EVERYWHERE;
					}
					else
					{
						int optionalCount = 0;
						
						// Counts leading children that are phrases on the routing field; the first
						// other child stops the count.
						for(Query child : (BooleanOrQuery)query) 
						{
							if(child instanceof PhraseQuery)
							{
								String currentField = ((PhraseQuery)child).getField();
								
								if(fieldName.equals(currentField))
									optionalCount++;
								else
									break;
							}
							else
								break;
						}
						
						// Only an OR made entirely of routing-field terms can be narrowed to the
						// optional set.
						if(optionalCount == ((BooleanOrQuery)query).size())
							this.op = Destination.OPTIONAL;
						else
							this.op = Destination.EVERYWHERE;
					}
					
					return super.rewriteChildren(query, handler);
				}
				finally
				{
					this.op = op;
				}
			}
			else
				return super.rewriteChildren(query, handler);
		}
		
    	protected Query rewriteQuery(Query query)
    	{
    		if(query instanceof PhraseQuery)
    			return handleTerm((PhraseQuery)query);
    		else
    			return query;
    	}
    	
    	private Query handleTerm(PhraseQuery term)
    	{
    		String currentField = term.getField();
    		Phrase phrase = term.getPhrase();

    		if(phrase != null)
    		{
    			// Terms under a NOT or on other fields do not affect routing.
    			if(exclude || !fieldName.equals(currentField))
    			{
    			}
    			else if(op == Destination.REQUIRED)
    			{
    				phrase.rewrite(required);
    			}
    			else if(op == Destination.OPTIONAL)
    			{
    				phrase.rewrite(optional);
    			}
    			else
    				routeEverywhere = true;
    		}
    		
    		return term;
    	}
	}
}
