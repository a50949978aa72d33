/*
 * Reduces totaltermfrequency to one constant for the whole field. eval returns the context's total
 * term frequency as a long, or a null long when it reports -1. rewrite swaps in that constant, or
 * keeps the expression if the read fails. createArgument registers the value as a constant
 * argument.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.constant.ConstantLong;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.TotalTermFrequency;

import java.io.IOException;

/**
 * A rewritable factory that converts a totaltermfrequency(field) into a constant value.
 */
public class TotalTermFrequencyFactory extends FieldExpressionFactory<TotalTermFrequency> {
	@Override
	public ConstantValue eval(DocumentContext context, TotalTermFrequency input) throws IOException {
		long value= context.totalTermFreq(input.getFieldName());
		// -1 is the value treated as missing; any other total, 0 included, becomes a ConstantLong.
		if (value != -1) {
			return new ConstantLong(value);
		} else {
			return new NullValue(FieldType.LONG);
		}
	}

	@Override
	public FieldExpression rewrite(DocumentContext context, TotalTermFrequency input) {
		try {
			return eval(context, input).toFieldExpression();
		} catch (IOException e) {
			return input;
		}
	}

	@Override
	public FieldArgument createArgument(DocumentBuilder context, TotalTermFrequency input) throws IOException {
		return context.registerConstant(eval(context, input));
	}
}
