/*
 * Each mode sets whether an engine indexes and searches; indexing modes are named "writer", the
 * rest "searcher", so READONLY.engineName("u1", 3) gives "searcher-part3-u1".
 */
package com.bradato.platform.engine;

public enum EngineMode {
    READWRITE(true, true),
    WRITEONLY(true, false),
    READONLY(false, true),
    STANDALONE(true, true);
    

    public final String name;
    public final boolean indexer;
    public final boolean searcher;
    
    private EngineMode(boolean indexer, boolean searcher) {
        this.indexer = indexer;
        this.searcher = searcher;
        this.name = indexer ? "writer" : "searcher";
    }

    public String engineName(String uuid, int partId) {
        return name + "-part" + partId + "-" + uuid;
    }
    
}
