/*
 * Stores a copy of each document as a file named by the encoded collection and encoded document id
 * under documentstore in the node's data directory. The document is deep-copied, the filtered
 * fields are removed from the copy, and unless content pointers are to be kept, every
 * content-pointer value is stripped. The copy is written with Java serialization to a temporary
 * file that is then moved over the target file.
 */
package com.bradato.platform.store.document;

import com.bradato.bus.Resources;
import com.bradato.platform.store.ZooKeeperStoreUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.DocumentStoreApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Keeps copies of documents as files of the node's data directory:
 * <code>documentstore/&lt;collection&gt;/&lt;document id&gt;</code>, each the serialized document.
 */
public class FileDocumentStore implements DocumentStoreApi, AieSystemDocumentApi {

  /** @return the file of the document of the id in the collection */
  public static File file(String collection, String id) {
    // Collection and id are both encoded, each becoming one path segment.
    return new File(new File(new File(Resources.getDataDirectory(), "documentstore"), ZooKeeperStoreUtils.encode(collection)),
        ZooKeeperStoreUtils.encode(id));
  }

  @Override
  public void store(String collection, IngestDocument doc, List<String> filterFields, boolean persistContentPointers)
      throws BradatoException {
    // The removals below work on this clone, so the caller's document is left unchanged.
    IngestDocument copy = SerializationUtils.clone(doc);
    // A null filter list keeps every field.
    if (filterFields != null) {
      for (String name : filterFields) {
        copy.removeField(name);
      }
    }
    if (!persistContentPointers) {
      // The loop removes and sets fields on the copy, so it iterates over a separate list of the
      // names.
      for (String name : new ArrayList<String>(copy.getFieldNames())) {
        IngestField field = copy.getField(name);
        // The field is rebuilt with its name and locale, keeping only non-null values that are not
        // content pointers; e.g. values [text, pointer] keep [text].
        IngestField kept = new IngestField(name);
        kept.setLocale(field.getLocale());
        for (IngestFieldValue value : field) {
          if (value != null && !(value.getValue() instanceof ContentPointer)) {
            kept.addValue(value);
          }
        }
        copy.removeField(name);
        // A field whose values were all pointers or null is dropped rather than stored empty.
        if (kept.size() > 0) {
          copy.setField(kept);
        }
      }
    }
    // The id is taken from the original document; the clone carries the same id.
    File f = file(collection, doc.getId());
    try {
      // createDirectories does not fail when the directories already exist.
      Files.createDirectories(f.getParentFile().toPath());
      File tmp = File.createTempFile("document", ".tmp", f.getParentFile());
      try {
        Files.write(tmp.toPath(), SerializationUtils.serialize(copy));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } finally {
        // Removes the partial temporary file when writing or moving fails; after a successful move
        // it does nothing.
        tmp.delete();
      }
    } catch (IOException e) {
      // The IOException is kept as the cause.
      throw new BradatoException(PlatformError.FAILED_WRITE, e, "Could not store document %s in collection %s", doc.getId(), collection);
    }
  }
}
