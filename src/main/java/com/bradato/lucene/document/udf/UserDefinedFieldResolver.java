/*
 * Resolves a user-defined field expression by looking up its definition in the context's schema,
 * loading and instantiating the evaluator class it names, and configuring that evaluator with one
 * ArgumentInfo per argument. eval computes every argument into a buffer at once and runs the
 * evaluator a single time into a fresh output buffer typed from the definition. createArgument
 * instead builds a streaming UserDefinedArgument: constant arguments are folded into buffers up
 * front, the rest become child FieldArguments that fill buffers, and the evaluator runs on each
 * flush. Loaded classes are shared through a concurrent name-to-class cache, while every call
 * creates a new evaluator instance.
 */
package com.bradato.lucene.document.udf;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.schema.UserDefinedFieldDef;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.sdk.server.udf.ArgumentInfo;
import com.bradato.sdk.server.udf.InputValue;
import com.bradato.sdk.server.udf.UserDefinedFieldEvaluator;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public class UserDefinedFieldResolver extends FieldExpressionFactory<UserDefinedField> {

    /**
     * Keyed by fully qualified class name; two threads that miss at the same moment may both load
     * the class and put it, which leaves the map consistent either way.
     */
    private final Map<String, Class<? extends UserDefinedFieldEvaluator>> cache =
        new ConcurrentHashMap<>();

    /**
     * Returns the cached class or loads it and narrows it with asSubclass, so a class that exists
     * but does not implement UserDefinedFieldEvaluator raises ClassCastException; that and a
     * missing class both surface as UnsupportedOperationException, and since failures are not
     * cached a later call tries the load again.
     */
    private Class<? extends UserDefinedFieldEvaluator> forName(final String className) {
        Class<? extends UserDefinedFieldEvaluator> cacheHit = cache.get(className);
        if (cacheHit == null) {
            try {
                final Class<? extends UserDefinedFieldEvaluator> udfClass =
                    Class.forName(className).asSubclass(UserDefinedFieldEvaluator.class);
                cache.put(className, udfClass);
                return udfClass;
            } catch (ClassCastException e) {
                throw new UnsupportedOperationException(
                    "UDF class does not implement UserDefinedFieldEvaluator: " + className);
            } catch (ClassNotFoundException e) {
                throw new UnsupportedOperationException("UDF class not found: " + className);
            }
        }
        return cacheHit;
    }

    /**
     * An unknown name throws rather than returning null, so callers never receive a null
     * definition.
     */
    private UserDefinedFieldDef getType(final DocumentContext context, final String name) {
        UserDefinedFieldDef udfType = context.getSchema().getUserDefinedField(name);
        if (udfType != null) {
            return udfType;
        }
        throw new UnsupportedOperationException("UDF does not exist: " + name);
    }

    /**
     * Builds a new evaluator through the no-argument constructor on every call; for
     * InstantiationException the wrapped cause is passed on instead of the exception itself.
     */
    private UserDefinedFieldEvaluator newEvaluator(final UserDefinedFieldDef udf) {
        final Class<? extends UserDefinedFieldEvaluator> udfClass = forName(udf.getClassName());
        try {
            return udfClass.newInstance();
        } catch (InstantiationException e) {
            throw new UnsupportedOperationException("Failed to instantiate UDF: " + udf.getName(),
                e.getCause());
        } catch (IllegalAccessException e) {
            throw new UnsupportedOperationException("Illegal Access for UDF: " + udf.getName(), e);
        }
    }

    /**
     * Pairs each argument expression with the runtime type of its buffer, so args and buffers must
     * have the same length and order. Because Throwable is caught, any failure inside configure,
     * Errors included, is rethrown as UnsupportedOperationException, with IllegalArgumentException
     * given its own message.
     */
    private UserDefinedFieldEvaluator init(final DocumentContext context,
        final UserDefinedFieldDef udfType, final UserDefinedField input, final FieldExpression[] args,
        final FieldBuffer[] buffers) {
        final UserDefinedFieldEvaluator udf = newEvaluator(udfType);
        final ArgumentInfo[] infos = new ArgumentInfo[args.length];
        for (int i = 0; i < args.length; ++i) {
            infos[i] = new Info(args[i], buffers[i].getType());
        }
        try {
            udf.configure(context, input, infos);
            return udf;
        } catch (IllegalArgumentException e) {
            throw new UnsupportedOperationException("Illegal Argument for UDF: " + input.getName(), e);
        } catch (Throwable e) {
            throw new UnsupportedOperationException(
                "Failed to configure UDF: " + input.getName(), e);
        }
    }

    /**
     * Each slot holds the same object as the matching buffer, so values written into a buffer
     * later are visible through this array without rebuilding it.
     */
    private static InputValue[] getInput(final FieldBuffer[] args) {
        final InputValue[] input = new InputValue[args.length];
        for (int i = 0; i < args.length; ++i) {
            input[i] = args[i];
        }
        return input;
    }

    /**
     * The output's type, date resolution and decimal scale come from the UDF definition, not from
     * the argument types.
     */
    private static FieldBuffer getOutput(final UserDefinedFieldDef udf) {
        return FieldBuffers.getBuffer(udf.getType(), udf.getDateResolution(), udf.getDecimalScale());
    }

    /**
     * Arguments are evaluated before configuring because configure needs each buffer's type; for a
     * two-argument UDF this yields two buffers and two Infos, and evaluate reads both buffers and
     * writes the one output buffer returned here.
     */
    @Override
    public FieldBuffer eval(final DocumentContext context, final UserDefinedField input)
        throws IOException {
        final UserDefinedFieldDef udfType = getType(context, input.getName());
        final FieldExpression[] args = input.getArguments().toArray(new FieldExpression[0]);
        final FieldBuffer[] buffers = new FieldBuffer[args.length];
        for (int i = 0; i < args.length; ++i) {
            buffers[i] = context.eval(args[i]);
        }
        final UserDefinedFieldEvaluator udf = init(context, udfType, input, args, buffers);
        final FieldBuffer output = getOutput(udfType);
        udf.evaluate(output, getInput(buffers));
        return output;
    }

    /**
     * Arguments the builder can fold to a constant keep that constant buffer; every other argument
     * becomes a child FieldArgument whose values land in a buffer from FieldBuffers.buffer, and
     * only those children are kept, in argument order.
     */
    @Override
    public FieldArgument createArgument(final DocumentBuilder context, final UserDefinedField input)
        throws IOException {
        final UserDefinedFieldDef udfType = getType(context, input.getName());
        final FieldExpression[] args = input.getArguments().toArray(new FieldExpression[0]);
        final FieldBuffer[] buffers = new FieldBuffer[args.length];
        FieldArgument[] fieldArgs = new FieldArgument[args.length];
        int fieldArgCount = 0;

        for (int i = 0; i < args.length; ++i) {
            // A null result means this argument is not constant for the query.
            buffers[i] = context.toConstant(args[i]);
            if (buffers[i] == null) {
                final FieldArgument arg = context.createArgument(args[i]);
                buffers[i] = FieldBuffers.buffer(arg);
                fieldArgs[fieldArgCount] = arg;
                ++fieldArgCount;
            }
        }

        // Drops unused trailing slots, e.g. three arguments with one constant leave an array of
        // two; with no constants the original array is kept.
        fieldArgs =
            (fieldArgs.length != fieldArgCount) ? Arrays.copyOf(fieldArgs, fieldArgCount) : fieldArgs;

        final UserDefinedFieldEvaluator udf = init(context, udfType, input, args, buffers);

        return new UserDefinedArgument(udf, getOutput(udfType), buffers, fieldArgs);
    }

    /**
     * Scalar streaming form of a UDF call: children write into the input buffers, and flush
     * evaluates them, emits the result and clears the buffers for the next value.
     */
    private static class UserDefinedArgument extends FieldArgument implements Flushable {

        private final UserDefinedFieldEvaluator udf;
        /**
         * Shares its objects with buffers, so it never needs refreshing after values arrive.
         */
        private final InputValue[] input;
        private final FieldBuffer output;
        private final FieldBuffer[] buffers;
        /**
         * Holds only the non-constant children; constant entries in buffers have no counterpart
         * here.
         */
        private final FieldArgument[] args;

        public UserDefinedArgument(final UserDefinedFieldEvaluator udf,
            final FieldBuffer output,
            final FieldBuffer[] buffers,
            final FieldArgument[] args) {
            this.udf = udf;
            this.buffers = buffers;
            this.args = args;
            this.output = output;
            this.input = UserDefinedFieldResolver.getInput(buffers);
        }

        /**
         * Type, date resolution and scale all mirror the output buffer built from the UDF
         * definition.
         */
        @Override
        public FieldType getType() {
            return output.getType();
        }

        @Override
        public TimeResolution getDateResolution() {
            return output.getDateResolution();
        }

        @Override
        public int getScale() {
            return output.getScale();
        }

        @Override
        public final boolean isScalar() {
            return true;
        }

        /**
         * Combines the sinks of every non-constant child with this object through
         * Flushables.valueOf, passing this in the final call; with no children the chain starts
         * from null.
         */
        @Override
        public final Flushable scalarSink() {
            Flushable f = null;
            for (int i = 0; i < args.length; ++i) {
                f = Flushables.valueOf(f, args[i].getSink());
            }
            return Flushables.valueOf(f, this);
        }

        @Override
        public final Flushable aggregateSink() {
            return null;
        }

        @Override
        public void flush() throws IOException {
            // Evaluates from the current buffer contents, writes the result to the inherited sink
            // and sinkId, then resets the output and each input buffer so the next row starts
            // empty.
            udf.evaluate(output, input);
            output.flush(sink, sinkId);
            output.reset();
            for (final FieldBuffer buffer : buffers) {
                buffer.reset();
            }
        }

        /**
         * The parameter named output is the DataOutput and hides the output buffer field. Buffers
         * are written first and child states after; addState reads in the same order, so the two
         * methods' loops must stay aligned.
         */
        @Override
        public void saveState(final DataOutput output) throws IOException {
            for (final FieldBuffer buffer : buffers) {
                buffer.flush(output);
            }
            for (final FieldArgument arg : args) {
                arg.saveState(output);
            }
        }

        @Override
        public void addState(final DataInput input) throws IOException {
            for (final FieldBuffer buffer : buffers) {
                buffer.addState(input);
            }
            for (final FieldArgument arg : args) {
                arg.addState(input);
            }
        }

        /**
         * Leaves the output buffer alone, since flush already resets it after each emission.
         */
        @Override
        public void reset() {
            for (final FieldBuffer buffer : buffers) {
                buffer.reset();
            }
            for (final FieldArgument arg : args) {
                arg.reset();
            }
        }
    }

    /**
     * Describes one argument to the evaluator: the original expression plus a schema type derived
     * from its buffer's FieldType.
     */
    private static class Info implements ArgumentInfo {

        private final FieldExpression field;
        private final FieldType type;

        public Info(final FieldExpression field, final FieldType type) {
            this.field = field;
            this.type = type;
        }

        @Override
        public SchemaField.Type getType() {
            // Maps each listed FieldType to the SchemaField type of the same name; any other
            // FieldType is reported as STRING.
            switch (type) {
                case BOOLEAN:
                    return SchemaField.Type.BOOLEAN;
                case INTEGER:
                    return SchemaField.Type.INTEGER;
                case LONG:
                    return SchemaField.Type.LONG;
                case FLOAT:
                    return SchemaField.Type.FLOAT;
                case DOUBLE:
                    return SchemaField.Type.DOUBLE;
                case MONEY:
                    return SchemaField.Type.MONEY;
                case DECIMAL:
                    return SchemaField.Type.DECIMAL;
                case DATE:
                    return SchemaField.Type.DATE;
                case POINT:
                    return SchemaField.Type.POINT;
                case SHAPE:
                    return SchemaField.Type.SHAPE;
                default:
                    return SchemaField.Type.STRING;
            }
        }

        @Override
        public FieldExpression getField() {
            return field;
        }
    }

}
