/*
 * One sorted run spilled to a temp file: its first entry stays in memory as the top, the rest are
 * written as pairs of ints and read back one at a time.
 */
package com.bradato.lucene.search.stream;

import com.bradato.lucene.store.TempFile;

import java.io.IOException;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

public final class ScoreDocReader extends ScoreDocBuffer {

  private final TempFile datFile;
  private long datOffset = 0;

  public ScoreDocReader(TempFile datFile, ScoreDocArray data) throws IOException {
    super(data.malloc);
    this.datFile = datFile;
    size = data.size;
    cursor = 0;
    topScore = data.scores[0];
    topDoc = data.docs[0];

    IndexOutput output = datFile.getOutput();
    datOffset = output.getFilePointer();
    // Entry 0 is already held in the top fields, so a run of 3 writes 2 records, 16 bytes.
    for(int i = 1; i < size; i++){
      output.writeInt(data.docs[i]);
      output.writeInt(Float.floatToIntBits(data.scores[i]));
    }
  }

  @Override
  public boolean next() throws IOException {
    cursor ++;
    if(cursor < size){
      // Seeks to this run's own position on each read, since several runs share one file and their
      // reads interleave.
      IndexInput input = datFile.seek(datOffset);
      topDoc = input.readInt();
      topScore = Float.intBitsToFloat(input.readInt());
      datOffset = input.getFilePointer();
      return true;
    } else {
      return false;
    }
  }

}
