package com.bradato.platform.trigger;

import com.bradato.lucene.document.highlight.Match;
import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.lucene.index.memory.MemoryIndexer;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.spans.OffsetCollector;
import com.bradato.lucene.search.trigger.LeafTrigger;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.trigger.TriggerDictionaryInfo;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.token.Position;
import com.bradato.sdk.token.PositionIterator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.util.FixedBitSet;

/**
 * The result of a dictionary compilation.
 */
public class TriggerDictionary implements MemoryIndexer.FieldAcceptor, Externalizable {
  private static final long serialVersionUID = 1466002191255L;

  protected static final LeafTrigger[] DEFAULT_INDEX = new LeafTrigger[0];
  protected static final TriggerRef[] DEFAULT_TRIGGERS = new TriggerRef[0];
  /**
   * Never null: the setters swap null for these shared empty arrays, so loops can run without
   * checks.
   */
  private LeafTrigger[] index = DEFAULT_INDEX;
  private TriggerRef[] triggers = DEFAULT_TRIGGERS;
  private Set<String> fieldNames = new HashSet<>();

  // copied from TriggerDictionaryInfo
  private String schemaName = "default";
  private boolean triggerNameScopes = true;
  private String triggerNameField = "trigger.names";
  private String triggerScoreField = "trigger.score";
  private boolean entityNameScopes = true;
  private String entityNameField = "trigger.entities";
  private String entityScoreField = "*_score";
  private String triggerVersionField = "trigger.version";
  private long version = 0;

  private static int FORMAT_VERSION = 0;

  /**
   * Returns the current version number (life cycle) of
   * the dictionary. Any dictionary change should change this
   * number (at a minimum).
   */
  public long getVersion() {
    return version;
  }

  /**
   * Sets the current version (life cycle of the dictionary). This
   * should be unique amongst all compiled versions of the dictionary.
   */
  public void setVersion(long value) {
    version = value;
  }

  /**
   * Returns the schema the trigger dictionary is associated with.
   */
  public String getSchemaName() {
    return schemaName;
  }

  /**
   * Sets the dictionary info. This would typically be based on the 
   * <code>TriggerDictionaryInfo</code> bean.
   *
   * @param info The dictionary info.
   * @see #setVersion(long)
   * @see com.bradato.sdk.client.trigger.TriggerDictionaryInfo
   */
  public void setDictionaryInfo(final TriggerDictionaryInfo info) {
    if(info != null) {
      schemaName = info.getSchemaName();
      triggerVersionField = info.getTriggerVersionField();
      triggerNameScopes = info.isTriggerNameScopes();
      triggerNameField = info.getTriggerNameField();
      triggerScoreField = info.getTriggerScoreField();
      entityNameScopes = info.isEntityNameScopes();
      entityNameField = info.getEntityNameField();
      entityScoreField = info.getEntityScoreField();
    }
  }

  /**
   * Set the triggers. This list should contain
   * the triggers for all <code>TriggerRef</code> instances in the dictionary.
   * A null value resets to an empty index.
   */
  public void setTriggerIndex(final LeafTrigger[] value) {
    index = value != null ? value : DEFAULT_INDEX;
  }

  /**
   * Set the trigger refs for the dictionary.
   * A null value resets to no triggers.
   */
  public void setTriggers(final TriggerRef[] value) {
    triggers = value != null ? value : DEFAULT_TRIGGERS;
  }

  /**
   * Sets the field names. This set contains the unique names
   * of all fields used by the triggers in this dictionary.
   */
  public void setFieldNames(final Set<String> value) {
    fieldNames = value != null ? new HashSet<>(value) : new HashSet<>();
  }

  /**
   * Returns true if the given field name should be indexed.
   *
   * @see com.bradato.lucene.index.memory.MemoryIndexer.FieldAcceptor
   */
  public boolean accept(final String fieldName) {
    return fieldNames.contains(fieldName);
  }

  /**
   * Bit i is set when index[i] matches, so a TriggerRef resolved against this index reads the same
   * bit numbers the builder handed out.
   */
  public FixedBitSet getBits(final MemoryIndexReader reader) throws IOException {
    // Sized to the index, e.g. 5 leaves give 5 bits; an empty index gives an empty set.
    FixedBitSet bits = new FixedBitSet(index.length);
    for(int i = 0; i < index.length; ++i)
      if(index[i].match(reader))
        bits.set(i);
    return bits;
  }

