/*
 * Checks one configured partition route and turns it into a content router. The constructor reads
 * the broadcast flag, resolves the hash field, takes the hash type from the schema, and builds a
 * sorted partition array after range-checking each listed id, or covers every partition when none
 * are listed. createContentRouter then builds a broadcast or hashing router over those partitions.
 * It joins one filter per configured filter entry into a single conjunction.
 */
package com.bradato.platform.engine.config;

import com.bradato.configuration.features.core.PartitionRouteFilterModel;
import com.bradato.configuration.features.core.PartitionRouteIndexModel;
import com.bradato.configuration.features.core.PartitionRouteModel;
import com.bradato.platform.engine.content.AllMatchContentRoutingFilter;
import com.bradato.platform.engine.content.BroadcastContentRouter;
import com.bradato.platform.engine.content.ConjunctionFilter;
import com.bradato.platform.engine.content.ContentRouterTable;
import com.bradato.platform.engine.content.ContentRoutingFilter;
import com.bradato.platform.engine.content.FieldExistsFilter;
import com.bradato.platform.engine.content.FieldValueFilter;
import com.bradato.platform.engine.content.HashingContentRouter;
import com.bradato.platform.engine.util.HashType;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PartitionRouteControl {
    private final PartitionRouteModel model;
    private final boolean broadcast;
    private final String hashField;
    private final HashType hashType;
    private final int[] partitions;

    public PartitionRouteControl(Schema schema, PartitionRouteModel model, int numPartitions)
                    throws BradatoException {
        this.model = model;
        // Defaults to false when unset; Boolean.parseBoolean treats any text other than "true",
        // ignoring case, as false.
        this.broadcast = model.isSetBroadcast() ? Boolean.parseBoolean(model.getBroadcast()) : false;

        // The field is resolved first because a null field makes getHashType return STRING without
        // consulting the schema.
        this.hashField = resolveField(model.getField());
        this.hashType = getHashType(schema, hashField);

        // Each id must fall in 0 to numPartitions-1: with 4 partitions, id 4 fails with "Valid
        // partitions are 0-3". Duplicate ids are kept, and the array is sorted ascending.
        if (model.isSetPartition()) {
            this.partitions = new int[model.getPartition().size()];
            int count = 0;

            for (PartitionRouteIndexModel p : model.getPartition()) {
                int partId = Integer.parseInt(p.getIndex());
                if ((partId < 0) || (partId >= numPartitions)) {
                    throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
                                               "Partition %d is not a valid partition number. Valid partitions are 0-%d",
                                               partId, (numPartitions - 1));
                }
                this.partitions[count] = partId;
                count++;
            }

            Arrays.sort(this.partitions, 0, count);
        }
        else {
            // Without an explicit list the route covers every partition, for example {0, 1, 2, 3}
            // when numPartitions is 4.
            this.partitions = new int[numPartitions];
            for (int i = 0; i < this.partitions.length; i++) {
                this.partitions[i] = i;
            }
        }
    }

    public PartitionRouteModel getModel() {
        return model;
    }
    public String getHashField() {
        return hashField;
    }
    public HashType getHashType() {
        return hashType;
    }
    /**
     * A route without filters is the default route; PartitionSetControl only accepts it as the
     * last route.
     */
    public boolean isDefaultRoute() {
        return !model.isSetFilter();
    }
    public boolean isBroadcast() {
        return broadcast;
    }
    /**
     * Returns the internal array itself, so callers share it with every router built by
     * createContentRouter.
     */
    public int[] getPartitions() {
        return partitions;
    }

    public ContentRouterTable createContentRouter() {
        ContentRouterTable router = newContentRouter();
        router.setPartitions(partitions);

        List<ContentRoutingFilter> filters = new ArrayList<ContentRoutingFilter>();
        if (model.isSetFilter()) {
            for (PartitionRouteFilterModel filter : model.getFilter()) {
                filters.add(createFilter(filter));
            }
        }

        router.setFilter(ConjunctionFilter.valueOf(filters));
        return router;
    }

    private ContentRouterTable newContentRouter() {
        // Broadcast routers take no hash settings; otherwise the multiValue and consistent options
        // are applied only when the model sets them.
        if (broadcast) {
            return new BroadcastContentRouter();
        }

        HashingContentRouter router = new HashingContentRouter(hashType, hashField);
        if (model.isSetMultiValue()) {
            router.setMultiValue(Boolean.parseBoolean(model.getMultiValue()));
        }
        if (model.isSetConsistent()) {
            router.setConsistent(Boolean.parseBoolean(model.getConsistent()));
        }

        return router;
    }

    private ContentRoutingFilter createFilter(PartitionRouteFilterModel filter) {
        if (filter.isSetField()) {
            String field = filter.getField();
            String value = filter.getValue();
            // accept defaults to true. A filter with a value matches that field value, one without
            // a value tests that the field exists, and one without a field matches everything.
            boolean accept = filter.isSetAccept() ? Boolean.parseBoolean(filter.getAccept()) : true;
            if (value != null) {
                return new FieldValueFilter(field, value, accept);
            }
            else {
                return new FieldExistsFilter(field, accept);
            }
        }
        return new AllMatchContentRoutingFilter();
    }

    private static String resolveField(String field) {
        // null, the empty string and ".id" all become null, which means there is no named routing
        // field.
        if ((field == null) || field.equals("") || field.equals(".id")) {
            return null;
        }
        return field;
    }

    /**
     * Validate that the given schema supports routing with the given field
     * and return the type to hash on or throw an exception if that isn't possible for some reason.
     */
    public static HashType getHashType(Schema schema, String fieldName) throws BradatoException {
        // Without a schema or a named field, hashing falls back to STRING. Otherwise the field
        // must exist and be STRING, INTEGER or LONG; other types and missing fields raise
        // different configuration errors.
        if ((schema == null) || (fieldName == null)) {
            return HashType.STRING;
        }

        SchemaField field = schema.getField(fieldName);

        if (field != null) {
            SchemaField.Type type = field.getType();

            if (type == SchemaField.Type.STRING) {
                return HashType.STRING;
            }
            if (type == SchemaField.Type.INTEGER) {
                return HashType.INTEGER;
            }
            if (type == SchemaField.Type.LONG) {
                return HashType.LONG;
            }

            throw new BradatoException(ConfigurationError.FIELD_CONFIGURATION_ERROR,
                                       "Routing field '%s' does not support routing: field type %s doesn't support routing",
                                       fieldName, type);
        }

        throw new BradatoException(ConfigurationError.FIELD_NOT_IN_SCHEMA,
                                   "Routing field '%s' must be defined in schema",
                                   fieldName);
    }
}
