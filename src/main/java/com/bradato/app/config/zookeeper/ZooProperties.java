package com.bradato.app.config.zookeeper;

import com.bradato.app.config.AieProject;
import com.bradato.bus.PsbProperties;
import com.bradato.global.AieZooKeeper;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads into the global properties the properties files deployed with the project on the
 * configuration server, as a node would read them from its installation: the home directory's
 * files first, then the project's. A file kept for another environment
 * (<code>.../environments/&lt;env&gt;/x.properties</code>) is skipped.
 */
public final class ZooProperties {

    private static final BradatoLogger log = BradatoLogger.getLogger(ZooProperties.class);

    /** The path prefix under which the files of the home directory are deployed. */
    private static final String HOME_PREFIX = "BRADATO_HOME/";

    private ZooProperties() {
    }

    /**
     * Loads the properties of the platform's project from the ZooKeeper of {@link CuratorHelper}.
     * Nothing is loaded for a project that is not deployed.
     */
    public static void loadBradatoProperties() throws BradatoException {
        ZookeeperProjectApiImpl api = new ZookeeperProjectApiImpl(AieZooKeeper.forCurator(CuratorHelper.getClient()));
        try {
            // The project counts as deployed only once its config node exists.
            if (!api.exists()) {
                log.info("Project %s is not deployed, no properties loaded from ZooKeeper", api.getProjectName());
                return;
            }
            // Home files go first, then project files. Within each group they keep the sorted
            // order from listAllConfigurationFiles, so every project file is read after every home
            // file.
            List<String> home = new ArrayList<String>();
            List<String> project = new ArrayList<String>();
            for (String file : api.listAllConfigurationFiles()) {
                // Only .properties files are loaded. A file whose path names no environment is
                // always kept.
                if (file.endsWith(".properties") && isForEnvironment(file)) {
                    (file.startsWith(HOME_PREFIX) ? home : project).add(file);
                }
            }
            home.addAll(project);
            for (String file : home) {
                log.info("Loading properties %s from ZooKeeper", file);
                try {
                    PsbProperties.readProperties(new ByteArrayInputStream(api.getConfigurationFile(file).getBytes(StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    throw new BradatoException(ConfigurationError.GENERAL_ERROR, e, "Error reading property file %s", file);
                }
            }
        } finally {
            // The api takes no lock here, so close only releases a lock if one is held. The
            // ZooKeeper client stays open.
            api.close();
        }
    }

    private static boolean isForEnvironment(String file) {
        try {
            // The leading slash makes the relative file path usable as a URI path.
            String env = AieProject.getEnvironmentFromPath(new URI(null, null, "/" + file, null));
            return env == null || env.equals(Platform.instance.getProjectEnvironment());
        } catch (URISyntaxException e) {
            // A path that can't form a URI is kept, not skipped.
            return true;
        }
    }
}