  /**
   * Returns true if the document matches at least one trigger.
   *
   * @param reader The document represented by a reader.
   * @return True if at least one trigger matches.
   */
  public boolean match(final MemoryIndexReader reader) throws IOException {
    // Each leaf is evaluated once here and shared by all triggers, so a leaf used by many triggers
    // costs one match.
    FixedBitSet bits = getBits(reader);
    // check each trigger
    for(final TriggerRef ref : triggers)
      if(ref.trigger.match(bits))
        return true;
    return false;
  }

  /**
   * Collects any value positions for the matched triggers.
   *
   * @param reader A reader for the document represented by a reader.
   * @param collector The collector to get positions.
   */
  public void collect(final MemoryIndexReader reader, final OffsetCollector collector) throws IOException {
    FixedBitSet bits = getBits(reader);
    // check each trigger
    for(final TriggerRef ref : triggers)
      if(ref.trigger.match(bits))
        ref.trigger.collect(reader, collector);
  }

  /*
   * Creates a field, or null if the name is empty.
   */
  private static IngestField createField(final String name) {
    return name.length() != 0 ? new IngestField(name) : null;
  }

  /**
   * Adds the trigger fields to the document by processing the given schema.
   * The schema object is passed in to ensure that the fields used at runtime
   * conform to the schema at runtime (and not just when the dictionary is compiled).
   * The following fields are added if appropriate:
   * <ul>
   *  <li><code>trigger.version:</code> The version of the dictionary, unless
   *      the version field is empty.</li>
   *  <li><code>trigger.names:</code> The names of each matching trigger. This
   *      field may have multiple values. No field is created if the trigger
   *      name field is empty.</li>
   *  <li><code>trigger.score:</code> The total score among all matching triggers.
   *      If the total score is zero then the field isn't set.</li>
   *  <li><code>trigger.entities:</code> The names of the matching entities.</li>
   *  <li><code>*_score:</code> The score for each entity. The name of this field is
   *      based on the value of the entity score field. For example <code>*_score</code>
   *      means that <code>entity1_score</code> is an example of this field when
   *      matching the <code>entity1</code> entity. If one entity matches two triggers
   *      then the scores for those triggers are added.</li>
   * </ul>
   * If scoping is enabled, scopes are also added through
   * {@link com.bradato.sdk.token.Position#startScope(String)}.
   *
   * @param schema The schema the document matches.
   * @param indexer The indexer to use.
   * @param doc The document.
   * @throws IOException On failure.
   *
   * @see com.bradato.sdk.token.Position#startScope(String)
   */
  public void process(final IndexSchema schema, final MemoryIndexer indexer, final IngestDocument doc) throws BradatoException, IOException {
    // The reader is opened before the try and closed in finally, so it is released even when a
    // field write fails.
    MemoryIndexReader reader = indexer.index(schema, doc, this);
    try {
      int totalScore = 0;
      // An empty version field name turns the version field off; a null name is tolerated here
      // too.
      if(triggerVersionField != null && triggerVersionField.length() != 0)
        doc.setField(triggerVersionField, version);
      IngestField triggerNames = createField(triggerNameField);
      LinkedHashMap<String,Score> entities = new LinkedHashMap<String,Score>();
      // A spare Score is offered to putIfAbsent; only when it is stored as new is it filled in and
      // replaced, so one map entry never shares its Score with another.
      Score nextEntity = new Score();

      FixedBitSet bits = getBits(reader);

      // no tagger if no scoping
      ScopeTagger tagger = (!entityNameScopes && !triggerNameScopes) ? null : new ScopeTagger();

      // determine which triggers matched        
      for(final TriggerRef ref : triggers) {
        if(ref.trigger.match(bits)) {
          totalScore += ref.score;
          if(triggerNames != null)
            triggerNames.addValue(ref.name);
          // update score per entity  
          if(ref.entity != null) {
            // putIfAbsent returns null for a first sighting, so a second trigger on the same
            // entity adds to the existing score, e.g. scores 2 and 3 give 5.
            Score entity = entities.putIfAbsent(ref.entity, nextEntity);
            if(entity != null) {
              entity.score += ref.score;
            }
            else {
              // This may be null when the entity score pattern does not start with '*'; the score
              // is still summed but no field is written.
              nextEntity.field = ref.getEntityScoreField(entityScoreField);
              nextEntity.score = ref.score;
              nextEntity = new Score();
            }
          }
          // tag as needed
          if(tagger != null) {
            String triggerScopeName = triggerNameScopes ? ref.name : null;
            String entityScopeName = entityNameScopes ? ref.entity : null;
            // Offsets are collected per trigger and flushed right away, so each trigger's scope
            // covers only its own spans.
            ref.trigger.collect(reader, tagger);
            tagger.flush(triggerScopeName, entityScopeName);
          }
        }   
      }
      
      // set trigger names
      if(triggerNames != null && triggerNames.size() != 0)
        doc.setField(triggerNames);
      // set trigger score
      if(triggerScoreField.length() != 0 && totalScore != 0)
        doc.setField(triggerScoreField, totalScore);
      // do entities
      if(entities.size() != 0) {
        // The entity names field is skipped when its name is empty, but entity score fields are
        // still written.
        IngestField entityNames = createField(entityNameField);
        if(entityNames != null)
          doc.setField(entityNames);
        // set entity scores
        for(final Map.Entry<String,Score> entity : entities.entrySet()) {
          if(entityNames != null)
            entityNames.addValue(entity.getKey());
          entity.getValue().addField(doc);
        }
      }
    }
    finally {
      // Always runs, including on an IOException from matching or collecting.
      reader.close();
    }
  }

