/*
 * Collects values for one composite schema field during a document update and turns them into
 * stored and indexed Lucene fields. include sorts component values by update mode into three
 * linked lists kept ordered by include slot and then field: replace values (those to keep), append
 * values and remove values. addStoreField and addIndexField rebuild replace entries from existing
 * field data, marking any that equal a remove value as not accepted, so removes must be registered
 * first and stored entries must exist before their terms arrive. applyAppendValues then merges
 * appends not already present, and add emits the accepted values with their index fields.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.LuceneFields;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Terms;

final class CompositeBuilder {

  private static final BradatoLogger log = BradatoLogger.getLogger(CompositeBuilder.class);

  private static final Set<String> EMPTY_SET = Collections.emptySet();

  private final FieldDef field;
  private final SchemaField[] includes;
  private final boolean indexed;

  /**
   * Names of the stored and indexed component fields touched by replace values, read back through
   * collectFieldNames.
   */
  private Set<String> fieldNameSet = new HashSet<>();
  private CompositeValue replaceValues = null;
  private CompositeValue removeValues = null;
  private CompositeValue appendValues = null;

  public CompositeBuilder(FieldDef field) {
    this.field = field;
    this.includes = field.getIncludeFields();
    this.indexed = field.isSearchEnabled();
  }

  /**
   * The copy shares the append and remove lists of the source; its replace list and name set start
   * empty.
   */
  public CompositeBuilder(CompositeBuilder source) {
    this(source.field);
    this.appendValues = source.appendValues;
    this.removeValues = source.removeValues;
  }

  public boolean containsAppends() {
    return this.appendValues != null;
  }

  public FieldDef field() {
    return this.field;
  }
  
  public String getName() {
    return this.field.getName();
  }

  public int size() {
    return this.includes.length;
  }

  public SchemaField getSchemaField(int slot) {
    return this.includes[slot];
  }

  public void collectFieldNames(Set<String> fieldNames) {
    fieldNames.addAll(this.fieldNameSet);
  }

  public void addAll(CompositeBuilder other) {
    for (CompositeValue value = other.replaceValues; value != null; value = value.next) {
      // Each value is copied before insert because insert rewrites next, which would otherwise
      // derail the walk over the other builder's list.
      this.replaceValues = value.copyOf().insert(this.replaceValues);
    }
  }

  private int getSlot(String name) {
    // Matches the component part of the name against the include fields; -1 means the name is not
    // part of this composite.
    String component = LuceneFields.getComponentName(name);
    for (int i = 0; i < this.includes.length; i++) {
      if (this.includes[i].isSameField(component)) {
        return i;
      }
    }
    return -1;
  }

  public void addIndexField(FieldDef field, String fieldName, Terms terms, float norm) throws IOException {
    // Because the list is sorted by slot and then field, entries for one field form a single run;
    // the first match starts it and the run ends at the first different field.
    int slot = getSlot(fieldName);
    if (this.indexed && slot > -1) {
      CompositeValue head;
      for (head = this.replaceValues; head != null; head = head.next) {
        if (head.field == field) {
          break;
        }
      }
      boolean hasDeletes = false;
      int count = 0;
      for (CompositeValue cursor = head; (cursor != null) && (cursor.field == field); cursor = cursor.next) {
        // hasDeletes becomes true when any entry in the run was matched by a remove value.
        hasDeletes = hasDeletes || !cursor.accept;
        count += 1;
      }
      if (hasDeletes) {
        // Split the terms per value so removed values can be dropped
        boolean[] filter = new boolean[count];
        CompositeValue cursor = head;
        for (int i = 0; i < filter.length; i++) {
          filter[i] = cursor.accept;
          cursor = cursor.next;
        }
        // filter marks per value whether it is kept, e.g. three values where the second was
        // removed give {true, false, true}; splitter results are assigned to the run's entries in
        // the same order.
        FieldValueSplitter splitter = new FieldValueSplitter(filter);
        if (splitter.addTerms(fieldName, terms)) {
          cursor = head;
          for (int i = 0; i < filter.length; i++) {
            cursor.indexField = splitter.get(i);
            cursor = cursor.next;
          }
        } else {
          // When splitting fails, the whole term set goes onto the first entry of the run.
          head.indexField = new TermVectorField(fieldName, terms, norm);
        }
      } else if (head != null) {
        // Without removals all terms go onto the first entry of the run, so entries built by
        // addStoreField after it keep a null indexField and add writes the index field once.
        head.indexField = new TermVectorField(fieldName, terms, norm);
      }
    }
  }

  public void addStoreField(FieldDef field, String fieldName, IndexableField value) { 
    int slot = getSlot(fieldName);
    if ((value != null) && (slot > -1)) {
      // Created with no index field; addIndexField attaches the terms later.
      CompositeValue s = new CompositeValue(slot, field, value, null);
      for (CompositeValue remove = this.removeValues; remove != null; remove = remove.next) {
        // A stored value equal to a pending remove value for the same field stays in the list but
        // is marked not accepted, so add skips it and addIndexField splits its terms out.
        if ((field == remove.field) && TemplateDocument.valueEquals(remove.storedField, value)) {
          s.accept = false;
          break;
        }
      }
      this.replaceValues = s.insert(this.replaceValues);
    }
  }

  public void include(IndexDocument doc, DocumentMode mode, int slot, FieldDef field, IngestFieldValue value, Locale fieldLocale) throws BradatoIOException {
    if (value != null) {
      try {
        // A value's own locale wins over the field locale.
        Locale locale = (value.getLocale() != null ? value.getLocale() : fieldLocale);
        switch (mode) {
          case PARTIAL_APPEND_VALUES:
            appendValues(doc, slot, field, value, locale);
            break;
          case PARTIAL_REMOVE_VALUES:
            removeValues(doc, slot, field, value, locale);
            break;
          // Any mode other than the two partial ones replaces values.
          default:
            replaceValues(doc, slot, field, value, locale);
            break;
        }
      } catch (RuntimeException e) {
        // A failing value is reported against its field name and dropped; the lists are untouched
        // because insertion happens only after the value is built.
        doc.illegalFieldValue(field.getName(), e);
      }
    }
  }

  private CompositeValue createValue(IndexDocument doc, int slot, FieldDef field, IngestFieldValue value, Locale locale) throws BradatoIOException {
    String storedName = getStoredComponentName(field);
    // A null stored field drops the value entirely, including its index field.
    IndexableField storedField = this.field.getStoredField(storedName, locale, value.getValue());
    if (storedField != null) {
      String indexName = getIndexedComponentName(field);
      // An index field is built only when the composite is search enabled.
      IndexableField indexField = (this.indexed ? new ComponentField(doc.getProcessingResult(), indexName, this.field, field, locale, value) : null);
      return new CompositeValue(slot, field, storedField, indexField);
    }
    return null;
  }

  private void replaceValues(IndexDocument doc, int slot, FieldDef field, IngestFieldValue value, Locale locale) throws BradatoIOException {
    CompositeValue v = createValue(doc, slot, field, value, locale);
    if (v != null) {
      this.replaceValues = v.insert(this.replaceValues);
    }
    // Both names are recorded even when createValue returned null.
    this.fieldNameSet.add(getStoredComponentName(field));
    this.fieldNameSet.add(getIndexedComponentName(field));
  }

  private void appendValues(IndexDocument doc, int slot, FieldDef field, IngestFieldValue value, Locale locale)
      throws BradatoIOException {
    // Appends apply only to multi-valued fields; single-valued ones are logged and ignored.
    if (field.getProperties().indexMultiValue()) {
      CompositeValue v = createValue(doc, slot, field, value, locale);
      this.appendValues = (v != null) ? v.insert(this.appendValues) : this.appendValues;
    } else {
      log.trace("Dropping single value field from PARTIAL_APPEND_VALUES update: %s", value);
    }
  }

  private void removeValues(IndexDocument doc, int slot, FieldDef field, IngestFieldValue value, Locale locale)
      throws BradatoIOException {
    // Removes follow the same multi-value rule as appends.
    if (field.getProperties().indexMultiValue()) {
      CompositeValue v = createValue(doc, slot, field, value, locale);
      this.removeValues = (v != null) ? v.insert(this.removeValues) : this.removeValues;
    } else {
      log.trace("Dropping single value field from PARTIAL_REMOVE_VALUES update: %s", value);
    }
  }

  public void applyAppendValues() {
    for (CompositeValue append = this.appendValues; append != null; append = append.next) {
      boolean accept = true;
      for (CompositeValue value = this.replaceValues; value != null; value = value.next) {
        // An append already present among the replace values for the same field is skipped, so
        // appending does not duplicate a value.
        if ((value.field == append.field) && TemplateDocument.valueEquals(append.storedField, value.storedField)) {
          accept = false;
          break;
        }
      }
      if (accept) {
        // A copy is inserted so the append list keeps its own links.
        this.replaceValues = append.copyOf().insert(this.replaceValues);
      }
    }
  }

  public void add(List<String> fieldNames, List<IndexableField> output) {
    for (CompositeValue value = this.replaceValues; value != null; value = value.next) {
      if (value.accept) {
        output.add(value.storedField);
        // The composite's own name is recorded once per accepted value.
        fieldNames.add(this.field.getName());
        if (value.indexField != null) {
          output.add(value.indexField);
          // Each indexed value yields two fields: the component field itself and a
          // CompositeIndexField wrapping it.
          output.add(new CompositeIndexField(this.field, value.indexField));
        }
      }
    }
  }

  private String getStoredComponentName(FieldDef include) {
    StringBuilder buffer = new StringBuilder();
    // Names take the form !stored!component, e.g. stored field body and component title give
    // "!body!title".
    buffer.append('!');
    buffer.append(this.field.getStoredField());
    buffer.append('!');
    buffer.append(include.getName());
    return buffer.toString();
  }

  private String getIndexedComponentName(FieldDef include) {
    StringBuilder buffer = new StringBuilder();
    buffer.append('!');
    // Same form as the stored name, built from the search field name.
    buffer.append(this.field.getSearchField());
    buffer.append('!');
    buffer.append(include.getName());
    return buffer.toString();
  }

  /**
   * Node of a singly linked list kept sorted by slot and then field; accept set to false marks a
   * removed value, and indexField may be set after construction.
   */
  private static class CompositeValue implements Comparable<CompositeValue> {
    private final int slot;
    private final FieldDef field;
    private final IndexableField storedField;
    private IndexableField indexField;
    private CompositeValue next;
    private boolean accept = true;
    public CompositeValue(int slot, FieldDef field, IndexableField storedField, IndexableField indexField) {
      this.slot = slot;
      this.field = field;
      this.storedField = storedField;
      this.indexField = indexField;
    }
    public CompositeValue copyOf() {
      // The copy shares the stored and index fields but gets a null next and accept reset to true.
      return new CompositeValue(this.slot, this.field, this.storedField, this.indexField);
    }
    @Override
    public int compareTo(CompositeValue o) {
      if (this.slot != o.slot) {
        return Integer.compare(this.slot, o.slot);
      } else {
        return this.field.compareTo(o.field);
      }
    }
    /**
     * Sorted insert that returns the new head; a node equal to existing ones goes after them, so
     * one field's values keep arrival order. E.g. inserting slot 1 into 0→2 gives 0→1→2.
     */
    public CompositeValue insert(CompositeValue head) {
      if (head != null) {
        if (this.compareTo(head) < 0) {
          // Insert at front of list
          this.next = head;
          return this;
        }
        CompositeValue cursor = head;
        while ((cursor.next != null) && (this.compareTo(cursor.next) >= 0)) {
          cursor = cursor.next;
        }
        this.next = cursor.next;
        cursor.next = this;
        return head;
      }
      return this;
    }
  }

}
