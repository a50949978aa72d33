/*
 * Describes one file or directory of an index, with its size, replication, owner and access
 * rights, and sorts by path so that a listing comes out in path order with directories first.
 */
package com.bradato.admin.api;

import java.io.Serializable;

/**
 * A file of an index.
 */
public class IndexFileStatus implements Serializable, Comparable<IndexFileStatus> {
    private static final long serialVersionUID = 1L;
    /** Access rights, written as "ls -l" writes them. */
    public enum Permission {
        /**
         * The seven constants cover every mix of read, write and execute except none at all.
         */
        RWX("rwx"), RW("rw-"), RX("r-x"), WX("-wx"), R("r--"), W("-w-"), X("--x");

        public final String repr;

        private Permission(String repr) {
            this.repr = repr;
        }
    }

    /**
     * A zero-length array has no elements to change, so this one instance can serve every empty
     * result.
     */
    public static final IndexFileStatus[] EMPTY_ARRAY = new IndexFileStatus[0];

    private String path;
    private boolean directory;
    private long size;
    private long blockSize;
    private int replication;
    private String user;
    private String group;
    private Permission userAccess;
    private Permission groupAccess;
    private Permission otherAccess;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    /** the size in bytes */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public int getReplication() {
        return replication;
    }

    public void setReplication(int replication) {
        this.replication = replication;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /** null for no access */
    public Permission getUserAccess() {
        return userAccess;
    }

    public void setUserAccess(Permission userAccess) {
        this.userAccess = userAccess;
    }

    public Permission getGroupAccess() {
        return groupAccess;
    }

    public void setGroupAccess(Permission groupAccess) {
        this.groupAccess = groupAccess;
    }

    public Permission getOtherAccess() {
        return otherAccess;
    }

    public void setOtherAccess(Permission otherAccess) {
        this.otherAccess = otherAccess;
    }

    /** Orders by path, a directory before a file of the same path. */
    @Override
    public int compareTo(IndexFileStatus o) {
        // A null path is compared as empty, so it sorts before every other path instead of
        // throwing.
        String p1 = path == null ? "" : path;
        String p2 = o.path == null ? "" : o.path;
        // String order is by UTF-16 code unit and case sensitive, so "Seg" sorts before "idx"
        // because uppercase letters come first.
        int c = p1.compareTo(p2);
        if (c != 0) {
            return c;
        }
        // Reached only for equal paths: a directory and a file both at "idx" give -1 for the
        // directory. Two entries of the same kind give 0, so a sorted set keeps just one of them.
        return directory == o.directory ? 0 : (directory ? -1 : 1);
    }

}
