package com.bradato.platform.util;

/**
 * Implements the {@link DocumentAssociation} interface for parent/child document relationships.
 * 
 * Note that this requires the following schema fields: 
 * 
 * ancestorids (MV, docid; indexed)
 * childcount (single value, indexed; type: integer)
 * childindex (single value, unindexed; type: integer)
 * parentid (single value; indexed)
 */
public class ParentChildDocumentAssociation extends AbstractDocumentAssociation{

	@Override
	protected String getAncestorIdField() {
		return "ancestorids";
	}
	
	@Override
	protected String getChildCountField() {
		return "childcount";
	}
	
	@Override
	protected String getParentIdField() {
		return "parentid";
	}
	
	@Override
	protected String getChildIndexField() {
		return "childindex";
	}
	
	@Override
	protected String getProgenatorIdField() {
		// The returned field name differs in spelling from the method name, so the schema field
		// must match this string exactly.
		return "progenatortid";
	}
}
