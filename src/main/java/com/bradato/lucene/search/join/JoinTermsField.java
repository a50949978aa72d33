/*
 * Supplies a join key read from a field expression through a document builder in FIELD cache mode.
 * The key's type, date resolution and scale are those of the expression argument, possibly wrapped
 * in a cast. cast makes a new key that shares the field and builder and wraps the existing
 * argument in a further cast. dispatcher hands this key to a FieldDispatcher, which feeds matching
 * documents into the join clause.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

/**
 * Map and reduce over a field.
 *
 */
final class JoinTermsField extends JoinTermsKey {

	protected final FieldExpression field;
	protected final DocumentBuilder builder;
	protected final FieldArgument expr;

	public JoinTermsField(final BradatoSearcher searcher, final FieldExpression field) throws IOException {
		this.field= field;
		this.builder= searcher.getDocumentBuilder(CacheMode.FIELD);
		this.expr= this.builder.newArgument(field);
	}

	public JoinTermsField(final BradatoSearcher searcher, final FieldDef fieldInfo, final DataType type) throws IOException {
		// The field is addressed by its schema name as a stored field. Its argument is then cast
		// at once to the requested data type, date resolution and scale.
		this.field= new StoredField(fieldInfo.getName());
		this.builder= searcher.getDocumentBuilder(CacheMode.FIELD);
		this.expr= FieldExpressionFactory.cast(
								this.builder.newArgument(field), type.type, type.dateResolution, type.scale);
	}

	private JoinTermsField(final JoinTermsField base, final DataType type) throws IOException {
		this.field= base.field;
		this.builder= base.builder;
		// Wraps the base key's argument rather than rebuilding it from the field, so the new key
		// reuses the base's builder and argument.
		this.expr= FieldExpressionFactory.cast(
								base.expr, type.type, type.dateResolution, type.scale);
	}

	@Override
	public FieldType type() {return this.expr.getType();}

	@Override
	public TimeResolution dateResolution() {return this.expr.getDateResolution();}

	@Override
	public int scale() {return this.expr.getScale();}

	@Override
	public JoinTermsKey cast(final BradatoSearcher searcher, final DataType type) throws IOException {
		return new JoinTermsField(this, type);
	}

	@Override
	public TermDispatcher dispatcher(final BradatoSearcher searcher, final Clause clause, final boolean parent) {
		return new FieldDispatcher(searcher, clause, parent, this);
	}
}
