/*
 * Resolves XML schema references for configuration parsing by trying three sources in order:
 * Spring's schema mappings on the class path, then the configuration resources, then the same id
 * with the working-directory file URI prefix removed. Each schema that is found is read fully into
 * memory and cached under the requested system id. Later references to the same id reuse that one
 * byte buffer, rewound on each hit.
 */
package com.bradato.app.config;

import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.HashMap;

import org.springframework.beans.factory.xml.PluggableSchemaResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class BradatoEntityResolver implements EntityResolver {
    public static final String xsdUriPrefix = "http://www.bradato.com/configuration";

    private final BradatoLogger log = BradatoLogger.getLogger(BradatoEntityResolver.class);

    /**
     * Keyed by the system id exactly as requested, not the rewritten one, so the lookup at the top
     * of resolveEntity matches later calls with the same id.
     */
    private final HashMap<String, InputSource> sourceCache = new HashMap<String, InputSource>();

    /** {@inheritDoc} */
    @Override
    public InputSource resolveEntity(final String publicId, final String origSystemId) {

        if (sourceCache.containsKey(origSystemId)) {
            final InputSource res = sourceCache.get(origSystemId);
            // A cached null marks a system id that could not be resolved.
            if (res != null) {
                try {
                    // A cached source shares one ByteArrayInputStream, so it is rewound to its
                    // start before being handed to the parser again.
                    res.getByteStream().reset();
                } catch (final IOException e) {
                    this.log.warn(ConfigurationError.GENERAL_ERROR, e, "While getting origSystemId %s", origSystemId);
                }
            }
            return res;
        }

        InputSource input = null;
        String systemId = origSystemId;
        if (systemId == null) {
            this.log.warn(ConfigurationError.GENERAL_ERROR, "Not a valid XSD reference [null]");
            return null;
        }
        // Any reference ending in bradato-config.xsd, remote or local, is mapped to the bundled
        // schema path.
        if (systemId.matches(".*bradato-config\\.xsd")) {
            systemId = "xsd/bradato-config.xsd";
        }

        PluggableSchemaResolver springResolver;
        // See if the spring's resolver can find the xsd.
        springResolver = new PluggableSchemaResolver(BradatoEntityResolver.class.getClassLoader());
        try {
            input = springResolver.resolveEntity(publicId, systemId);
            if (input != null) {
                // The schema is copied into a byte array so the cached InputSource can be rewound
                // and reused after this stream is closed.
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                final InputStream is = input.getByteStream();
                IOUtils.copyStream(is, os);
                input = new InputSource(new ByteArrayInputStream(os.toByteArray()));
                this.sourceCache.put(origSystemId, input);
                is.close();
                this.log.debug("Used spring resolver for %s ", origSystemId);
            }
        } catch (final IOException e) {
            // Failure here is not fatal; input stays null and the configuration resources are
            // tried next.
            this.log.debug("Unable to find configuration schema file [%s] using spring resolver, trying uri", systemId);
        }

        if (input == null) {
            // see if we can find the uri using the config resources.
            URI schemaUri = null;
            try {
                schemaUri = Resources.getConfigResourceUri(systemId);
            } catch (final BradatoException ae) {
                schemaUri = null;
                // Caching null makes later requests for this id return null at once, skipping
                // every lookup, including the working-directory retry.
                this.sourceCache.put(origSystemId, null);
            }
            if (schemaUri != null) {
                try {
                    this.log.debug("Using XSD: %s for %s ", schemaUri, origSystemId);
                    final String s;
                    try (final Reader fileRdr = IOUtils.openReader(schemaUri, "UTF-8")) {
                        s = IOUtils.readAsText(fileRdr);
                    }
                    input = new InputSource();
                    // The text was decoded as UTF-8 and is encoded back to UTF-8 bytes, so the
                    // parser gets a plain byte stream.
                    input.setByteStream(new ByteArrayInputStream(s.getBytes("UTF-8")));
                    this.sourceCache.put(origSystemId, input);
                } catch (final IOException ex) {
                    this.log.warn(ConfigurationError.GENERAL_ERROR, ex, "Unable to find configuration schema file [%s]", schemaUri);
                }
            }
        }

        if (input == null) {
            // Retry with the current directory prefix stripped from the system id
            final String curdirUri = "file:///" + System.getProperty("user.dir").replace("\\", "/") + "/";
            if (origSystemId.startsWith(curdirUri)) {
                input = resolveEntity(publicId, origSystemId.replace(curdirUri, ""));
                if (input != null) {
                    // The recursive call cached the result under the stripped id, so it is stored
                    // here under the original id as well.
                    this.sourceCache.put(origSystemId, input);
                } else {
                    this.log.warn(ConfigurationError.GENERAL_ERROR, "Unable to find configuration schema file [%s]", origSystemId);
                }
            }
        }

        return input;
    }
}