  /*
   * Score information for a particular entity - this caches the 
   * computed field name.
   */
  private static final class Score {
    public String field = null;
    public int score = 0;

    public void addField(final IngestDocument doc) {
      if(field != null)
        doc.setField(field, score);
    }
  }

  /*
   * An optimized tagger that assumes the collector is called 
   * with positions in increasing order. When given a token that:
   *   -starts before the end of the last token
   * the spans are merged with the previous tag span.
   */
  private static final class ScopeTagger implements OffsetCollector {
    /**
     * Keyed by identity: two field values that compare equal stay separate, since scopes go onto
     * each one's own token list.
     */
    private final Map<IngestFieldValue,List<Match>> fields = new IdentityHashMap<>();
    private IngestFieldValue currentValue = null;
    private List<Match> currentMatches = null;
    private int lastStartOffset;
    private int lastEndOffset;
    private int lastStartPos;
    private int lastEndPos;

    /*
     * Writes the accumulate set of accepted spans as scopes, and flushes the current state.
     */
    public void flush(final String name, final String entity) {
      for(Map.Entry<IngestFieldValue,List<Match>> entry : fields.entrySet()) {
        PositionIterator iter = entry.getKey().getTokenList().positions();
        if(iter.hasNext()) {
          iter.next();
          // Every list stored in fields has at least one match, since collect adds one right after
          // creating it, so matches[0] is safe.
          Match[] matches = entry.getValue().toArray(Match.EMPTY_ARRAY);
          // sort by offset to merge
          Arrays.sort(matches);
          Match match = matches[0];
          int curStart = match.startOffset;
          int curEnd = match.endOffset;
          for(int i = 1; i < matches.length; ++i) {
            match = matches[i];
            // Spans that touch or overlap merge; only a gap, start beyond the current end, closes
            // a scope. E.g. [0,5] and [5,9] become [0,9].
            if(match.startOffset > curEnd) {
              addScope(iter, name, entity, curStart, curEnd);
              curStart = match.startOffset;
            }
            // The end only grows; a span nested inside the previous one keeps the current end.
            curEnd = Math.max(curEnd, match.endOffset);
          }
          addScope(iter, name, entity, curStart, curEnd);
        }
      }
      // flush
      currentMatches = null;
      currentValue = null;
      // Resets overlap tracking so the next trigger starts without a previous span.
      lastEndPos = -1;
      fields.clear();
    }

