package com.bradato.lucene.document;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchField;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * Builds a document field from the values of a field argument
 */
public class FieldBuilder {
    /**
     * The alias of this field in the output schema
     */
    protected final String alias;
    /**
     * The argument forwards into buffer at column 0, wired in the constructor.
     */
    protected final FieldArgument argument;
    protected final FieldBuffer buffer;

    FieldBuilder nextField = null;


    public FieldBuilder(FieldArgument argument, String alias) {
        this.alias = alias;
        this.argument = argument;
        this.buffer = FieldBuffers.getBuffer(argument);
        // Must follow buffer creation; this is the link by which argument values reach this
        // builder.
        argument.setParent(buffer, 0);
    }


    public void saveResult(DataOutput result) throws IOException {
        // Writes only the buffered values, not the argument state.
        this.buffer.flush(result);
    }


    public void loadResult(DataInput input) throws IOException {
        this.buffer.addState(input, this.buffer, 0);

    }

    /**
     * Buffer state is written before argument state; addState must read them in the same order.
     */
    public void saveState(DataOutput output) throws IOException {
        this.buffer.flush(output);
        this.argument.saveState(output);
    }

    public void addState(DataInput input) throws IOException {
        this.buffer.addState(input, this.buffer, 0);
        this.argument.addState(input);
    }


    /**
     * Dump the contents of this field buffer into the document
     *
     * @param document The document to add the field to
     */
    public final void addField(SearchDocument document) throws IOException {
        // An empty buffer adds no field to the document, but the argument is still reset.
        int size = this.buffer.size();
        if(size != 0) {
            this.addValue(document, this.buffer, size);
        }
        this.argument.reset();
    }

    /**
     * Generate the document field from the contents of the buffer
     *
     * @param document The document to add field to
     * @param buffer The value buffer
     * @param size The buffer size
     */
    public void addValue(SearchDocument document, FieldBuffer buffer, int size) {
        SearchField field = new SearchField(this.alias);
        // Flushing moves the buffered values into the field.
        buffer.flush(field);
        document.setField(field);
    }

    /**
     * Reset this set of fields to prepare for building the next group
     */
    public void clear() {
        this.buffer.reset();
    }

    /**
     * Close this lucene fieldbuilder, this may nullify internal fields
     */
    public void close() {
        // Closes the argument, which drops its sink.
        this.argument.close();
    }
}
