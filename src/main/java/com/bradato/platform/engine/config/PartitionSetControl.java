/*
 * Validates an index's partition set and builds one PartitionRouteControl per configured route, or
 * a single unfiltered route over all partitions when none are configured. Size and load factor
 * default to 1 and must satisfy 1 ≤ loadFactor ≤ size with size divisible by loadFactor. Routes
 * are checked in list order: a default route may only come last, at least one route must be
 * non-broadcast, and the non-broadcast routes together must cover every partition.
 * getContentTables then turns the routes into an ordered list of routers.
 */
package com.bradato.platform.engine.config;

import com.bradato.bus.PsbProperties;
import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.PartitionRouteModel;
import com.bradato.configuration.features.core.PartitionSet;
import com.bradato.platform.engine.content.ContentRouterTable;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.schema.Schema;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PartitionSetControl {

    private final static BradatoLogger log = BradatoLogger.getLogger(PartitionSetControl.class);

    private final PartitionSet model;
    private final int size;
    private final int loadFactor;

    private final List<PartitionRouteControl> routes = new ArrayList<PartitionRouteControl>();

    public PartitionSetControl(Schema schema, Index index) throws BradatoException {
        // An absent partition set is replaced by a fresh empty one that is not stored back into
        // the index.
        this.model = index.isSetPartitionSet() ? index.getPartitionSet() : new PartitionSet();
        this.size = getSize(model);
        this.loadFactor = getLoadFactor(model);

        // Validation runs before routes are built so that their range checks use a size of at
        // least 1.
        validatePartitionSet(size, loadFactor);

        if (model.isSetRoutes()) {
            int broadcast = 0;
            boolean defaultRoute = false;
            HashSet<Integer> partitions = new HashSet<Integer>();

            for (PartitionRouteModel routeModel : model.getRoutes()) {
                // Each route is built, and so validated, before the ordering check below; that
                // check then fails on whichever route follows a default route.
                PartitionRouteControl route = new PartitionRouteControl(schema, routeModel, this.size);

                // defaultRoute still holds whether the previous route was a default route.
                if (defaultRoute) {
                    throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
                                               "Default route must be the final route.");
                }

                // Broadcast routes do not count toward partition coverage.
                if (route.isBroadcast()) {
                    broadcast++;
                }
                else {
                    for (int partId : route.getPartitions()) {
                        partitions.add(partId);
                    }
                }

                defaultRoute = route.isDefaultRoute();
                this.routes.add(route);
            }

            // For example, two routes that are both broadcast fail here, since no route hashes
            // documents.
            if (broadcast == this.routes.size()) {
                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
                                           "At least one non-broadcast routing must be defined for index '%s'",
                                           index.getName());
            }

            // The set holds distinct, already range-checked ids, so matching the size means full
            // coverage. With full coverage and no trailing default route there is only a warning;
            // otherwise the lowest uncovered id is reported, e.g. size 4 with {0, 1, 3} fails on
            // partition 2.
            if (partitions.size() == this.size) {
                if (!defaultRoute) {
                    log.warn(ConfigurationError.NO_DEFAULT_ROUTE,
                             "No Default Route Configured: Documents without routing information will be dropped");
                }
            }
            else {
                for (int i = 0; i < this.size; i++) {
                    if (!partitions.contains(i)) {
                        throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
                                                   "No routing for partition %d",
                                                   i);
                    }
                }
            }
        }
        else {
            // With no routes configured, this unfiltered, non-broadcast route hashes with no named
            // field over all partitions and also serves as the default route.
            routes.add(new PartitionRouteControl(schema, new PartitionRouteModel(), size));
        }
    }

    public static int getSize(PartitionSet model) {
        // The size text goes through PsbProperties.processValue before parsing; a non-numeric
        // result throws NumberFormatException.
        return model.isSetSize() ? Integer.parseInt(PsbProperties.processValue(model.getSize())) : 1;
    }

    public static int getLoadFactor(PartitionSet model) {
        // Accepts a null model, which IndexFeature.getLoadFactor can pass when the index has no
        // partition set.
        return (model == null || !model.isSetLoadFactor()) ? 1
            : Integer.parseInt(PsbProperties.processValue(model.getLoadFactor()));
    }

    public static void validatePartitionSet(int size, int loadFactor) throws BradatoException {
        if (size < 1) {
            throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE,
                                       "The number of partitions (%d) must be > 0", size);
        }

        if (loadFactor < 1) {
            throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE,
                                       "The partitionSet loadFactor (%d) must be > 0", loadFactor);
        }

        if (loadFactor > size) {
            throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE,
                                       "The partitionSet loadFactor (%d) must be <= size (%d)", loadFactor, size);
        }

        // For example, size 6 with load factor 4 fails (6 mod 4 = 2), while size 6 with load
        // factor 3 passes.
        if (size % loadFactor != 0) {
            throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE,
                                       "The partitionSet size (%d) mod loadFactor (%d) must be 0 (was %d)",
                                       size, loadFactor, (size % loadFactor));
        }
    }

    public PartitionSet getModel() {
        return model;
    }

    public List<PartitionRouteControl> getRoutes() {
        return routes;
    }

    public int getSize() {
        return size;
    }

    public int getLoadFactor() {
        return loadFactor;
    }

    public int getProcessCount() {
        // Exact because the constructor checked divisibility: size 6 with load factor 3 gives 2
        // processes.
        return size / loadFactor;
    }

    /**
     * Generate table of routers based on this partition set, one router per route in order.
     */
    public List<ContentRouterTable> getContentTables() throws BradatoException {
        ArrayList<ContentRouterTable> table = new ArrayList<ContentRouterTable>();
        // The first route is logged plainly and each later one with "else ", so the log reads as
        // an if/else chain in route order.
        String prefix = "";
        for (PartitionRouteControl route : this.routes) {
            ContentRouterTable router = route.createContentRouter();
            table.add(router);
            log.info("Added Route: %s%s", prefix, router);
            prefix = "else ";
        }
        return table;
    }
}
