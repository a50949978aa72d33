/*
 * Builds the engine's forms of a Compare expression: a folded expression (rewrite), an evaluated
 * boolean buffer (eval), a per-document argument (createArgument) or an index query (toQuery).
 * Before any comparison, coerce picks one common type for both sides and getResolution picks a
 * date resolution, and both operands are cast to them. When one side folds to a constant and the
 * other is a stored field whose definition can build a query, createArgument goes through
 * toQueryArgument. That method registers a filter producer and an internal boolean field on the
 * document builder. Otherwise CompareConstant or CompareArgument compare values directly, and null
 * constants short-circuit to null results.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantArgument;
import com.bradato.lucene.document.constant.ConstantBoolean;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.lucene.document.fields.FilterDocsProducer;
import com.bradato.lucene.document.fields.FilterFieldProducer;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.FieldNamesQuery;
import com.bradato.lucene.search.rtf.RealTimeFieldQuery;
import com.bradato.lucene.util.TimeUnitUtils;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

/**
 * Creates comparison arguments, buffers and queries for {@link Compare}
 * expressions.
 */
public class CompareFactory extends FieldExpressionFactory<Compare> {

    /**
     * Picks the common type. Equal types pass through unchanged. Two numeric types take the one
     * with the higher ordinal, so the declaration order of FieldType decides widening. A numeric
     * type against STRING takes the numeric side, in either order. Any other pair, such as STRING
     * against BOOLEAN if BOOLEAN is not numeric, throws.
     */
    private static FieldType coerce(FieldType left, FieldType right) {
        if (left != right) {
            if (left.isNumeric() && right.isNumeric()) {
                return left.ordinal() > right.ordinal() ? left : right;
            } else if (left.isNumeric() && right == FieldType.STRING){
                return left;
            } else if (right.isNumeric() && left == FieldType.STRING) {
                return right;
            } else {
                throw new UnsupportedOperationException("Cannot compare " + left + " to " + right);
            }
        }
        return left;
    }

    /**
     * This is a long integer division by the milliseconds in one unit of the resolution, so it
     * truncates. With a 1000 ms unit, 1500 and 1999 both give 1 and compare equal.
     */
    private static long dateValue(ConstantValue arg, TimeResolution resolution) {
        return arg.dateValue(resolution) / resolution.toMillis(1L);
    }

    /**
     * Reads both constants in the coerced type's representation and applies the operator. rewrite
     * calls it only after checking that neither constant is null. BOOLEAN values are compared
     * through longValue like the integer types.
     */
    public static boolean compare(CompareOperator op, ConstantValue left, ConstantValue right) {
        TimeResolution resolution = getResolution(op, left.getDateResolution(), right.getDateResolution());
        FieldType type = coerce(left.getType(), right.getType());

        switch (type) {
        case BOOLEAN:    return op.compare(left.longValue(), right.longValue());
        case INTEGER:    return op.compare(left.longValue(), right.longValue());
        case LONG:       return op.compare(left.longValue(), right.longValue());
        case MONEY:      return op.compare(left.moneyValue(), right.moneyValue());
        case DECIMAL:    return op.compareObject(left.decimalValue(), right.decimalValue());
        case DATE:       return op.compare(dateValue(left, resolution), dateValue(right, resolution));
        case FLOAT:      return op.compare(left.doubleValue(), right.doubleValue());
        case DOUBLE:     return op.compare(left.doubleValue(), right.doubleValue());
        case STRING:     return op.compareString(left.stringValue(), right.stringValue());
        case POINT:      return op.compareObject(left.pointValue(), right.pointValue());
        case SHAPE:      return op.compareObject(left.shapeValue(), right.shapeValue());
        case BINARY:     return op.compareObject(left.binaryValue(), right.binaryValue());
        // Any coerced type not listed above, if one exists, ends here.
        default:         throw new UnsupportedOperationException();
        }
    }

    private static boolean isDistinct(FieldExpression arg) {
        if (arg instanceof AggregateExpression) {
            return ((AggregateExpression) arg).getMethod() == AggregateExpression.Method.DISTINCT;
        }
        return false;
    }

    /**
     * Strips any number of nested DISTINCT wrappers. For example, DISTINCT(DISTINCT(f)) gives f,
     * and a non-DISTINCT expression is returned unchanged.
     */
    private static FieldExpression removeDistinct(FieldExpression arg) {
        for(;isDistinct(arg);arg = ((AggregateExpression) arg).getExpression()) {}
        return arg;
    }

