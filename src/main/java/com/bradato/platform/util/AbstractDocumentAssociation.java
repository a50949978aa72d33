package com.bradato.platform.util;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.search.query.PhraseQuery;

import java.util.ArrayList;

/**
 * Provided as a base class, the implementation provider needs to define the field names that are
 * used to drive the associations between documents.
 * <p/>
 * Sometimes an ingest process will create multiple documents from a source document. For example,
 * an .msg document may contain multiple source files, such as associated attachment files, URL
 * references. The ingestion process typically creates a single document for the .msg file itself,
 * plus one sub-document for each of the attached files. These sub-documents are called children of
 * the MSG document, which is called the "parent" document. The top-most parent of a chain of
 * documents is called the progenitor document.
 * 
 */
public abstract class AbstractDocumentAssociation {

  /**
   * List of document ids that are at the parent of this document. Will be null or empty except in
   * special cases such as an email attachment.
   */
  private final String ancestorIdsField;
  /**
   * Number of child documents created from this progenitor document.
   */
  private final String childCountField;
  /**
   * A child document is one that was created in response to processing a parent document. The child
   * document represents an item that has a parent-child relationship with a real-world artifact,
   * such as an email containing an attachment. The child index is the order the child document was
   * ingested, relative to other children.
   */
  private final String childIndexField;
  /**
   * Document id of the parent. Can only be set on a child document it points up to the parent.
   */
  private final String parentIdField;
  /**
   * Document id of the top-most parent of a progenitor. A progenitor document represents a parent
   * document, one which corresponds to a representational document in the real-world. All ancestors
   * of a progenitor will use this ID as their direct/indirect progenitor.
   */
  private final String progenatorIdField;

  /**
   * Constructor. Populates the instance variables with the implementation provider field values.
   */
  public AbstractDocumentAssociation() {
    // The constructor calls the abstract getters, so subclass overrides run before the subclass's
    // own fields are initialised; they must return constants and not depend on subclass state.
    ancestorIdsField = getAncestorIdField();
    childCountField = getChildCountField();
    childIndexField = getChildIndexField();
    parentIdField = getParentIdField();
    progenatorIdField = getProgenatorIdField();
  }

  /**
   * The implementation provider must define the field name for ancestor IDs. The annotation must
   * have the following attributes defined:
   * <p/>
   * {@code multiValued="true" analyzer="standard_wstok_nolc" index="true" searchResult="false" stored="true" copyField="false"}
   *
   * @return ancestor ID field name
   */
  protected abstract String getAncestorIdField();

  /**
   * The implementation provider must define the field name for number of children. The annotation
   * must have the following attributes defined:
   * <p/>
   * {@code multiValued="false" analyzer="" index="false" searchResult="false" stored="false" copyField="false"}
   *
   * @return number of children field name
   */
  protected abstract String getChildCountField();

  /**
   * The implementation provider must define the field name for the child index. The annotation must
   * have the following attributes defined:
   * <p/>
   * {@code multiValued="false" analyzer="" index="true" searchResult="true" stored="true" copyField="false"}
   *
   * @return child index field name
   */
  protected abstract String getChildIndexField();

  /**
   * The implementation provider must define the field name for the parent ID. The annotation must
   * have the following attributes defined:
   * <p/>
   * {@code multiValued="false" analyzer="bradato_string_subzero" index="true" searchResult="false" stored="true" copyField="false"}
   *
   * @return parent ID field name
   */
  protected abstract String getParentIdField();

  /**
   * The implementation provider must define the field name for the progenitor ID. The annotation
   * must have the following attributes defined:
   * <p/>
   * {@code multiValued="false" analyzer="bradato_string_subzero" index="true" searchResult="false" stored="true" copyField="false"}
   *
   * @return progenitor ID field name
   */
  protected abstract String getProgenatorIdField();