    // advances to the starting token, writes as many scopes as needed, then skips to the ending token
    //   name/entity may be null
    //   offsets must be valid
    private void addScope(final PositionIterator iter, final String name, final String entity, final int startOffset, final int endOffset) {
      // position at the start token
      Position pos = iter.get();
      // Skips tokens that end at or before the start offset, landing on the first token that
      // reaches into the span.
      while(iter.hasNext() && pos.getEndOffset() <= startOffset)
        pos = iter.next();

      if(name != null)
        pos.startScope(name);
      if(entity != null)
        pos.startScope(entity);

      // now that we have the start token, skip to the end
      while(iter.hasNext() && pos.getEndOffset() < endOffset)
        pos = iter.next();

      if(name != null)
        pos.endScope(name);
      if(entity != null)
        pos.endScope(entity);
    }

    /*
     * Resets the overlap tracking.
     * @see com.bradato.lucene.search.spans.OffsetCollector#flush()
     */
    public void flush() {
      lastEndPos = -1;
    }

    /*
     * Checks for overlaps with tags at same level in same field.
     * @see com.bradato.lucene.search.spans.OffsetCollector#collect(com.bradato.sdk.ingest.IngestFieldValue, com.bradato.lucene.document.highlight.Match)
     */
    public void collect(final IngestFieldValue value, final Match match) {
      // bail if null or empty
      if(value == null || match.startOffset >= match.endOffset)
        return;
      // if this is a new field start a fresh set of matches for it
      if(currentValue != value) {
        currentValue = value;
        currentMatches = fields.get(value);
        if(currentMatches == null) {
          currentMatches = new ArrayList<>();
          fields.put(value, currentMatches);
        }
        // start fresh, this new value may have offsets that
        // start before the end of the last token (from the 
        // previous value).
        lastEndPos = -1;
      }
      // accept token
      currentMatches.add(match);
      // handle overlap
      if(match.startPos <= lastEndPos) {
        // add replacement match for just this span
        currentMatches.add(new Match(lastStartPos, Math.max(match.endPos, lastEndPos), 
                                     lastStartOffset, Math.max(match.endOffset, lastEndOffset)));
      }
      // store range
      lastStartPos = match.startPos;
      lastEndPos = match.endPos;
      lastStartOffset = match.startOffset;
      lastEndOffset = match.endOffset;
    }
  }

  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    // format version
    in.readInt();
    version = in.readLong();
    schemaName = in.readUTF();
    triggerVersionField = in.readUTF();
    triggerNameScopes = in.readBoolean();
    triggerNameField = in.readUTF();
    triggerScoreField = in.readUTF();
    entityNameScopes = in.readBoolean();
    entityNameField = in.readUTF();
    entityScoreField = in.readUTF();

    int fieldNameCount = in.readInt();
    for(int i = 0; i < fieldNameCount; ++i)
      fieldNames.add(in.readUTF());

    // Leaves must be read before triggers, since each trigger resolves its leaf references against
    // this array.
    index = new LeafTrigger[in.readInt()];
    for(int i = 0; i < index.length; ++i)
      index[i] = (LeafTrigger)in.readObject();
    triggers = new TriggerRef[in.readInt()];
    for(int i = 0; i < triggers.length; ++i) {
      triggers[i] = (TriggerRef)in.readObject();
      // Links the deserialized trigger to the leaves just read, by the same index numbers used in
      // getBits.
      triggers[i].trigger.resolve(index);
    }
  }

  public void writeExternal(final ObjectOutput out) throws IOException {
    // writeUTF throws on null, so every string field here must be non-null, including those copied
    // by setDictionaryInfo.
    out.writeInt(FORMAT_VERSION);
    out.writeLong(version);
    out.writeUTF(schemaName);
    out.writeUTF(triggerVersionField);
    out.writeBoolean(triggerNameScopes);
    out.writeUTF(triggerNameField);
    out.writeUTF(triggerScoreField);
    out.writeBoolean(entityNameScopes);
    out.writeUTF(entityNameField);
    out.writeUTF(entityScoreField);

    out.writeInt(fieldNames.size());
    for(final String fieldName : fieldNames)
      out.writeUTF(fieldName);

    out.writeInt(index.length);
    for(int i = 0; i < index.length; ++i)
      out.writeObject(index[i]);
    out.writeInt(triggers.length);
    for(int i = 0; i < triggers.length; ++i)
      out.writeObject(triggers[i]);
  }
}