    @Override
    public FieldExpression rewrite(DocumentContext context, Compare source) {
        CompareOperator op = CompareOperator.valueOf(source.getOperator());
        FieldExpression x = source.getFirstArgument();
        FieldExpression y = source.getSecondArgument();

        ConstantValue left = context.toConstant(x);
        ConstantValue right = context.toConstant(y);

        // A null constant on either side folds to an empty Constant, and two constants fold to
        // their boolean result. When a constant is compared with a DISTINCT aggregate, the
        // DISTINCT is dropped. The buffer comparisons in CompareOperator are true when any element
        // matches, so removing duplicates cannot change the result. Any other shape is returned as
        // is.
        if (left != null && left.isNull()) {
            return new Constant();
        } else if (right != null && right.isNull()) {
            return new Constant();
        } else if (left != null && right != null) {
            return new Constant(compare(op, left, right));
        } else if (left != null && isDistinct(y)) {
            return new Compare(source.getOperator(), left.toFieldExpression(), removeDistinct(y));
        } else if (isDistinct(x) && right != null) {
            return new Compare(source.getOperator(), removeDistinct(x), right.toFieldExpression());
        }

        return source;
    }

    @Override
    public FieldBuffer eval(DocumentContext context, Compare input) throws IOException {
        // The first argument is evaluated first, and when it yields no values the second is never
        // evaluated. Either side being empty gives a boolean null rather than false.
        FieldBuffer left = context.eval(input.getFirstArgument());
        if (left.size() == 0) {
            return new NullValue(FieldType.BOOLEAN);
        }

        FieldBuffer right = context.eval(input.getSecondArgument());
        if (right.size() == 0) {
            return new NullValue(FieldType.BOOLEAN);
        }

        final CompareOperator op = CompareOperator.valueOf(input.getOperator());
        final FieldType type = coerce(left.getType(), right.getType());
        final TimeResolution resolution = getResolution(op, left.getDateResolution(), right.getDateResolution());

        // Each side keeps its own scale while both are brought to the same type and resolution, so
        // the buffer comparison sees like values.
        left = FieldBuffers.cast(left, type, resolution, left.getScale());
        right = FieldBuffers.cast(right, type, resolution, right.getScale());

        return new ConstantBoolean(left.compare(op, right));
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder document, Compare expr) throws IOException {

        final CompareOperator op = CompareOperator.valueOf(expr.getOperator());
        final FieldExpression x = expr.getFirstArgument();
        final FieldExpression y = expr.getSecondArgument();

        ConstantValue cx = document.toConstant(x);
        ConstantValue cy = document.toConstant(y);

        if (cx != null) {
            // a = b
            // b < a (b > a)
            // b > a (b < a)
            return createArgument(document, op, cx, y);
        } else if (cy != null) {
            // b < a = a > b
            return createArgument(document, op.reverse(), cy, x);
        } else {

            // Neither side is constant here, so both become per-document arguments, cast to the
            // common type, and are compared value by value.
            FieldArgument left = document.createArgument(x);
            FieldArgument right = document.createArgument(y);

            final FieldType type = coerce(left.getType(), right.getType());
            final TimeResolution resolution = getResolution(op, left.getDateResolution(), right.getDateResolution());

            left = cast(left, type, resolution, left.getScale());
            right = cast(right, type, resolution, right.getScale());

            return new CompareArgument(op, left, right);
        }
    }

    /**
     * Yields a query only when at least one side is a constant. Unlike createArgument, this puts
     * the constant on the right, so a constant first operand reverses the operator: c < f becomes
     * f > c. With no constant side it returns null.
     */
    @Override
    public BradatoQuery toQuery(DocumentContext context, Compare compare) throws IOException {

        CompareOperator op = CompareOperator.valueOf(compare.getOperator());
        FieldExpression x = compare.getFirstArgument();
        FieldExpression y = compare.getSecondArgument();

        ConstantValue cx = context.toConstant(x);
        ConstantValue cy = context.toConstant(y);

        if (cx != null) {
            // a = b
            // b < a (b > a)
            // b > a (b < a)
            return toQuery(context, op.reverse(), y, cx);
        } else if (cy != null) {
            // b < a = a > b
            return toQuery(context, op, x, cy);
        } else {
            return null;
        }
    }

