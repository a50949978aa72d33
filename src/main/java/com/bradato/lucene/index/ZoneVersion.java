package com.bradato.lucene.index;

import com.bradato.util.parser.StringParser;
import com.bradato.util.parser.StringParser.TokenType;
import com.bradato.util.parser.StringParserFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class contains the major and minor commit versions (collectively a {@link CommitVersion}) information
 * required to uniquely identify zone versions for cluster node synchronization.
 */
public final class ZoneVersion implements Comparable<ZoneVersion> {

    /** Default version. */
    private static final ZoneVersion[] DEFAULT_VERSION = new ZoneVersion[0];

    /** The zone name. */
    protected final String zone;

    /** The major version. */
    protected final CommitVersion major;

    /** The minor version. */
    protected final CommitVersion minor;

    /**
     * Construct a zone version for the specified zone.
     *
     * @param zone The zone.
     */
    public ZoneVersion(final Zone zone) {
        // The major version is the search role's version, and the minor version is the real-time
        // fields role's version.
        this(zone.getName(), zone.getVersion(IndexRole.SEARCH), zone.getVersion(IndexRole.REALTIME_FIELDS));
    }

    /**
     * Construct a zone version for the specified zone.
     *
     * @param zone The zone context.
     */
    public ZoneVersion(final ZoneContext zone) {
        // Missing readers give the default version through ZoneReader.getVersion.
        this(zone.getName(), ZoneReader.getVersion(zone.getIndexReader()), ZoneReader.getVersion(zone.getRealTimeFields()));
    }

