package com.bradato.lucene.codecs;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.codecs.Codec;
import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.store.DataInput;

/**
 * Utilities to help with codec classloading.
 *  
 */
public final class CodecUtils {
    /** No instances */
    private CodecUtils() { }
    
    /**
     * Forces loading of the Bradato codec.
     */
    public static void initialize() {
        // Called for its side effect of loading the codec through the reordered class loader; the
        // result is discarded.
        CodecUtils.forName("Bradato50");
    }
    
    /**
     * Run codec forName on the current thread.
     * 
     * The Thread's ContextClassLoader is temporarily replaced during execution
     * so that non lucene jars are searched first.
     * 
     * @param name Name used to call forName(name);
     */
    public static Codec forName(String name) {
        // The caller's loader is saved so the finally block restores it even when forName throws.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // creating our custom classloader requires privileges
            ClassLoader loader = AccessController.doPrivileged(new CodecUtils.CreateClassLoader(cl));
            Thread.currentThread().setContextClassLoader(loader);
            // Codec SPI lookup uses the context loader, so it sees the reordered resource list.
            return Codec.forName(name);
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
    
    /**
     * Read the codec name.
     * 
     * @param in input positioned at the codec header
     * @return the codec name following the header magic
     * @throws IOException if the header magic is invalid
     */
    public static String readCodecName(DataInput in) throws IOException {
        // Reads only the magic and the name; the version and the rest of the header stay unread.
        final int actualMagic = in.readInt();
        if (actualMagic != CodecUtil.CODEC_MAGIC) {
            throw new IOException("Invalid Codec Header: 0x" + Integer.toHexString(actualMagic));
        } else {
            return in.readString();
        }
    }
    
    /**
     * Privileged action creating the codec sensitive classloader.
     */
    private static class CreateClassLoader implements PrivilegedAction<ClassLoader> { 
        private final ClassLoader base;
        
        /**
         * Wrap base in our codec sensitive classloader.
         * 
         * @param base parent classloader
         */
        public CreateClassLoader(ClassLoader base) {
            this.base = base;
        }
        
        @Override
        public ClassLoader run() {
            return new CodecClassLoader(base);
        }
    };
    
    /**
     * Reorder search for codec name jars.
     */
    private final static class CodecClassLoader extends ClassLoader {     
        public CodecClassLoader(ClassLoader parent) {
            super(parent);
        }
        
        @Override
        public Enumeration<URL> getResources(final String name) throws IOException {
            // Resource lookup order sets which META-INF/services entries SPI sees first.
            final Enumeration<URL> urls = super.getResources(name);
            
            // Duplicate the list, getting lucene cores pulled to end.
            List<URL> primary = new ArrayList<URL>();
            List<URL> lucene = new ArrayList<URL>();
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // Any URL whose path contains "lucene-" is moved to the end, so other jars'
                // service entries win; relative order within each group is kept.
                if (url.getPath().contains("lucene-")) {
                    lucene.add(url);
                } else {
                    primary.add(url);
                }
            }
            
            primary.addAll(lucene);
            
            // The whole enumeration is buffered first, so the result is a snapshot of the parent's
            // URLs.
            return new IteratorEnum<URL>(primary.iterator());
        } 
    }
    
    /**
     * Adapts iterator to enumerator.
     *
     * @param <T> Type of Object being enumerated
     */
    private final static class IteratorEnum<T> implements Enumeration<T> {
        private final Iterator<T> iter;
        
        public IteratorEnum(Iterator<T> iter) {
            this.iter = iter;
        }
        
        @Override
        public boolean hasMoreElements() {
            return iter.hasNext();
        }
        
        @Override
        public T nextElement() {
            return iter.next();
        }
    }
}
