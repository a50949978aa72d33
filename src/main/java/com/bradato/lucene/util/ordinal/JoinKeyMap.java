/*
 * Pairs the primary and foreign join fields with their per-segment OrdinalMap arrays and a shared
 * size. apply combines them with per-segment DocTerms into a JoinKey of SearcherTerms.
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.util.SegmentOffsets;

public final class JoinKeyMap {
	private final FieldDef		primary;
	private final FieldDef		foreign;
	private final OrdinalMap[]	primaryMap;
	private final OrdinalMap[]	foreignMap;
	private final int			size;
	
	public JoinKeyMap(final FieldDef primary, final OrdinalMap[] primaryMap, final FieldDef foreign, final OrdinalMap[] foreignMap, final int size) {
		this.primary = primary;
		this.foreign = foreign;
		this.primaryMap = primaryMap;
		this.foreignMap = foreignMap;
		this.size = size;
	}
	
	public FieldDef getPrimaryField() {
		return primary;
	}
	
	public FieldDef getForeignField() {
		return foreign;
	}
	
	public int size() {
		return size;
	}
	
	public JoinKey apply(final SegmentOffsets offsets, final DocTerms[] primaryTerms, final DocTerms[] foreignTerms) {
		// Reference equality: for a self-join, one SearcherTerms serves both sides, and foreignMap
		// and foreignTerms are not used.
		if(primary == foreign) {
			return new JoinKey(new SearcherTerms(primary,offsets,primaryMap,primaryTerms,size));	
		} else {
			return new JoinKey(new SearcherTerms(primary,offsets,primaryMap,primaryTerms,size),
							   new SearcherTerms(foreign,offsets,foreignMap,foreignTerms,size));
		}
	}
	
}
