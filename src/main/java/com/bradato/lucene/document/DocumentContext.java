/*
 * Abstract base for contexts that evaluate field expressions and turn them into queries against
 * one index. Subclasses must supply the index schema and the document count. The other hooks have
 * defaults that subclasses may override: no temp directory, dummy resources, unknown term
 * frequencies and a NullValue for every field. The two toConstant methods fold literals and Cast
 * wrappers into ConstantValue objects: the first unwraps casts recursively and the second maps
 * plain Java objects. toQuery passes an expression through the shared ConstantRewrite before
 * handing it to the factory chosen for that expression, while eval uses the expression as given.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.ConstantBoolean;
import com.bradato.lucene.document.constant.ConstantBytes;
import com.bradato.lucene.document.constant.ConstantDate;
import com.bradato.lucene.document.constant.ConstantDecimal;
import com.bradato.lucene.document.constant.ConstantDouble;
import com.bradato.lucene.document.constant.ConstantFloat;
import com.bradato.lucene.document.constant.ConstantInteger;
import com.bradato.lucene.document.constant.ConstantLong;
import com.bradato.lucene.document.constant.ConstantPoint;
import com.bradato.lucene.document.constant.ConstantString;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.server.udf.UserDefinedFieldContext;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.apache.lucene.util.BytesRef;

/**
 * Base context for evaluating field expressions against documents
 */
public abstract class DocumentContext implements UserDefinedFieldContext {
    /**
     * Built while the base part of the object is being initialised, so the rewrite receives this
     * context before any subclass constructor has run.
     */
    protected final ConstantRewrite constantRewrite = new ConstantRewrite(this);

    @Override
    public Calendar getCalendar() {
        // A new Calendar is created on every call, set to the time zone the context reports, so
        // callers can adjust it without affecting each other.
        return Calendar.getInstance(this.getTimeZone());
    }

    @Override
    public long getDistinctBufferSize() {
        // Fixed at 65536 entries (1 << 16) unless a subclass overrides it.
        return 1 << 16;
    }

    public TempDirectory getTempDirectory() {
        // Callers receive null here unless a subclass provides a directory.
        return null;
    }

    @Override
    public abstract long numDocs();

    @Override
    public long totalTermFreq(String string) throws IOException {
        // -1 is returned for every field because this base class has no term statistics.
        return -1;
    }

    @Override
    public long totalTermFreq(String string, BytesRef br) throws IOException {
        return -1;
    }

    public Resources getResources() {
        return DummyResources.get();
    }

    /**
     * Without an override every alias resolves to a NullValue buffer, whatever the schema holds.
     */
    public FieldBuffer getField(String alias) throws IOException {
        return new NullValue();
    }

    @Override
    public final Schema getSchema() {
        return this.getIndexSchema().getSchema();
    }

    /**
     * Get the main lucene schema object
     *
     * @return The schema for the current index
     */
    public abstract IndexSchema getIndexSchema();


    /**
     * Delegates to the schema's getField, which can throw BradatoIOException; getFieldInfoOrNull
     * below goes through getFieldOrNull instead.
     */
    public final FieldDef getFieldInfo(String alias) throws BradatoIOException {
        return this.getIndexSchema().getField(alias);
    }

    public final FieldDef getFieldInfoOrNull(String alias) {
        return this.getIndexSchema().getFieldOrNull(alias);
    }

    /**
     * Folds an expression only if it is a Constant, a null expression, or a chain of Casts ending
     * in one of these; any other expression yields null, and that null propagates out through
     * every enclosing Cast. For example, Cast(DOUBLE, Constant(3)) first becomes
     * ConstantInteger(3), which is then cast using the Cast's type, date resolution and scale.
     */
    public ConstantValue toConstant(FieldExpression fex) {
        if (fex instanceof Cast) {
            Cast cast = (Cast) fex;
            ConstantValue cv = this.toConstant(cast.getExpression());

            if (cv != null) {
                FieldType type = FieldType.valueOf(cast.getType());
                int scale = cast.getScale();
                TimeResolution dateResolution = cast.getDateResolution();
                return cv.cast(type, dateResolution, scale);
            } else {
                return null;
            }
        } else if (fex instanceof Constant) {
            Object value = ((Constant) fex).getValue();
            return this.toConstant(value);
        } else if (fex == null) {
            // A missing expression is treated as an INTEGER-typed null, the same as
            // toConstant(null) below.
            return new NullValue(FieldType.INTEGER);
        } else {
            return null;
        }
    }
    /**
     * Maps a Java literal to its ConstantValue by runtime class, testing in the order shown; an
     * unrecognised class such as Short or Character returns null rather than throwing.
     */
    public ConstantValue toConstant(Object obj) {
        if (obj == null) {
            return new NullValue(FieldType.INTEGER);
        } else if (obj instanceof String) {
            return new ConstantString((String) obj);
        } else if (obj instanceof Point) {
            return new ConstantPoint((Point) obj);
        } else if (obj instanceof Integer) {
            return new ConstantInteger((Integer) obj);
        } else if (obj instanceof Long) {
            return new ConstantLong((Long) obj);
        } else if (obj instanceof Float) {
            return new ConstantFloat((Float) obj);
        } else if (obj instanceof Double) {
            return new ConstantDouble((Double) obj);
        } else if (obj instanceof Date) {
            // Dates are reduced to epoch milliseconds, which is why the resolution is
            // MILLISECONDS.
            long value = ((Date) obj).getTime();
            return new ConstantDate(value, TimeResolution.MILLISECONDS);
        } else if (obj instanceof BigDecimal) {
            BigDecimal big = (BigDecimal) obj;
            // The decimal keeps its own scale, so 12.50 produces scale 2.
            return new ConstantDecimal(big, big.scale());
        } else if (obj instanceof Boolean) {
            return new ConstantBoolean((Boolean) obj);
        } else if (obj instanceof byte[]) {
            return new ConstantBytes((byte[]) obj);
        } else {
            return null;
        }
    }

    public BradatoQuery toQuery(FieldExpression fex) throws IOException {
        if (fex != null) {
            // Only queries go through the constant rewrite; the factory is chosen from the
            // original expression but receives the rewritten one.
            return FieldExpressions.getFactory(fex).toQuery(this, constantRewrite.handleFieldExpression(fex));
        } else {
            return null;
        }
    }

    public FieldBuffer eval(FieldExpression fex) throws IOException {
        if (fex != null) {
            return FieldExpressions.getFactory(fex).eval(this, fex);
        } else {
            // A null expression evaluates to an empty NullValue rather than null, so this case
            // still returns a buffer.
            return new NullValue();
        }
    }

}
