/*
 * Maps an integer index to a precomputed score, with a default score for any index past the end. A
 * table is built either from an explicit score array, which is copied, or from a list of segments.
 * Each segment fills a run of entries by linear interpolation between its start and end scores, in
 * the direction selected by the ascending flag. normalize scales every score by a factor into a
 * new table.
 */
package com.bradato.lucene.search.relevancy;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ScoreTable implements Serializable {
    private final float[] table;
    private final float defaultScore;
    private final int tableSize;
    private final float maxScore;
    private final int segmentCount;
    private final ScoreTableType type;
    private final List<Segment> segments;

    public ScoreTable(ScoreTableType type, float[] table, float defaultScore, float maxScore) {
        this.type = type;
        // Copies the array, so later changes by the caller do not alter the table.
        this.table = Arrays.copyOf(table, table.length);
        this.tableSize = table.length;
        this.defaultScore = defaultScore;
        this.maxScore = maxScore;
        // An array-built table has no segments, so segments() returns 0 for it.
        this.segmentCount = 0;
        this.segments = null;
    }

    /**
     * Multiplies every entry, the default and the max by norm. The result is array-built, so it
     * keeps the type but has segmentCount 0.
     */
    public ScoreTable normalize(float norm) {
        float[] newTable = new float[this.table.length];

        for(int i = 0; i < this.table.length; ++i) {
            newTable[i] = this.table[i] * norm;
        }

        return new ScoreTable(this.type, newTable, this.defaultScore * norm, this.maxScore * norm);
    }

    public ScoreTable(ScoreTableType type, List<Segment> segments) {
        this(type, segments, type.ascending());
    }

    /**
     * defaultScore becomes the last segment's end score. maxScore becomes the largest min or max
     * score of any segment and never drops below 0, because it starts at 0. An empty list gives an
     * empty table with default 0 and max 0.
     */
    public ScoreTable(ScoreTableType type, List<Segment> segments, boolean ascending) {
        this.segments = segments;
        int size = 0;

        for (Segment segment : segments) {
            size += segment.getCount();
        }

        this.table = new float[size];
        float end = 0.0F;
        int value = 0;
        float max = 0.0F;

        for (Segment segment : segments) {
            float start = segment.getScoreStart(ascending);
            end = segment.getScoreEnd(ascending);
            // Entries step from start toward end without reaching it. For example, a segment with
            // count 4, start 0 and end 1 has delta 0.25 and yields 0, 0.25, 0.5 and 0.75.
            float delta = (end - start) / (float)segment.getCount();

            for(int i = 0; i < segment.getCount(); ++i) {
                this.table[value++] = start + delta * (float)i;
            }

            max = Math.max(max, Math.max(segment.getMinScore(), segment.getMaxScore()));
        }

        this.type = type;
        this.defaultScore = end;
        this.maxScore = max;
        this.tableSize = this.table.length;
        this.segmentCount = segments.size();
    }

    public int segments() {
        return this.segmentCount;
    }

    public float getMaxScore() {
        return this.maxScore;
    }

    /**
     * Any value at or past tableSize gets defaultScore, so a segment-built table holds the last
     * segment's end score from that point on.
     */
    public float score(int value) {
        return value < this.tableSize ? this.table[value] : this.defaultScore;
    }

    public List<Segment> getSegments() {
        return Collections.unmodifiableList(this.segments);
    }

    /**
     * Hashes only the derived values and never the segment list, which keeps it consistent with
     * equals.
     */
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = 31 * result + Float.floatToIntBits(this.defaultScore);
        result = 31 * result + Float.floatToIntBits(this.maxScore);
        result = 31 * result + this.segmentCount;
        result = 31 * result + Arrays.hashCode(this.table);
        result = 31 * result + (this.type == null ? 0 : this.type.hashCode());
        return result;
    }

    /**
     * Two tables are equal when their default, max, segment count, scores and type all match;
     * their segment lists are not compared.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof ScoreTable)) {
            return false;
        } else {
            ScoreTable other = (ScoreTable)obj;
            if (Float.floatToIntBits(this.defaultScore) != Float.floatToIntBits(other.defaultScore)) {
                return false;
            } else if (Float.floatToIntBits(this.maxScore) != Float.floatToIntBits(other.maxScore)) {
                return false;
            } else if (this.segmentCount != other.segmentCount) {
                return false;
            } else if (!Arrays.equals(this.table, other.table)) {
                return false;
            } else {
                return this.type == other.type;
            }
        }
    }
}
