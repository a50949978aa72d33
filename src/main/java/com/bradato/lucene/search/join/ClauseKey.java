/*
 * Value key that identifies a join clause by its name, key fields, query, children flag and
 * minimum, for use in hashed lookups.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.util.ObjectUtils;

public final class ClauseKey {
	
	private final String name;

	private final String primaryKey;
	
	private final String foreignKey;
	
	private final BradatoQuery query;
	
	private final boolean children;
		
	private final int minimum;
		
	private final int hc;
	
	public ClauseKey(String name, String primaryKey, String foreignKey, BradatoQuery query, boolean children, int minimum) {
		this.name = name;
		this.primaryKey = primaryKey;
		this.foreignKey = foreignKey;
		this.query = query;
		this.children = children;
		this.minimum = minimum;
		// The hash comes from the query alone and is computed once; equal keys always share an
		// equal query, so they hash alike.
		this.hc = query.hashCode();
	}

	public String getName() {
		return this.name;
	}
	
	public String getPrimaryKey() {
		return this.primaryKey;
	}

	public String getForeignKey() {
		return this.foreignKey;
	}

	@Override
	public int hashCode() {
		return this.hc;
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof ClauseKey) {
			ClauseKey o = (ClauseKey) other;
			// The name is compared null-tolerantly through ObjectUtils, while the key fields and
			// query are compared directly.
			return this.primaryKey.equals(o.primaryKey) && 
					this.foreignKey.equals(o.foreignKey) && 
					this.query.equals(o.query) && 
					this.children == o.children && 
					this.minimum == o.minimum && 
					ObjectUtils.equals(this.name, o.name);
		} else {
			return false;
		}
	}
}
