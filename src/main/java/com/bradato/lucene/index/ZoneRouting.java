package com.bradato.lucene.index;

import com.bradato.configuration.features.core.IndexWriterModel;
import com.bradato.configuration.features.core.ZoneModel;
import com.bradato.configuration.features.core.ZoneRouteModel;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.search.query.phrase.SearchTerm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A zone router mapping field values to zone names.
 */
public class ZoneRouting {

    /** The first field. */
    private ZoneField root = null;

    /**
     * Add a zone route mapping.
     *
     * @param zone The zone name.
     * @param field The field name.
     * @param value The field value.
     */
    public void add(final String zone, final String field, final String value) {
        // The routes form a singly linked list with one node per field name. A repeated value for
        // a field overwrites that value's earlier zone.
        for (ZoneField root = this.root; root != null; root = root.next) {
            if (root.field.equals(field)) {
                root.map.put(value, zone);
                return;
            }
        }

        // A new field is pushed onto the head of the list, so later fields are searched first.
        this.root = new ZoneField(field, this.root);
        this.root.map.put(value, zone);
    }

    /**
     * Get the zone for the specified field and field value.
     *
     * @param field The field name.
     * @param term The term identifying the field and value.
     * @return The zone or null if unknown.
     */
    public String getZone(final String field, final SearchTerm term) {
        for (ZoneField root = this.root; root != null; root = root.next) {
            if (root.field.equals(field)) {
                // Only the first node whose field matches is consulted. The lookup uses the term
                // text alone.
                return root.map.get(term.getText());
            }
        }

        return null;
    }

    /**
     * Get the zone name from the ingest document.
     *
     * @param doc The ingest document.
     * @return The zone name.
     */
    public String getZone(final IngestDocument doc) {
        // The document's own zone, if it has one, is the starting answer. ".zone" marks that it
        // came from the document in any error message.
        String zoneField = ".zone";
        String zoneFieldValue = doc.getZone();
        String zoneName = zoneFieldValue;

        for (ZoneField root = this.root; root != null; root = root.next) {
            final IngestField field = doc.getField(root.field);
            if (field != null) {
                for (final Iterator<IngestFieldValue> i = field.iterator(); i.hasNext();) {
                    final IngestFieldValue value = i.next();
                    final String fieldValue = value.stringValue();
                    final String fieldZone = root.map.get(fieldValue);
                    // The first route that matches sets the zone. Any later match to a different
                    // zone throws IllegalStateException, while a repeated match to the same zone
                    // is allowed. Values that match no route are ignored.
                    if (fieldZone != null) {
                        if (zoneName == null) {
                            zoneName = fieldZone;
                            zoneField = root.field;
                            zoneFieldValue = fieldValue;
                        } else if (!zoneName.equals(fieldZone)) {
                            throw new IllegalStateException("Document zone mismatch error: " + toString(zoneField, zoneFieldValue, zoneName) + " does not match " + toString(root.field, fieldValue, fieldZone));
                        }
                    }
                }
            }
        }

        // This is null when the document names no zone and no route matches.
        return zoneName;
    }

    /**
     * Construct the zone mapping from the specified index writer model.
     *
     * @param model The index writer model.
     * @return The zone router.
     */
    public static ZoneRouting valueOf(final  IndexWriterModel model) {
        final ZoneRouting routing = new ZoneRouting();
        if (model != null) {
            for (final ZoneModel zone : model.getZone()) {
                final String zoneName = ZoneConfig.getZoneName(zone.getNamespace(), zone.getName());
                for (final ZoneRouteModel route : zone.getRoute()) {
                    routing.add(zoneName, route.getField(), route.getValue());
                }
            }
        }

        return routing;
    }

    /**
     * Determine the zone name from the index writer model and the ingest document.
     *
     * @param model The index writer model.
     * @param doc The ingest document.
     * @return The zone name.
     */
    public static String getZone(final IndexWriterModel model, final IngestDocument doc) {
        // Builds a new router from the model on every call.
        return valueOf(model).getZone(doc);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ZoneRouting) {
            final ZoneRouting another = (ZoneRouting)obj;
            // Equality compares the lists node by node. The order of the lists therefore matters,
            // and it follows the order in which fields were first added.
            return (this.root == null) ? another.root == null : this.root.equals(another.root);
        } else {
            return false;
        }
    }

    /**
     * Get a readable description of a zone route.
     *
     * @param field The field name.
     * @param value The field value.
     * @param zone The zone name.
     * @return The string value.
     */
    private static String toString(final String field, final String value, final String zone) {
        // A zone that came from the document itself has no field value to show, so only the zone
        // is printed.
        if (".zone".equals(field)) {
            return field + "->" + zone;
        } else {
            return field + ":" + value + "->" + zone;
        }
    }

    /**
     * The mapping of the zone field and zone field values.
     */
    private static final class ZoneField {

        /** The field name. */
        private final String field;

        /** Mapping of field values to zone names. */
        private final Map<String,String> map = new HashMap<String,String>();

        private final ZoneField next;

        public ZoneField(final String field, final ZoneField next) {
            this.field = field;
            this.next = next;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof ZoneField) {
                final ZoneField o = (ZoneField)obj;
                if (this.next == null) {
                    return this.field.equals(o.field) && this.map.equals(o.map) && (o.next == null);
                } else {
                    return this.field.equals(o.field) && this.map.equals(o.map) && this.next.equals(o.next);
                }
            } else {
                return false;
            }
        }

    }

}
