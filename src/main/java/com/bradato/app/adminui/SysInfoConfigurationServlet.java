/*
 * Renders the configuration admin page and also streams the text of single configuration files
 * when asked. Each file link on the page carries an HMAC-SHA256 digest of its uri, computed by
 * getDigest with a random key made once per servlet instance. doGet recomputes that digest before
 * it opens anything, so only uris this instance has signed are served. Javadoc links per module
 * are computed lazily on the first page render and then reused.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.app.config.modules.ModuleInfo;
import com.bradato.app.config.modules.Modules;
import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet providing configuration info.
 */
public class SysInfoConfigurationServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = -4909183248390696003L;

    /**
     * Maps each installed module's key to its javadoc directory name, to "" when the docs
     * directory exists but lacks that module, or to null when the docs directory is absent; filled
     * once inside populateVelocityContext.
     */
    private final Map<String,String> javadocLinks = new HashMap<>();

    private File javadocDir = null;

    /**
     * 32 random bytes generated when the instance is built, so links signed by one instance, or
     * before a restart, fail the check in another.
     */
    private final byte[] checkKey = createCheckKey();

    @Autowired
    private transient ConfigurationApi api = null;

    @Override
    protected String getPageName() {
        return "configuration";
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // A request with both uri and check views a file, and the check must equal getDigest(uri)
        // byte for byte (compared with MessageDigest.isEqual); if either parameter is missing, the
        // normal page is rendered.
        String uri = req.getParameter("uri");
        String check = req.getParameter("check");

        // we have an uri and a check parameter - we assume we want to view a file
        if(!(null == uri || null == check)) {

            //verify check
            if (! MessageDigest.isEqual(getDigest(uri).getBytes(StandardCharsets.UTF_8), check.getBytes(StandardCharsets.UTF_8))) {
                // hack attempt!
                throw new SecurityException("Invalid access to file");
            }
            resp.setHeader("Content-Type", "text/plain");
            ServletOutputStream out = resp.getOutputStream();

            BufferedReader reader = null;
            try {
                try {
                    // The uri is first opened as given; only a FileNotFoundException leads to a
                    // lookup among config resources, and a failure there is reported as a
                    // SecurityException.
                    reader = new BufferedReader(IOUtils.openReader(IOUtils.toUri(uri), "UTF-8"));
                } catch (FileNotFoundException fnfe) {
                //try to find something in resources
                    try {
                        reader = new BufferedReader(IOUtils.openReader(Resources.getConfigResourceUri(uri), "UTF-8"));
                    } catch (BradatoException e) {
                        throw new SecurityException("Could not find uri: " + uri);
                    }
                }

                String line;
                // Copies line by line, so the original line endings are replaced by the ones
                // println writes.
                while ((line = reader.readLine()) != null) {
                    out.println(line);
                }
            } finally {
                // Runs even when reading fails part way, so the reader opened above is closed.
                IOUtils.close(reader);
            }
        } else {
            // go do the normal work.
            super.doGet(req, resp);
        }
    }

    @Override
    protected synchronized void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {

        super.populateVelocityContext(request, context);

        Map<String,ModuleInfo> modules = Modules.getInstalledModules();

        context.put("configuration", this.api);

        context.put("schemaNames", this.api.getSchemas());
        context.put("modules", modules);
        
        // LinkedHashSet keeps the listed order and drops the dynamic file if it already appears
        // among the original files.
        Set<String> cfgFiles = new LinkedHashSet<String>(this.api.getOriginalConfigFiles());
        String dynamicFile = this.api.getDynamicConfigFile();
        if(dynamicFile != null) {
            cfgFiles.add(dynamicFile);
        }
        context.put("configFileAnchors", toProxifiedList(cfgFiles));

        context.put("springConfigFileAnchors", toProxifiedList(this.api.getOriginalSpringConfigFiles()));

        context.put("javadocs", this.javadocLinks);

        // Runs only while the map is empty, so with no installed modules the lookup repeats on
        // every render.
        if (this.javadocLinks.size() == 0) {
            // javadocDir must be set before getJavadocPath runs, because that method reads it.
            this.javadocDir = Resources.getConfigResource("webapps/docs");
            for (Map.Entry<String, ModuleInfo> entry : modules.entrySet()) {
                ModuleInfo info = entry.getValue();
                this.javadocLinks.put(entry.getKey(), getJavadocPath(info.getName()));
            }
        }
    }

    /**
     * Wraps each path in an anchor back to this servlet carrying the path and its digest, opened
     * in the window named configWindow.
     */
    private Collection<String> toProxifiedList(
            final Collection<String> list) {
        List<String> result = new ArrayList<String>();
        for (String s : list) {
            result.add("<a href=\"configuration?uri=" + s + "&check=" + getDigest(s) + "\" target=\"configWindow\">" + s + "</a>");
        }
        return result;
    }

    private static byte[] createCheckKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * HMAC-SHA256 of the uri's UTF-8 bytes gives 32 bytes, rendered as 64 lowercase hex
     * characters; for example, byte -1 becomes 255 after masking with 0xff and prints as "ff".
     */
    private String getDigest(String uri) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(this.checkKey, "HmacSHA256"));
            byte[] sig = mac.doFinal(uri.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(sig.length * 2);
            for (byte b : sig) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns name when javadocDir/name exists, "" when the docs directory exists without it, and
     * null when either the directory or the name is missing.
     */
    private synchronized String getJavadocPath(String name) {
        if (this.javadocDir != null && name != null && this.javadocDir.exists()) {
            File test = new File(this.javadocDir, name);
            if (test.exists()) {
                return name;
            }
            return "";
        }
        // Doesn't exist, but return a null so we don't check again
        return null;
    }
}
