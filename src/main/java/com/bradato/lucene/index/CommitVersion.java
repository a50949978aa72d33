package com.bradato.lucene.index;

import java.io.IOException;

import org.apache.lucene.index.BradatoIndexWriter;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;

/**
 * Value class for holding the version of an index {@link IndexCommit commit point}. This is a simple long.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Eq",
        justification = "comparison for ordering only")
public final class CommitVersion implements Comparable<CommitVersion> {
    /** An empty commit point. */
    private static final CommitVersion DEFAULT_VERSION = new CommitVersion();

    /** The version number itself. */
    private final long version;

    /**
     * Creates a default commit version intended to mean that the index has no content at all.
     */
    private CommitVersion() {
        this.version = 0;
    }

    /**
     * Parses a string as a hexadecimal index commit point.
     *
     * @param value The value to parse.
     */
    public CommitVersion(final String value) {
        // Null and empty input give version 0, the same as the empty index. Otherwise the text is
        // read as hexadecimal, matching toString. For example, "1f" gives 31.
        if (value == null || value.length() == 0) {
            this.version =  0;
        } else {
            // Long.parseLong throws NumberFormatException on text that is not hex. Values above
            // 7fffffffffffffff also throw.
            this.version = Long.parseLong(value, 16);
        }
    }

    /**
     * Gets the index version for a commit.
     *
     * @param commit The commit to pull an index version of, or null to use a version of zero.
     */
    public CommitVersion(final IndexCommit commit) throws IOException {
        if (commit == null) {
            this.version = 0;
        } else if (commit instanceof BradatoIndexCommit) {
            this.version = ((BradatoIndexCommit) commit).getVersion();
        } else {
            this.version = BradatoIndexWriter.readCommitVersion(commit.getDirectory(), commit.getSegmentsFileName());
        }
    }

    /**
     * Gets the index version for a directory and segments file.
     *
     * @param dir The directory to check.
     * @param segmentsFileName The segments file name to read to get the version from.
     */
    public CommitVersion(final Directory dir, final String segmentsFileName) throws IOException {
        this.version = BradatoIndexWriter.readCommitVersion(dir, segmentsFileName);
    }

    /**
     * Returns true if this is the default version, which indicates the index is empty.
     *
     * @return True if this is the empty commit point, false otherwise.
     */
    public boolean isEmpty() {
        return this.version == 0;
    }

    /**
     * Gets the version as a long.
     *
     * @return The version as a long.
     */
    public long getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        return Long.toString(this.version, 16);
    }

    @Override
    public int hashCode() {
        // Drops the upper 32 bits, so versions differing only there share a hash.
        return (int) this.version;
    }

    /**
     * Returns true if this commit version is equal to the provided commit version.
     *
     * @param other The version to compare to.
     * @return True if the two are the same, false otherwise.
     */
    public boolean equals(final CommitVersion other) {
        // This overloads equals instead of overriding equals(Object). Hash-based collections still
        // use identity equality from Object.
        return compareTo(other) == 0;
    }

    @Override
    public int compareTo(final CommitVersion other) {
        if (this.version < other.version) {
            return -1;
        }

        if (this.version > other.version) {
            return 1;
        }

        return 0;
    }

    /**
     * Compares to a segments file version for an index directory.
     *
     * @param infos The segments info.
     * @return Negative if this version is less than the segments version, 0 if they are equal, positive if this is larger.
     */
    public int compareTo(final SegmentInfos infos) {
        final long v = infos.getVersion();
        if (this.version < v) {
            return -1;
        }

        if (this.version > v) {
            return 1;
        }

        return 0;
    }

    /**
     * Compares to another bradato index commit.
     *
     * @param commit The commit to compare to.
     * @return Negative if this version is less than the commit, 0 if they are equal, positive if this is larger.
     */
    public int compareTo(final BradatoIndexCommit commit) {
        // A null commit stands for the empty index. Version 0 compares equal to it, and any other
        // value is greater, including a negative one.
        if (commit != null) {
            final long v = commit.getVersion();
            if (this.version < v) {
                return -1;
            }

            if (this.version > v) {
                return 1;
            }
        } else if (this.version == 0) {
            return 0;
        } else {
            // non-zero is always greater than an empty commit
            return 1;
        }

        return 0;
    }

    /**
     * Gets the default commit version.
     *
     * @return The default commit version.
     */
    public static CommitVersion getDefault() {
        return DEFAULT_VERSION;
    }
}