  /**
   * Accepts a child document and prepares it for being marked as a sub-document, then marks the
   * parent and child with all of the appropriate ancestor tagging fields.
   * 
   * @param parent
   *          A document, typically supporting some kind of containment file model, such as an
   *          ".msg", or ".zip" file.
   * @param child
   *          the document to be tagged as a child of the provided parent document, may be null.
   */
  public void noteChild(IngestDocument parent, IngestDocument child) {
    if (child == null) {
      // cover over a NPE
      return;
    }
    // The progenitor ID is inherited from the parent when present, so every descendant in a chain
    // carries the same top-most ID; a parent without one is itself the progenitor.
    IngestField progenitorId = parent.getField(progenatorIdField);
    if (progenitorId != null) {
      // Acquire the ID of the progenitor, which doesn't change as new children are found
      child.setField(progenatorIdField, new String[] { progenitorId.getFirstValue().stringValue() });
    } else {
      child.setField(progenatorIdField, new String[] { parent.getId() });
    }

    // Noting the new child means we set the immediate parent, and add all ancestors.
    IngestField ancestors = parent.getField(ancestorIdsField);
    // Ancestors are copied from the parent first and the parent ID appended last, keeping the
    // order top-most first and immediate parent last, as getAncestry promises.
    if (ancestors != null) {
      for (IngestFieldValue afv : ancestors) {
        // Each value is cloned so parent and child never share a mutable field value.
        child.addValue(ancestorIdsField, afv.clone());
      }
    }

    // immediate parent
    child.addValue(ancestorIdsField, parent.getId());

    // bump the parent's child counter and assign the current value as the child's index.
    IngestFieldValue newparts = parent.getFirstValue(childCountField);
    // The first child creates the counter at 1; later calls increment it, so children are numbered
    // 1, 2, 3 in the order noteChild is called, and calling twice for one child counts it twice.
    if (newparts == null) {
      newparts = new IngestFieldValue((Object) 1);
      parent.addValue(childCountField, newparts);
    } else {
      // let the bean management handle the parsing of the ints.
      newparts.setValue(newparts.intValue() + 1);
    }
    // The index is read after the increment, so it equals the parent's child count at the moment
    // this child was noted.
    child.setField(childIndexField, new Number[] { newparts.intValue() });
    child.setField(parentIdField, new String[] { parent.getId() });
  }
  
  /**
   * Clears all association data.
   * 
   * @param doc
   */
  public void clearAssociation(IngestDocument doc) {
    // Removes every association field so the document no longer appears as parent, child or
    // progenitor.
    doc.removeField(parentIdField);
    doc.removeField(childIndexField);
    doc.removeField(ancestorIdsField);
    doc.removeField(childCountField);
    doc.removeField(parentIdField);
    doc.removeField(progenatorIdField);
  }

  /**
   * Obtain the position of this child in the list of its siblings. Used in a zip file for
   * example.
   * 
   * @param doc
   * @return the position of this child in the list of its siblings, or -1 when not set
   */
  public int getChildIndex(IngestDocument doc) {
    IngestFieldValue firstValue = doc.getFirstValue(childIndexField);
    // -1 marks an untagged document, since assigned indexes start at 1.
    return firstValue != null ? firstValue.intValue() : -1;
  }

  /**
   * Returns the document ID of the very top-most parent for this document.
   * 
   * @param doc
   * @return
   */
  public String getUltimateParentId(IngestDocument doc) {
    IngestFieldValue firstValue = doc.getFirstValue(progenatorIdField);
    return firstValue != null ? firstValue.stringValue() : null;
  }

  /**
   * Returns the document ID of the immediate parent.
   * 
   * @param doc
   * @return
   */
  public String getParentId(IngestDocument doc) {
    IngestField f = doc.getField(parentIdField);
    // Reads the last value of the field, which matches the single value noteChild sets.
    return f != null ? f.getValue(f.size() - 1).stringValue() : null;
  }

  /**
   * Obtain the count of children.
   * 
   * @param doc
   * @return the count of children, or 0 when none are present.
   */
  public int getChildCount(IngestDocument doc) {
    IngestFieldValue firstValue = doc.getFirstValue(childCountField);
    // A missing counter means noteChild was never called with this document as parent.
    return firstValue != null ? firstValue.intValue() : 0;
  }

  /**
   * Creates a phrase query based on the provided document ID.
   * 
   * @param id
   *          document ID
   * @return filter query built around the doc ID using the parent ID field.
   */
  public PhraseQuery createChildQuery(String id) {
    // Matches documents whose parent ID field equals the given ID, that is, the direct children
    // only.
    return new PhraseQuery(parentIdField, id);
  }

  /**
   * Creates a child query, the argument document's ID is used as the parent ID.
   * 
   * @param doc
   *          the document
   * @return the filter query built around the doc ID
   */
  public PhraseQuery createChildQuery(IngestDocument doc) {
    return createChildQuery(doc.getId());
  }

  /**
   * The list of ancestors, where element 0 is the top-most parent and the last element is the
   * immediate parent.
   * 
   * @param doc
   * @return the list, or <code>null</code> when no ancestors are set.
   */
  public ArrayList<String> getAncestry(IngestDocument doc) {
    // Returns null rather than an empty list when the field is absent, so callers must check for
    // null.
    IngestField ancestors = doc.getField(ancestorIdsField);
    if (ancestors != null) {
      ArrayList<String> list = new ArrayList<String>(ancestors.size());
      for (IngestFieldValue afv : ancestors) {
        list.add(afv.stringValue());
      }
      return list;

    }
    return null;
  }

}
