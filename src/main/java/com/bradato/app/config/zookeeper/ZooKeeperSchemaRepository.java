package com.bradato.app.config.zookeeper;

import com.bradato.platform.util.SchemaRepository;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.schema.Schema;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The schemas published in ZooKeeper (see {@link ZooKeeperRepository}), read on first use and
 * kept.
 */
public class ZooKeeperSchemaRepository implements SchemaRepository {

    /** The name of the schema used where none is named. */
    public static final String DEFAULT_SCHEMA_NAME = "default";

    /**
     * Only this repository is read from; ZooKeeper is asked only on a cache miss.
     */
    private final ZooKeeperRepository<Schema> repository = ZooKeeperRepository.getSchemaRepository();
    private final Map<String, Schema> cache = new ConcurrentHashMap<String, Schema>();

    /**
     * @throws BradatoRuntimeException if ZooKeeper can not be read
     */
    @Override
    public Schema getSchema(String name) {
        if (name == null) {
            return null;
        }
        // Nothing in this class ever removes or refreshes a cached entry, so a schema changed in
        // ZooKeeper after its first read here is not seen.
        Schema schema = cache.get(name);
        if (schema == null) {
            try {
                schema = repository.get(name);
            } catch (BradatoException e) {
                throw new BradatoRuntimeException(e);
            }
            // A missing schema is not cached, so every lookup of an unpublished name reads
            // ZooKeeper again and finds it once it is published.
            if (schema != null) {
                cache.put(name, schema);
            }
        }
        return schema;
    }

    @Override
    public Schema getDefaultSchema() {
        return getSchema(DEFAULT_SCHEMA_NAME);
    }
}