    /**
     * Handles "x op y" where x is a constant. The index-query route is tried first with the
     * operator reversed, which puts the field on the left. If that yields nothing, y is cast to
     * the common type and compared per value by CompareConstant; x itself is passed uncast,
     * together with the resolution.
     */
    @SuppressWarnings("resource")
    private FieldArgument createArgument(DocumentBuilder document, CompareOperator op, ConstantValue x, FieldExpression y) throws IOException {

        if (x.isNull()) {
            return new ConstantArgument(new NullValue(FieldType.BOOLEAN));
        }
        
        FieldArgument result = toQueryArgument(document, op.reverse(), y, x);
        if (result == null) {
            FieldArgument yarg = document.createArgument(y);

            final FieldType type = coerce(x.getType(), yarg.getType());
            final TimeResolution resolution = getResolution(op, x.getDateResolution(), yarg.getDateResolution());

            return new CompareConstant(op, x, cast(yarg, type, resolution, yarg.getScale()), resolution);
        } else {
            return result;
        }
    }

    /**
     * Only a StoredField operand with a field definition from the context can produce a query;
     * anything else yields null.
     */
    private BradatoQuery toQuery(DocumentContext context, CompareOperator op, FieldExpression x, ConstantValue y) throws IOException {
        FieldDef field = getField(context, x);
        return field != null ? toQuery(field, op, y) : null;
    }

    /**
     * A query is built only when coercion leaves the field's own type unchanged. A numeric field
     * against a STRING constant keeps the field type and may be queried. A STRING field against a
     * numeric constant coerces to the numeric type and returns null. field.toQuery may itself
     * return null. Real-time fields are wrapped in RealTimeFieldQuery.
     */
    public BradatoQuery toQuery(FieldDef field, CompareOperator op, ConstantValue y) throws IOException {

        final FieldType type = coerce(field.getType(), y.getType());

        BradatoQuery query = type == field.getType() ? field.toQuery(op, y) : null;
        if (query != null) {
            return field.isRealTime() ? new RealTimeFieldQuery(query) : query;
        }
        return null;
    }


    @SuppressWarnings("resource")
    private FieldArgument toQueryArgument(DocumentBuilder document, CompareOperator op, FieldExpression x, ConstantValue y) throws IOException {
        FieldDef field = getField(document, x);
        if (field != null) {
            BradatoQuery query = toQuery(field, op, y);
            if (query != null) {
                // This is a FieldNamesQuery on the same field with a 0F argument. It is wrapped
                // for real-time fields just like the main query.
                BradatoQuery fieldNames = new FieldNamesQuery(field.getName(), 0F);
                if (field.isRealTime()) {
                    fieldNames = new RealTimeFieldQuery(fieldNames);
                }

                QuerySearcher searcher = document.getSearcher();
                FieldArgument builder = CustomArgument.newBoolean();
                // The internal field id must be registered before the producer is built, because
                // FilterDocsProducer is keyed by fieldId.
                String fieldId = document.registerInternalField(builder);

                document.register(FilterFieldProducer.valueOf(
                    searcher,
                    FilterDocsProducer.valueOf(
                        searcher,
                        fieldId,
                        query),
                    fieldNames));
                return new MultiValueDisjunction(builder);
            }
        }
        return null;
    }

    /**
     * EQ, NE, GE and LE compare at TimeUnitUtils.max of the two resolutions. Strict LT and GT
     * always use MILLISECONDS.
     */
    public static TimeResolution getResolution(CompareOperator op, TimeResolution x, TimeResolution y) {
        switch(op) {
        case EQ:
            return TimeUnitUtils.max(x, y);
        case NE:
            return TimeUnitUtils.max(x, y);
        case GE:
            return TimeUnitUtils.max(x, y);
        case LE:
            return TimeUnitUtils.max(x, y);
        default:
            return TimeResolution.MILLISECONDS;
        }
    }

    private static FieldDef getField(DocumentContext context, FieldExpression arg) {
        if (arg instanceof StoredField) {
            return context.getFieldInfoOrNull(((StoredField) arg).getFieldName());
        } else {
            return null;
        }
    }

    private static final class MultiValueDisjunction extends LogicalArgument {

        public MultiValueDisjunction(FieldArgument... args) {
            super(args, true);
        }
    }
}
