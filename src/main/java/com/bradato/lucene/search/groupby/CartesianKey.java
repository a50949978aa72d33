/*
 * Builds composite group keys from several fields by emitting one keyed row for every combination
 * of the values collected on each field. Each level is a FieldKey whose keys, count and iter are
 * read directly. collectKey steps through the levels like an odometer, joining one value per level
 * into a shared buffer. The buffer starts with a header holding, for each level, a four-byte end
 * position of that level's bytes, and each joined key goes to the writer.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.document.FieldContext;
import com.bradato.lucene.util.BinaryUtils;

import java.io.IOException;

import org.apache.lucene.util.BytesRefBuilder;

final class CartesianKey implements GroupKey{

    private final FieldKey[] levels;
    private final BytesRefBuilder buffer = new BytesRefBuilder();
    private final int dataOffset;
    
    public CartesianKey(FieldContext fields) throws IOException {
        levels = new FieldKey[fields.size()];
        for(int i = 0; i < levels.length; i++) {
            levels[i] = new FieldKey(fields.get(i));
        }
        // The header takes four bytes per level, so with 3 levels the value bytes start at byte
        // 12.
        this.dataOffset = 4*levels.length;
    }
    
    @Override
    public void init(GroupWriter writer) throws IOException {
    }
    
    @Override
    public void collectKey(GroupWriter writer, float score, int[] ports, int[] docs) throws IOException {
        for(FieldKey level : levels) {
            level.iter = 0;
            // A level with no values counts as one empty value, so the product is never empty and
            // the row is still written once. FieldKey always allocates keys[0], so it exists here.
            if(level.count == 0) {
                level.keys[0].length = 0;
                level.count = 1;
            }
        }
        for(;;) {
            buffer.clear();
            // Clearing and then setting the length reserves the header bytes before any value is
            // appended.
            buffer.setLength(dataOffset);
            for(int i = 0; i < levels.length; i++) {
                FieldKey level = levels[i];
                buffer.append(level.keys[level.iter]);
                // Stores the end offset after appending level i. With an 8-byte header and values
                // of length 3 and 5, the header gets 11 and 16.
                BinaryUtils.encode(buffer.length(), buffer.bytes(), i*4);
            }
            writer.addRow(buffer.get(), score, ports, docs);
            // The last level advances fastest. A level that runs past its count restarts at 0 and
            // carries into the level to its left. When the first level runs out, every combination
            // has been written, so counts 2 and 3 give 6 rows.
            for(int i = levels.length - 1; i >= 0; i--) {
                levels[i].iter++;
                if(levels[i].iter < levels[i].count) {
                    break;
                } else if(i != 0) {
                    levels[i].iter = 0;
                } else {
                    return;
                }
            }
        }
    }
    
    @Override
    public void reset() {
        for(int i = 0; i < levels.length; i++) {
            levels[i].reset();
        }
    }
}
