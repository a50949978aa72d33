/*
 * Loads more stored fields into a CacheDocument that already exists, instead of building a new
 * one. A stored field is accepted only when its name is in the given set of required names. Each
 * field handed to addField is appended to that same document. Rejected fields return NO and are
 * not recorded with skipField, unlike FieldVisitor.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.schema.IndexSchema;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.StoredFieldVisitor;

/**
 * Custom field visitor used by CoreReader to read additional stored fields as they are requested.
 */
public final class ExtendFieldVisitor extends BradatoFieldVisitor
{
	private final CacheDocument doc;
	private final Set<String> requiredFields;
	
	public ExtendFieldVisitor(IndexSchema schema, CacheDocument doc, Set<String> requiredFields)
	{
		super(schema);
		
		this.requiredFields = requiredFields;
		this.doc = doc;
	}
	
	@Override
	public CacheDocument doc()
	{
		return this.doc;
	}
	
	@Override
	public void addField(CacheField field)
	{
		this.doc.addField(field);
	}
	
	public StoredFieldVisitor.Status needsField(FieldInfo fieldInfo) throws IOException
	{
		if(this.requiredFields.contains(fieldInfo.name)) {
			return StoredFieldVisitor.Status.YES;
		}
		return StoredFieldVisitor.Status.NO;
	}	
}