    /**
     * Create a zone version.
     *
     * @param zone The zone name.
     * @param major The major version.
     * @param minor The minor version.
     */
    public ZoneVersion(final String zone, final CommitVersion major, final CommitVersion minor) {
        this.zone = zone;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Get the zone name.
     * @return The zone name.
     */
    public String getName() {
        return this.zone;
    }

    /**
     * Get the major version.
     *
     * @return The major version.
     */
    public CommitVersion getMajor() {
        return this.major;
    }

    /**
     * Get the minor version.
     *
     * @return The minor version.
     */
    public CommitVersion getMinor() {
        return this.minor;
    }

    /**
     * Get the major version or null.
     *
     * @param commit A commit.
     * @return The major version or null.
     */
    public static CommitVersion getMajor(final ZoneVersion commit) {
        return (commit != null) ? commit.major : null;
    }

    /**
     * Get the minor version or null.
     *
     * @param commit A commit.
     * @return The minor version or null.
     */
    public static CommitVersion getMinor(final ZoneVersion commit) {
        return (commit != null) ? commit.minor : null;
    }

    /**
     * Determine whether the version is empty (all zero).
     *
     * @return True if both the major and minor versions are empty.
     */
    public boolean isEmpty() {
        // Both parts must be non-null here. The constructor does not check for null.
        return this.major.isEmpty() && this.minor.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return this.zone.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return toString(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof ZoneVersion) {
            return compareTo((ZoneVersion)o) == 0;
        } else {
            return false;
        }
    }

    /**
     * The comparison is performed by comparing the zone name first, then the major version and then the minor version.
     *
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final ZoneVersion o) {
        if (o != null) {
            int c = this.zone.compareTo(o.zone);
            if (c == 0) {
                c = this.major.compareTo(o.major);
                if (c == 0) {
                    c = this.minor.compareTo(o.minor);
                }
            }
            return c;
        } else {
            // Any version sorts above null. compare relies on this to count a zone present on only
            // one side.
            return 1;
        }
    }

    /**
     * Get a list of the zone versions.
     *
     * @param snapshot A collection of zone versions.
     * @return The zone version string.
     */
    public static String toString(final Collection<ZoneVersion> snapshot) {
        // The shared empty array serves only as a type token for toArray.
        return toString(snapshot.toArray(DEFAULT_VERSION));
    }

    /**
     * Get a list of the zone versions.
     *
     * @param version An array of zone versions.
     * @return The zone version string.
     */
    public static String toString(final ZoneVersion... version) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        if ((version != null) && (version.length > 0)) {
            int count = 0;
            for (final ZoneVersion v : version) {
                // Empty versions are left out entirely, and an empty minor is omitted. For
                // example, zone a with major 3 and an empty minor prints as [a=3].
                if (!v.isEmpty()) {
                    if (count > 0) {
                        buffer.append(';');
                    }
                    buffer.append(v.zone).append('=').append(v.major);
                    if (!v.minor.isEmpty()) {
                        buffer.append(',').append(v.minor);
                    }
                    ++count;
                }
            }
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Compare two zone snapshots.
     *
     * @param a A snapshot.
     * @param b A snapshot.
     * @return Positive if a is greater, negative if a is less, or zero if equal.
     */
    public static int compare(final ZoneVersion[] a, final ZoneVersion[] b) {
        // Each zone is counted from both sides, so a zone that differs adds twice to the same
        // counter.
        int lt = 0;
        int gt = 0;

        for (final ZoneVersion z : a) {
            final int cmp = z.compareTo(getVersion(b, z.zone));
            if (cmp > 0) {
                ++gt;
            } else if (cmp < 0) {
                ++lt;
            }
        }

        for (final ZoneVersion z : b) {
            final int cmp = z.compareTo(getVersion(a, z.zone));
            if (cmp > 0) {
                ++lt;
            } else if (cmp < 0) {
                ++gt;
            }
        }

        // Any lt count makes the result -1 unless gt is strictly larger. For example, gt=2 and
        // lt=2 gives -1.
        if (gt > lt) {
            return 1;
        } else if (lt > 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Get a zone version for a particular zone.
     *
     * @param zones An array of zone versions.
     * @param name A zone name.
     * @return The zone version or null.
     */
    public static ZoneVersion getVersion(final ZoneVersion[] zones, final String name) {
        if (zones != null) {
            for (final ZoneVersion zone : zones) {
                // Returns the first entry with that name. A null name throws NullPointerException.
                if (name.equals(zone.zone)) {
                    return zone;
                }
            }
        }
        return null;
    }

    /** Parser factory used to parse a version string. */
    private static final StringParserFactory parserFactory = new StringParserFactory(TokenType.LSQUARE, TokenType.RSQUARE, TokenType.COMMA, TokenType.SEMICOLON, TokenType.EQ);

    /**
     * Get the zone versions of the specified zone contexts.
     *
     * @param zones The zone contexts.
     * @return The zone version array, or the default version if no zones are given.
     */
    public static ZoneVersion[] valueOf(final ZoneContext... zones) {
        if ((zones != null) && (zones.length > 0)) {
            final ZoneVersion[] result = new ZoneVersion[zones.length];
            for (int i = 0; i < zones.length; ++i) {
                result[i] = new ZoneVersion(zones[i]);
            }
            return result;
        } else {
            return getDefaultVersion();
        }
    }

    /**
     * Parse a zone version array.
     *
     * @param value A version string.
     * @return The zone version array.
     */
    public static ZoneVersion[] valueOf(final String value) {
        final StringParser parser = parserFactory.getParser(value);

        parser.require(TokenType.LSQUARE);

        // "[]" parses to an empty array. Otherwise the input is one or more entries of the form
        // zone=major[,minor] separated by ';'.
        if (parser.expect(TokenType.RSQUARE)) {
            return new ZoneVersion[0];
        } else {
            final List<ZoneVersion> result = new ArrayList<ZoneVersion>();
            do {
                final String zone = parser.readString();
                parser.require(TokenType.EQ);
                final CommitVersion major = parseCommitVersion(parser.readString());
                if (parser.expect(TokenType.COMMA)) {
                    final CommitVersion minor = parseCommitVersion(parser.readString());
                    result.add(new ZoneVersion(zone, major, minor));
                } else {
                    // A missing minor version becomes the default version, matching how toString
                    // omits an empty minor.
                    result.add(new ZoneVersion(zone, major, CommitVersion.getDefault()));
                }
            } while (parser.expect(TokenType.SEMICOLON));
            parser.require(TokenType.RSQUARE);
            return result.toArray(DEFAULT_VERSION);
        }
    }

    /**
     * Get the default version.
     *
     * @return The default version.
     */
    public static ZoneVersion[] getDefaultVersion() {
        return DEFAULT_VERSION;
    }

    /**
     * Parse a commit version.
     *
     * @param value A version string.
     * @return The version object.
     */
    public static CommitVersion parseCommitVersion(final String value) {
        return new CommitVersion(value);
    }

}
