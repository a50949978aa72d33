/*
 * Describes one join clause: the child query plus key expressions, operator, extra constraints,
 * mode, boost and rollup settings. getClause chooses the per-searcher Clause implementation from
 * these settings and the schema. explain and toString render the join condition, and rewrite
 * returns a copy only when the inner query changes. Only the query can change after construction,
 * through setQuery or rewrite. equals covers every setting, while hashCode uses only the query and
 * mode.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.session.Session;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.query.CompositeJoinQuery;
import com.bradato.sdk.search.query.JoinClause;
import com.bradato.sdk.search.query.JoinMode;
import com.bradato.util.ObjectUtils;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;

public class ClauseQuery implements Cloneable {

	public static final String LOCAL_PARAM = "local";
	
	public static final boolean DEFAULT_LOCAL = false;

	private BradatoQuery query;
	
	protected final String name;
		
	protected final JoinMode mode;
	
	protected final float boost;
	
	protected final boolean facet;
	
	protected final int rollupLimit;
	
	protected final int minimum;
	
	protected final Sort order;
	
	protected final JoinOperator op;
	
	protected final FieldExpression primaryKey;

	protected final FieldExpression foreignKey;

	protected final FieldExpression constraint;
	
	protected final FieldExpression primaryConstraint;
	
	protected final boolean forceLocal;
	
	/**
	 * Builds an outer equality join on one stored field under the name ".clause". The boost is
	 * taken as a percentage, so a clauseBoost of 150 gives 1.5. Because it is forced local,
	 * isCacheable skips the join config check.
	 */
	public ClauseQuery(BradatoQuery query, String key, int clauseBoost) {
		this.query = query;
		this.primaryKey = new StoredField(key);
		this.foreignKey = this.primaryKey;
		this.constraint = null;
		this.primaryConstraint = null;
		this.name = ".clause";
		this.mode = JoinMode.OUTER;
		this.op = JoinOperator.EQ;
		this.boost = clauseBoost * 0.01f;
		this.facet = false;
		this.rollupLimit = 0;
		this.order = null;
		this.minimum = 1;
		this.forceLocal = true;
	}

	/**
	 * Same equality join on one stored field, but the facet flag, rollup limit and alias come from
	 * the composite clause, and the boost is zero.
	 */
	public ClauseQuery(CompositeJoinQuery.Clause clause, BradatoQuery query, String key) {
		this.query = query;
		this.primaryKey = new StoredField(key);
		this.foreignKey = this.primaryKey;
		this.constraint = null;
		this.primaryConstraint = null;
		this.name = clause.getParameter("alias", ".clause");
		this.mode = JoinMode.OUTER;
		this.op = JoinOperator.EQ;
		this.boost = 0.0f;
		this.facet = clause.isFacet();
		this.rollupLimit = clause.getRollupLimit();
		this.order = null;
		this.minimum = 1;
		this.forceLocal = true;
	}
	
	public ClauseQuery(String name, JoinClause clause, BradatoQuery query, JoinExpression key, FieldExpression primaryConstraint, FieldExpression constraint) {
		this.mode = clause.getMode();
		this.name = name;
		this.boost = clause.getBoost() * 0.01f;
		this.facet = clause.isFacet();
		this.rollupLimit = clause.getRollupLimit();
		this.order = clause.getOrder();
		// Only an INNER join keeps the requested minimum; every other mode uses 1, which also
		// passes the minimum < 2 test in isHashTable.
		this.minimum = this.mode == JoinMode.INNER ? clause.getMinimum() : 1;
		this.forceLocal = forceLocal(clause);
	
		this.query = query;
		this.primaryConstraint = primaryConstraint;
		this.constraint = constraint;
		
		// Without a key expression both keys stay null, so isGeneric is true, isCacheable is false
		// and keyString reports "true".
		if(key != null) {
			this.op = key.op;
			this.primaryKey = key.primaryKey;
			this.foreignKey = key.foreignKey;
		} else {
			this.op = JoinOperator.EQ;
			this.primaryKey = null;
			this.foreignKey = null;
		}
	}
	
	public Clause getClause(BradatoSearcher searcher, int clauseId, int clauseFlags) throws IOException {
		// Cacheable doc-terms joins are tested first and are the only kind that accepts child
		// ordering, because any ordered clause that reaches the next branch throws. A hash table
		// needs a constraint, which also makes isGeneric true, so it must be tested before the
		// generic case. Plain equality joins fall through to JoinTermsClause.
		if(isCacheable(searcher.getSession(), searcher.getIndexSchema(), searcher.getJoinConfig())) { 
			return new DocTermsClause(searcher, this, clauseFlags);
		} else if(this.order != null) {
			throw new BradatoIOException(SearchEngineError.EQUIJOIN_ERROR, 
					"Child document ordering not supported for join on %s",
					this.keyString());
		} else if(isHashTable()) { 
			return new HashTableClause(searcher, this, clauseId, clauseFlags);
		} else if(isGeneric()) {
			return new GenericClause(searcher, this, clauseId, clauseFlags);
		} else {
			return new JoinTermsClause(searcher, this, clauseId, clauseFlags);
		}
	}
	
	public QueryExplain explain() {
		QueryExplain explain = new QueryExplain();
		explain.add("name", this.mode.toString());
		StringBuilder buffer = new StringBuilder();
		
		// Parts are joined with " AND " in the order key, constraint, primary constraint. With no
		// foreign key, the primary key is shown on both sides, for example "PRIMARY(id) <op>
		// FOREIGN(id)". If there is no part at all, the condition is "1=1".
		boolean started = false;
		if(this.primaryKey != null) {
			buffer.append("PRIMARY(").append(this.primaryKey).append(") ");
			buffer.append(this.op.toString());
			if(this.foreignKey != null) {
				buffer.append(" FOREIGN(").append(this.foreignKey).append(")");
			} else {
				buffer.append(" FOREIGN(").append(this.primaryKey).append(")");
			}
			started = true;
		}
		if(this.constraint != null) {
			if(started) {
				buffer.append(" AND ");
			}
			buffer.append(this.constraint);
			started = true;
		}
		if(this.primaryConstraint != null) {
			if(started) {
				buffer.append(" AND ");
			}
			buffer.append("PRIMARY(").append(this.primaryConstraint).append(")");
			started = true;
		}
		
		if(started) {
			explain.add("on", buffer.toString());
		} else {
			explain.add("on", "1=1");
		}
		
		return explain;
	}
	
	public String keyString() {
		if(this.primaryKey != null) {
			return this.op.toString(this.primaryKey, this.foreignKey);
		} else {
			return "true";
		}
	}
	
	/**
	 * Requires an equality key, an extra constraint and a minimum below 2.
	 */
	public boolean isHashTable() {
		return 	this.minimum < 2 && 
				this.constraint != null &&
				this.op == JoinOperator.EQ &&
				this.primaryKey != null;
	}

	public boolean isGeneric() {
		return this.primaryKey == null || this.constraint != null || this.op != JoinOperator.EQ;
	}
	
	public FieldExpression getConstraint() {
		// The key condition from JoinFieldUtils is ANDed with any extra constraint. When neither
		// exists, a constant true in the ".root" context is returned.
		FieldExpression key = JoinFieldUtils.toConstraint(this.op, this.primaryKey, this.foreignKey);
		if(this.constraint == null) {
			if(key != null) {
				return key;
			} else {
				return new ClauseContext(new Constant(true), ".root");
			}
		} else {
			if(key == null) {
				return this.constraint;
			} else {
				return new BooleanExpression(
						BooleanExpression.Operator.AND,
						key,
						this.constraint);
			}
		}
	}
	
	/**
	 * A field counts as lower-cased only when it joins on its own search field, is lower-cased and
	 * stores no doc values; isCacheable requires both sides to agree.
	 */
	private boolean isLowerCase(FieldDef field) {
		String joinField = field.getJoinField();
		if(joinField != null && joinField.equals(field.getSearchField())) {
			return field.isLowerCase() && !field.storeDocValues();
		}
		return false;
	}
		
	public String getPrimaryKeyField() {
		// Only a plain stored-field key yields a field name; any other expression gives null,
		// which makes the clause non-cacheable.
		return this.primaryKey instanceof StoredField ? ((StoredField)this.primaryKey).getFieldName() : null;
	}
	
	public String getForeignKeyField() {
		if(this.foreignKey == null) {
			return getPrimaryKeyField();
		} else {
			return this.foreignKey instanceof StoredField ? ((StoredField)this.foreignKey).getFieldName() : null;
		}
	}
	
	public boolean isCacheable(Session session, IndexSchema schema, JoinConfig config) throws IOException {
		// Cheap checks return false before any schema lookup. After that, the field checks either
		// return false or throw for keys that cannot be joined or that differ in case handling.
		// Display-only fields pass the throwing checks but still return false at the end.
		if(this.primaryKey == null) return false;
		if(this.primaryConstraint != null) return false;
		
		
		String primaryKey = getPrimaryKeyField();
		String foreignKey = getForeignKeyField();
		if(primaryKey == null || foreignKey == null) return false; 
		
		FieldDef p = schema.getField(primaryKey);
		FieldDef f = schema.getField(foreignKey);
		if(this.constraint != null) return false;
		if(p.getType() != f.getType()) return false;
		if(p.isRealTime() || f.isRealTime()) return false;
		if(!p.isJoinEnabled() && !p.isDisplayEnabled()) {
			throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY,
					"Join not supported on field: %s", primaryKey);
		}
		if(!f.isJoinEnabled() && !f.isDisplayEnabled()) {
			throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY,
					"Join not supported on field: %s", foreignKey);
		}
		if(isLowerCase(p) != isLowerCase(f)) {
			throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY,
					"Join across fields '%s' and '%s' not supported: case sensitivity mismatch", 
					primaryKey,
					foreignKey);
		}
		// The join config can refuse a local join only when the clause is not forced local and a
		// session exists.
		if(!this.forceLocal && session != null) {
			if(!config.isLocalJoin(p.getName(),  f.getName())) {
				return false;
			}
		}
		
		return p.isJoinEnabled() && f.isJoinEnabled();
	}
		
	public Sort getOrder() {
		return order;
	}

	public BradatoQuery getQuery() {
		return this.query;
	}

	public void setQuery(BradatoQuery query) {
		this.query = query;
	}

	public boolean isFacet() {
		return this.facet;
	}

	public float getBoost() {
		return this.boost;
	}

	public int getRollupLimit() {
		return this.rollupLimit;
	}
	
	public int getMinimum() {
		return this.minimum;
	}

	public ClauseQuery rewrite(IndexReader reader) throws IOException {
		BradatoQuery rewrite = this.query.rewrite(reader);
		// Compares by identity: an unchanged query returns this, and otherwise a shallow clone
		// receives the new query while this instance stays as it was.
		if(rewrite != this.query) {
			ClauseQuery clause = clone();
			clause.query = rewrite;
			return clause;
		} else {
			return this;
		}
	}

	public void toString(StringBuilder buffer, String defaultField) {
		buffer.append(this.mode.toString()).append('('); 
		buffer.append(this.query.toString(defaultField));
		if(this.primaryKey != null) {
			buffer.append(", on=\"").append(this.op.toString(this.primaryKey, this.foreignKey)).append('\"');
		}
		if(this.constraint != null) {
			buffer.append(", xon=\"").append(this.constraint).append('\"');
		}
		buffer.append(')');
	}
	
	@Override
	public int hashCode() {
		// Uses a subset of the fields that equals compares, so equal clauses always hash alike.
		return this.query.hashCode() ^ this.mode.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		
		if(o instanceof ClauseQuery) {
			ClauseQuery other = (ClauseQuery) o;
			// The boost is compared through floatToIntBits, so NaN equals NaN while 0.0 and -0.0
			// differ.
			return ObjectUtils.equals(this.query, other.query) && 
					this.mode == other.mode &&
					this.op == other.op &&
					this.forceLocal == other.forceLocal &&
					ObjectUtils.equals(this.primaryKey, other.primaryKey) &&
					ObjectUtils.equals(this.foreignKey, other.foreignKey) &&
					ObjectUtils.equals(this.constraint, other.constraint) &&
					ObjectUtils.equals(this.primaryConstraint, other.primaryConstraint) &&
					Float.floatToIntBits(this.boost) == Float.floatToIntBits(other.boost) &&  
					this.facet == other.facet &&
					this.rollupLimit == other.rollupLimit &&
					this.minimum == other.minimum &&
					ObjectUtils.equals(this.order, other.order) &&
					ObjectUtils.equals(this.name, other.name);
		} else {
			return false;
		}
	}
	
	@Override
	public ClauseQuery clone() {
		try {
			return (ClauseQuery) super.clone();
		} catch(CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static boolean forceLocal(JoinClause query) {
		// The "local" parameter may be a Boolean or any value whose string parses as a boolean; a
		// missing or unparseable value gives false.
		Object value = query.getParameter(LOCAL_PARAM);
		if(value == null) return DEFAULT_LOCAL;
		if(value instanceof Boolean) {
			return (Boolean) value;
		} else {
			Boolean bool = ObjectUtils.parseBoolean(value.toString());
			return bool != null ? bool : DEFAULT_LOCAL;
		}
	}
}
