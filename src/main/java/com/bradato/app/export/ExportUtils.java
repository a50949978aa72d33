/*
 * Static helpers used by the support export providers to add content to a zip. One group dumps a
 * Zookeeper subtree as text by recursively reading each node's data and children, escaping bytes
 * that are not printable. Another group copies files, URLs, HTTP responses and age-filtered
 * directories into zip entries. listFiles prints index file status as aligned columns, using
 * blockSize and the padding helpers. The rest resolve the Hadoop configuration and render
 * per-component start times through a Velocity template.
 */
package com.bradato.app.export;

import com.bradato.admin.api.IndexFileStatus;
import com.bradato.app.Bradato;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.bus.Resources;
import com.bradato.mule.AieSedaComponent;
import com.bradato.platform.store.HadoopUtils;
import com.bradato.platform.util.VelocityUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;
import com.bradato.util.HTTPUtils;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.curator.framework.CuratorFramework;
import org.apache.hadoop.conf.Configuration;

/**
 * Utilities for generating support exports.
 */
public class ExportUtils {

    private static final BradatoLogger log = BradatoLogger.getLogger(ExportUtils.class);

    /**
     * Dump the state of a portion of the Zookeeper namespace.
     * 
     * @param out a Writer on which to dump the Zookeeper state
     * @param curator the Curator holding the connection to Zookeeper
     * @param node a Zookeeper node. The state of this node and all its
     *             descendents will be written to the Writer.
     * @throws IOException if there was an error writing to the Writer
     */
    public static void zookeeperStatus(Writer out, CuratorFramework curator, String node) 
        throws IOException 
    {
        // An empty node means the root. Data is read from "/", but child paths are built from the
        // empty string, so they come out as "/a" rather than "//a".
        String path = node.length() != 0 ? node : "/";
        
        // get and getChildren write any Zookeeper error to out as a line and return null. A
        // failing node is thus reported in the dump, and the walk continues with its siblings.
        byte[] bytes = get(out, curator, path);
        if (bytes != null) {
            out.append(path);
            // A node with empty data prints only its path; otherwise " = " and the escaped value
            // follow.
            if (bytes.length != 0) {
                out.append(" = ");
                for (int i = 0; i < bytes.length; ++i) {
                    // Masking turns the signed byte into 0..255, so byte -1 becomes 255 before the
                    // check and the hex lookup.
                    int c = bytes[i] & 0xff;
                    if (isAscii((char)c)) {
                        out.write(c);
                    } else {
                        // Other bytes are written as '%' plus two hex digits. For example, byte
                        // 0x0A gives HEX[10/16]='0' and HEX[10%16]='A', which prints "%0A".
                        // Because isAscii rejects '%', a literal percent sign is itself escaped as
                        // "%25", so escapes cannot be confused with data.
                        out.write('%');
                        out.write(HEX[c / 16]);
                        out.write(HEX[c % 16]);
                    }
                }
            }
            out.append('\n');
        } else {
            // The data read failed, and get has already written the error line. Here the node name
            // is written as given.
            out.append(node)
               .append('\n');
        }
        
        List<String> children = getChildren(out, curator, path);
        if (children != null && children.size() != 0) {
            // Sorting makes the output alphabetical, so two dumps of the same tree line up.
            // Collections.sort reorders the returned list in place.
            Collections.sort(children);
            for (String child : children) {
                zookeeperStatus(out, curator, node + "/" + child);
            }
        }
    }
    
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Accepts the listed printable punctuation plus anything Character.isLetterOrDigit accepts.
     * '%' and control characters such as newline are not accepted, so they are escaped. Because
     * callers pass values from 0 to 255, Latin-1 letters above 0x7F also count as letters and are
     * written unescaped.
     */
    private static boolean isAscii(char c) {
        switch (c) {
        case ' ':
        case '!':
        case '"':
        case '#':
        case '$':
        case '&':
        case '\'':
        case '(':
        case ')':
        case '*':
        case '+':
        case ',':
        case '-':
        case '.':
        case '/':
        case ':':
        case ';':
        case '<':
        case '=':
        case '>':
        case '?':
        case '@':
        case '[':
        case '\\':
        case ']':
        case '^':
        case '_':
        case '`':
        case '{':
        case '|':
        case '}':
        case '~':
            return true;
        default:
            return Character.isLetterOrDigit(c);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> getChildren(Writer out, CuratorFramework curator, String node) 
        throws IOException 
    {
        try {
            return curator.getChildren().forPath(node);
        } catch (Exception e) {
            // The error line is the node, " : ", then the exception class name and its message
            // with nothing between them. A null message prints as "null".
            out.append(node)
               .append(" : ")
               .append(e.getClass().getName())
               .append(String.valueOf(e.getMessage()))
               .append('\n');
            return null;
        }
    }

    private static byte[] get(Writer out, CuratorFramework curator, String node) 
        throws IOException 
    {
        try {
            return curator.getData().forPath(node);
        } catch (Exception e) {
            out.append(node)
               .append(" : ")
               .append(e.getClass().getName())
               .append(String.valueOf(e.getMessage()))
               .append('\n');
            return null;
        }
    }

    /**
     * Opens an InputStream from either a URL or a resource within the configuration 
     * directory, creates an entry under the given directory of the zip, and writes 
     * the contents of the InputStream to that entry. 
     *  
     * @param zip A stream pointing to the ZipFile
     * @param dir the directory within the zip
     * @param uri a URI pointing either a resource within the configuration directory or 
     *            a URL 
     * @throws IOException
     */
    public static void writeFile(ZipOutputStream zip, String dir, URI uri) throws IOException {
        // The entry is created by IOUtils.getZipOutputStream from dir and the URI string. The
        // stream it returns is closed in the finally block, even when the copy fails.
        OutputStream out = null;
        try {
            out = IOUtils.getZipOutputStream(zip, dir, uri.toString());
            IOUtils.copyStream(openStream(uri), out, false);
            out.flush();
        } finally {
            IOUtils.close(out);
        }
    }
    
    private static InputStream openStream(URI uri) throws IOException {
        // A URI with a scheme, such as file:/etc/x.xml, is opened as a URL. One without a scheme,
        // such as conf/x.xml, is looked up with Resources.getConfigResource.
        if (uri.isAbsolute()) {
            return uri.toURL().openStream();
        } else {
            return new FileInputStream(Resources.getConfigResource(uri.toString()));
        }
    }
    
    /**
     * Helper method to write the contents of an HTTP GET to a Zip output stream.
     */
    public static void writeUri(ZipOutputStream zip, String name, URI uri) {
        // The nested finally blocks close the zip entry and then the HTTP stream on every path.
        // Any exception, including one from the GET itself, is only logged as a warning, so one
        // unreachable URI does not abort the export.
        try {
            InputStream input = HTTPUtils.getAsStream(uri.toString());
            try {
                zip.putNextEntry(new ZipEntry(name));
                try {
                    IOUtils.copyStream(input, zip, false);
                } finally {
                    zip.closeEntry();
                }
            } finally {
                input.close();
            }
        } catch (Exception e) {
            log.warn(PlatformError.UNHANDLED_EXCEPTION, e, "Failed to add [%s] to support export for [%s]", name, uri);
        }
    }
    
    /**                        
     * Zip a directory from the local file system
     * @param daysOfLogFiles - how many days back files are included; 0 or less means all
     */
    public static void zipDir(ZipOutputStream zip, String path, File dir, int daysOfLogFiles)
    throws IOException {
        // A missing directory adds nothing to the zip.
        if(!dir.exists()){
            return;
        }
        // With acceptOlder false, AgeFileFilter accepts only files modified after the cutoff, so
        // Date(0) lets almost every file through. For example, daysOfLogFiles 3 moves the cutoff
        // back three calendar days from now at the same time of day.
        Date cutoff = new Date(0);
        if (daysOfLogFiles > 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -1 * daysOfLogFiles);
            cutoff = c.getTime();
        }
        FileFilter ff = new AgeFileFilter(cutoff, false);
        IOUtils.zipDir(zip, path, dir, ff);
    }

    /**
     * Reads information from url and write it to zip stream
     *
     * @param url - url with information
     */
    public static void writeHTMLtoZip(ZipOutputStream zip, String fileName, String url) {
        // The URL is first downloaded to a local file named fileName, relative to the working
        // directory. It is then copied into the entry state/<fileName>, and the file is deleted; a
        // failed delete is only logged.
        File file = new File(fileName);
        try {
            FileUtils.copyURLToFile(new URL(url), file);
            InputStream input = FileUtils.openInputStream(file);
            zip.putNextEntry(new ZipEntry("state/" + fileName));
            IOUtils.copyStream(input, zip, false);
            zip.closeEntry();

            if (!file.delete()) {
                log.warn(PlatformError.DELETE_FILE_FAILED, "Couldn't delete the intermediate file %s", file);
            }
        } catch (MalformedURLException e) {
            log.info("The url: %s is malformed.", url);
        } catch (IOException e) {
            log.debug("IOException occured during writing information from url: %s", url);
        }


    }

    /**
     * Works in two passes. The first finds the widest user, group, size, replication and block
     * size strings. The second writes one row per status, with the text columns right-padded and
     * the numeric columns left-padded to those widths.
     */
    public static void listFiles(Writer out, IndexFileStatus... status) 
        throws IOException 
    {
        // Widths start at 1 because a null user or group prints as "-".
        int userLength = 1; // must be at least 1.
        int groupLength = 1;
        long maxSize = 0;
        int blockSizeLength = 0;
        int maxReplication = 1;
        
        // Attempt to sort the output. Note that the status knows if it is a 
        // directory or not.
        Arrays.sort(status);
        
        // The array has already been sorted in place by IndexFileStatus's own ordering, so the
        // caller's varargs array is reordered too.
        for (IndexFileStatus s : status) {
            if (s.getUser() != null) {
                userLength = Math.max(userLength, s.getUser().length());
            }
            if (s.getGroup() != null) {
                groupLength = Math.max(groupLength, s.getGroup().length());
            }
            blockSizeLength = Math.max(blockSizeLength, blockSize(s.getBlockSize()).length());
            maxSize = Math.max(maxSize, s.getSize());
            maxReplication = Math.max(maxReplication, s.getReplication());
        }
        
        // Sizes 5 and 12345 give a width of 5, so the size 5 is printed as four spaces followed by
        // "5".
        int sizeLength = Long.toString(maxSize).length();
        int replicationLength = Long.toString(maxReplication).length();
        
        for (IndexFileStatus s : status) {
            // Each row holds 'd' or '-', the three permission strings ("---" when null), user,
            // group, size, replication, block size and path, separated by single spaces.
            out.append(s.isDirectory() ? 'd' : '-');
            write(out, s.getUserAccess());
            write(out, s.getGroupAccess());
            write(out, s.getOtherAccess());
            out.append(' ');
            rpad(out, getDefaultValue(s.getUser(), "-"), userLength);
            out.append(' ');
            rpad(out, getDefaultValue(s.getGroup(), "-"), groupLength);
            out.append(' ');
            lpad(out, Long.toString(s.getSize()), sizeLength);
            out.append(' ');
            lpad(out, Long.toString(s.getReplication()), replicationLength);
            out.append(' ');
            lpad(out, blockSize(s.getBlockSize()), blockSizeLength);
            out.append(' ');
            out.append(getDefaultValue(s.getPath(), ""));
            out.append('\n');
        }
        
        out.flush();
    }
    
    private static void write(Writer out, IndexFileStatus.Permission value) throws IOException {
        out.append(value != null ? value.repr : "---");
    }

    /**
     * rpad and lpad never truncate. A value longer than len is written whole, and the column
     * simply widens for that row.
     */
    private static void rpad(Writer out, String value, int len) throws IOException {
        out.append(value);
        for (int i = value.length(); i < len; ++i) {
            out.append(' ');
        }
    }

    private static void lpad(Writer out, String value, int len) throws IOException {
        for (int i = value.length(); i < len; ++i) {
            out.append(' ');
        }
        out.append(value);
    }
    
    /**
     * M is 1,048,576 and K is 1,024. Both shifts stay within int range before being widened to
     * long.
     */
    private static final long M = (1 << 20);
    private static final long K = (1 << 10);
    
    /**
     * Picks the largest unit that divides the size exactly. 134217728 gives "128M", 65536 gives
     * "64K", 1000 stays "1000", and zero or a negative size gives "N/A". listFiles uses this same
     * method for both the column width and the printed value, so the two always agree.
     */
    public static String blockSize(long bytes) {
        if (bytes <= 0) {
            return "N/A";
        } else if ((bytes % M) == 0) {
            return Long.toString(bytes / M) + "M";
        } else if ((bytes % K) == 0) {
            return Long.toString(bytes / K) + "K";
        } else {
            return Long.toString(bytes);
        }
    }

    private static <T> T getDefaultValue(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
    
    /**
     * Creates a Hadoop configuration. If the operation fails, returns null on 
     * the assumption that this is a local configuration with no Hadoop 
     * configuration files.
     */
    public static Configuration getHadoopConfiguration() {
        // Any exception is logged as an error and null is returned, so callers must handle a null
        // configuration.
        try {
            return HadoopUtils.instance.getConfiguration();
        } catch (Exception e) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Faild to resolve hadoop configuration");
        }
        return null;
    }
    
    /**
     * Renders the start-up times of the component instances on this node as html.
     */
    public static String startTimesAsHtml() throws BradatoException {    	
        // The TreeMap keeps the qualified component names sorted for the template.
        TreeMap<String,Long> startTimes = new TreeMap<>();
        long totalCompStartTime = 0L;
        com.bradato.app.config.Configuration cfg = Bradato.getInstance().getConfiguration();
        // Only workflows placed on this node are checked, and within them only references that are
        // themselves placed on this node.
        Node n = cfg.getTopology().getNode(Platform.instance.getNodeName());
	    for(Workflow wf : cfg.getWorkflows()){
	    	if(cfg.isWorkflowOnNode(n, wf.getName())){
	    		for( ConfigurationReference ref : wf.getReferences()) {
	    			if(cfg.isComponentOnNode(n, wf.getName(), ref.getName())){
	    				AieSedaComponent sedaComp = Bradato.getInstance().getSedaComponent(wf.getName(), ref.getName());
	        			// Components that are not found, or whose start time is zero or less, are
	        			// left out of both the map and the total.
	        			if(sedaComp!=null && sedaComp.getStartTime() > 0L){
	        				startTimes.put(wf.getQualifiedName(ref), sedaComp.getStartTime());
	        				totalCompStartTime += sedaComp.getStartTime();
	        			}
	    			}
	    		}
    		}
    	}
	    HashMap<String,Object> ctx = new HashMap<String,Object>();
	    ctx.put("startTimes", startTimes);
	    ctx.put("totalComponentStartTime", totalCompStartTime);
	    ctx.put("totalSystemStartTime", Bradato.getInstance().getStartTime());
	    // deltaTime is the system start time minus the sum of the component times. With components
	    // at 200 and 300 and a system time of 1000, it is 500.
	    ctx.put("deltaTime", Bradato.getInstance().getStartTime() -totalCompStartTime);
	    // The template reads the four context keys set above, so renaming a key here requires the
	    // same change in the template.
	    return VelocityUtils.renderLocal("ExportUtils.StartTimesAsHtml.vm",ctx);
    }
    
}
