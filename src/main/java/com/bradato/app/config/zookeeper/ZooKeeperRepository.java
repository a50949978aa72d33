/*
 * Stores and reads models of one Java type as XML text in the project's ZooKeeper tree, one node
 * per model name under a path built from the type's simple name. Reads go through get, which
 * deserializes a node's bytes and casts them to the type; getAll lists the children and calls get
 * for each one. Writes use the same XMLSerializer, so what put writes, get can read back. publish
 * combines these: it reads the current set, deletes names absent from the new map, then writes
 * every new model. Each call fetches the platform's project Curator client afresh through
 * client().
 */
package com.bradato.app.config.zookeeper;

import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.MultiLanguageTokenizerModel;
import com.bradato.configuration.features.core.ScoringModelConfig;
import com.bradato.configuration.features.core.TokenizerModel;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.schema.Schema;
import com.bradato.service.Platform;
import com.bradato.util.XMLSerializer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;

/**
 * The named models of one type (indexes, schemas, scoring models, tokenizers) that a node
 * publishes for the index processes, kept in ZooKeeper as XML under
 * <code>repository/&lt;type&gt;/&lt;name&gt;</code> in the project.
 *
 * @param <T> the model type
 */
public class ZooKeeperRepository<T> {

    /** Path, within the project, of the repositories. */
    public static final String BASE_PATH = "/repository";

    /**
     * Used by decode to cast what was read, and in every error message.
     */
    private final Class<T> type;
    private final String path;

    public ZooKeeperRepository(Class<T> type) {
        this.type = type;
        // For Index this gives "/repository/Index", relative to the project client's namespace.
        this.path = ZKPaths.makePath(BASE_PATH, type.getSimpleName());
    }

    public static ZooKeeperRepository<Index> getIndexRepository() {
        return new ZooKeeperRepository<Index>(Index.class);
    }

    public static ZooKeeperRepository<ScoringModelConfig> getScoringModelRepository() {
        return new ZooKeeperRepository<ScoringModelConfig>(ScoringModelConfig.class);
    }

    public static ZooKeeperRepository<Schema> getSchemaRepository() {
        return new ZooKeeperRepository<Schema>(Schema.class);
    }

    public static ZooKeeperRepository<TokenizerModel> getTokenizerRepository() {
        return new ZooKeeperRepository<TokenizerModel>(TokenizerModel.class);
    }

    public static ZooKeeperRepository<MultiLanguageTokenizerModel> getMultiLanguageTokenizerRepository() {
        return new ZooKeeperRepository<MultiLanguageTokenizerModel>(MultiLanguageTokenizerModel.class);
    }

    /**
     * Replaces the published models of a type with the given ones.
     *
     * @return the models that were published before
     */
    public static <T> Map<String, T> publish(Class<T> type, Map<String, T> models) throws BradatoException {
        // Example: published {a, b} and models {b, c} deletes a, overwrites b, creates c, and
        // returns the old {a, b} as read before any change.
        ZooKeeperRepository<T> repository = new ZooKeeperRepository<T>(type);
        Map<String, T> previous = repository.getAll();
        // Stale names are deleted before the new models are written.
        for (String name : previous.keySet()) {
            if (!models.containsKey(name)) {
                repository.remove(name);
            }
        }
        for (Map.Entry<String, T> entry : models.entrySet()) {
            repository.put(entry.getKey(), entry.getValue());
        }
        return previous;
    }

    /** @return the named model, or null if none is published */
    public T get(String name) throws BradatoException {
        try {
            // A missing node raises NoNodeException, which becomes a null result rather than an
            // error.
            return decode(name, client().getData().forPath(ZKPaths.makePath(path, name)));
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (BradatoException e) {
            throw e;
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to read %s %s", type.getSimpleName(), name);
        }
    }

    /** @return every published model by name */
    public Map<String, T> getAll() throws BradatoException {
        Map<String, T> all = new HashMap<String, T>();
        List<String> names;
        try {
            // If the type's node was never created, nothing has been published yet, and the result
            // is an empty map.
            names = client().getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return all;
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to list %s models", type.getSimpleName());
        }
        for (String name : names) {
            // A node deleted between the listing and this read yields null and is left out of the
            // result.
            T model = get(name);
            if (model != null) {
                all.put(name, model);
            }
        }
        return all;
    }

    /** Publishes a model under a name, replacing any model of that name. */
    public void put(String name, T model) throws BradatoException {
        byte[] data = XMLSerializer.getInstance().serialize(model).getBytes(StandardCharsets.UTF_8);
        String node = ZKPaths.makePath(path, name);
        try {
            CuratorFramework c = client();
            // An existing node is overwritten in place; otherwise the node is created, along with
            // /repository and the type node on the first put.
            if (c.checkExists().forPath(node) != null) {
                c.setData().forPath(node, data);
            } else {
                c.create().creatingParentsIfNeeded().forPath(node, data);
            }
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to publish %s %s", type.getSimpleName(), name);
        }
    }

    /** Removes a published model; a missing one is ignored. */
    public void remove(String name) throws BradatoException {
        try {
            // The delete is not preceded by an existence check, so a missing node surfaces as
            // NoNodeException and is then ignored.
            client().delete().forPath(ZKPaths.makePath(path, name));
        } catch (KeeperException.NoNodeException e) {
            // already gone
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to remove %s %s", type.getSimpleName(), name);
        }
    }

    private static CuratorFramework client() {
        return Platform.instance.getProjectCurator();
    }

    private T decode(String name, byte[] data) throws BradatoException {
        try {
            // The bytes are read as UTF-8 to match put; an unknown class or a model of another
            // type becomes FAILED_READ_FROM_CONFIG_SERVER.
            Object o = XMLSerializer.getInstance().deserialize(new String(data, StandardCharsets.UTF_8));
            return type.cast(o);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Invalid %s %s in ZooKeeper", type.getSimpleName(), name);
        }
    }
}
