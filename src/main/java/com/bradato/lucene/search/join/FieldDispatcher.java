/*
 * Turns each document's join-field value into join terms and passes them to the clause's
 * TermConsumer. The constructor attaches ValueCollector as the parent of the field expression, so
 * evaluated values come back as typed callbacks. setSegment must run first for each segment, to
 * bind the field producer and the term consumer. dispatch then records the current doc and score,
 * pushes the doc through the producer and flushes the sink. That flush makes ValueCollector
 * convert each value to bytes or an int or long term, tagged with that doc and score.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.util.DecimalRegister;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.lucene.util.NullDocConsumer;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * A FieldDispatcher fetches data from the join field, converts it to a BytesRef, and sends it to a TermConsumer.
 */
class FieldDispatcher extends TermDispatcher {
  
   private final Clause clause;
   private final boolean parent;

   private float currentScore = 0f;
   private int currentDoc = -1;
   
   // Nexus spec
   private final DocumentBuilder builder;
   private final FieldArgument expr;
   private final FieldReceiver dest;
   private final FieldProducer src;
   private final Flushable sink;
   
   // Nexus runtime
   private DocConsumer consumer;
   private TermConsumer termConsumer;
  
  public FieldDispatcher(BradatoSearcher searcher, Clause clause, boolean parent, JoinTermsField key) {
    this.clause = clause;
    this.parent = parent;
    this.builder = key.builder;
    this.expr = key.expr;
    // Sending output to ValueCollector at index 0 is what links evaluated values to termConsumer.
    this.expr.setParent(new ValueCollector(), 0);
    this.sink = Flushables.resolve(expr.getSink());
    this.src = builder.getFieldProducer(0);
    this.dest = builder.getFieldReceiver(0);
    // The join still runs; the searcher only gets a warning, because stored-field access makes
    // per-document reads costly.
    if(builder.requiresStoredFields()) {
      searcher.warn("Slow Join: Join Field '%s' references stored fields", key.field);
    }
  }

  @Override
  public final void setSegment(LeafReaderContext segment) throws IOException {
    this.consumer = NullDocConsumer.resolve(src.resolve(segment, dest, 0));
    // The parent flag picks which side of the join the clause supplies a term consumer for in this
    // segment.
    this.termConsumer = clause.getTermConsumer(segment, parent);
  }

  @Override
  public final void dispatch(int docId, float score) throws IOException {
    // These are stored before the doc is pushed, because ValueCollector reads them during the
    // flush below.
    currentScore = score;
    currentDoc = docId;
    builder.addScore(score);
    consumer.addDoc(docId);
    // Flushing after each doc delivers its values before the next doc overwrites currentDoc and
    // currentScore.
    sink.flush();
  }
  
  private class ValueCollector extends FieldCollector {
    private final DecimalRegister decimal = new DecimalRegister();
    /**
     * A single buffer, pre-grown to 256 bytes, is reused for char, boolean and decimal values, so
     * its contents change on every such call.
     */
    private final BytesRefBuilder buffer = new BytesRefBuilder();
    public ValueCollector() {
      buffer.grow(256);
    }
    
    @Override
    public void addBinary(int field, BytesRef value) throws IOException {
      termConsumer.addTerm(value, currentDoc, currentScore);
    }
    
    @Override
    public void addString(int field, BytesRef value) throws IOException {
      termConsumer.addTerm(value, currentDoc, currentScore);
    }
    
    @Override
    public void addString(int field, CharSequence value) throws IOException {
      buffer.copyChars(value);
      termConsumer.addTerm(buffer.get(), currentDoc, currentScore);
    }
    
    @Override
    public void addBoolean(int field, boolean value) throws IOException {
      NumberUtils.encodeBoolean(buffer.get(), value);
      termConsumer.addTerm(buffer.get(), currentDoc, currentScore);
    }
    
    @Override
    public void addInteger(int field, int value) throws IOException {
      termConsumer.addIntTerm(value, currentDoc, currentScore);
    }
    
    @Override
    public void addLong(int field, long value) throws IOException {
      termConsumer.addLongTerm(value, currentDoc, currentScore);
    } 
    
    @Override
    public void addDate(int field, long value) throws IOException {
      // Dates and money travel the long-term path, so they join only with values that also arrive
      // as longs.
      addLong(field, value);
    }
    
    @Override
    public void addMoney(int field, long value) throws IOException {
      addLong(field, value);
    }
    
    @Override
    public void addDecimal(int field, BigDecimal value) throws IOException {
      decimal.setValue(value);
      // DecimalRegister writes the value into the shared buffer, and that byte form is used as the
      // term.
      termConsumer.addTerm(decimal.toBytesRef(buffer.get()), currentDoc, currentScore);
    }
    
    @Override
    public void addFloat(int field, float value) throws IOException {
      // Floats join by their bit pattern through the int path, and doubles below do the same
      // through the long path.
      addInteger(field, NumberUtils.floatToBits(value));
    }
    
    @Override
    public void addDouble(int field, double value) throws IOException {
      addLong(field, NumberUtils.doubleToBits(value));
    }
  }
}
