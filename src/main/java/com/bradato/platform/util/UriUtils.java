package com.bradato.platform.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ContentStoreClient;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.ServiceFactory;
import com.bradato.util.IOUtils;
import com.bradato.util.stream.NonRestartableInputStreamBuilder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;

/**
 * Utility methods for working with {@link URI} instances.
 */
public class UriUtils {

    /**
     * Write to the given URI.
     * <p>
     * Note, this method handles when uri has an acs scheme, and will pass the contents to a content store client accordingly.
     * @param uri a URI to write to.
     * @param consumer a consumer to call with a stream for writing
     * @throws BradatoException if there is a problem writing to the uri
     */
    public static void writeToStream(URI uri, IOUtils.OutputStreamConsumer consumer) throws BradatoException {
        // A null URI is rejected up front, and so is a URI without a scheme, e.g. a bare relative
        // path.
        if(uri == null){
            throw new NullPointerException("uri is required");
        }
        if(uri.getScheme() == null){
            throw new IllegalArgumentException("Uri "+uri+" is invalid.");
        }
        OutputStream os = null;

        try {
            if(uri.getScheme().equals("acs")){
                // note that we'll just throw away the nodeset
                uri.getAuthority();
                String contentStoreId = uri.getPath().substring(1);
                ContentStoreClient contentStore = ServiceFactory.getService(ContentStoreClient.class);
                // Any existing entry is deleted first, so the write replaces it instead of
                // failing.
                if(contentStore.contains(contentStoreId)){
                    contentStore.delete(contentStoreId);
                }
                try {
                    // The consumer's output is turned into a stream that can be read only once.
                    contentStore.store(contentStoreId, new NonRestartableInputStreamBuilder(IOUtils.toInputStream(consumer)));
                } catch (IOException e) {
                    throw new BradatoException(PlatformError.FAILED_WRITE, e, "Failed to write to uri %s", uri);
                }
            } else if(uri.getScheme().equals("file")){
                try {
                    // The file path comes from toString(uri), so Windows drive paths are adjusted
                    // before the file is opened.
                    os = new FileOutputStream(toString(uri));
                    consumer.write(os);
                } catch (IOException e) {
                    throw new BradatoException(PlatformError.FAILED_WRITE, e, "Failed to write to uri %s", uri);
                }
            } else {
                try {
                    // Other schemes write through URLConnection, so the protocol handler must
                    // support output.
                    URLConnection conn = uri.toURL().openConnection();
                    conn.setDoOutput(true);
                    os = conn.getOutputStream();
                    consumer.write(os);
                    if(conn instanceof HttpURLConnection){
                        // An http request is sent only when its response is read.
                        os.close();
                        os = null;
                        conn.getInputStream().close();
                    }
                } catch (IOException e) {
                    throw new BradatoException(PlatformError.FAILED_WRITE, e, "Failed to write to uri %s",  uri);
                }
            }

        } finally {
            // A failure to close also throws BradatoException, and it replaces any exception
            // raised in the try block.
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    throw new BradatoException(PlatformError.FAILED_WRITE, e, "Failed to close stream to uri %s",  uri);
                }
            }
        }
    }
    /**
     * Get a URI as a string, taking into proper consideration OS-specific defaults.
     * <p>
     * This function's handling for uri's is different than {@link URI#toString} or {@link URI#toASCIIString()}.  It acts much
     * more like {@link URI#getPath()} for uri's that have the scheme "file:"
     * @param uri the uri to convert
     * @return the string
     */
    public static String toString(URI uri) {
        // Non-file URIs come back unchanged. A URI without a scheme throws NullPointerException.
        if(!uri.getScheme().equals("file")) return uri.toString();
        String path = uri.getSchemeSpecificPart();
        if(IOUtils.getOSFamily().equals("windows")) {
            
            //strip off the leading / if we have something like /C:
            if(path.matches("^/[a-zA-Z]:.*")) {
                path = path.substring(1);
            //strip off an extra two slashes from file:////c:
            } else if(path.matches("^////.*")) { 
                path = path.substring(2);
            }
            //windows file:/c:/stuff = c:\stuff
        }
        // Normalizing can return null when ".." climbs above the root.
        return FilenameUtils.normalize(path); 
                
    }
    
    /**
     * Takes the given string and turns it into a URI, delegating to {@link IOUtils#toUri(String)}.
     * @param filename a file name or URI
     * @return the URI
     */
    public static URI toUri(String filename){
        return IOUtils.toUri(filename);
    }
}
