/*
 * Keeps named transaction logs as files directly under one base directory of a Hadoop FileSystem,
 * so the rest of the engine can list, create, append to, read and delete them through the
 * TransactionStorage contract. The base directory is created on demand by list, create and append;
 * open, exists and remove assume it already exists. Outputs wrap an FSDataOutputStream and map
 * sync to hflush, while inputs wrap an FSDataInputStream for positioned, big-endian reads. Listing
 * either accepts every child or only names starting with a prefix.
 */
package com.bradato.lucene.store.hadoop;

import com.bradato.lucene.store.TransactionStorage;

import java.io.IOException;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class HadoopTransactionStorage extends TransactionStorage {
  private final FileSystem fileSystem;
  private final Path basePath;

  public HadoopTransactionStorage( FileSystem fileSystem, Path basePath){
    this.fileSystem = fileSystem;
    this.basePath = basePath;
  }

  @Override
  public long ramBytesUsed() {
    // Reports space used on the file system by the whole base directory subtree, not heap memory;
    // any failure, including file systems that do not support content summaries, yields 0.
    try {
      final ContentSummary status = fileSystem.getContentSummary(basePath);
      return status != null ? status.getSpaceConsumed() : 0L;
    } catch (Throwable e) {
      // either not implemented or IOException
      return 0L;
    }
  }

  @Override
  public Checkpoint[] list(String prefix) throws IOException {
    // Creating the directory first means listing a store that has never been written returns an
    // empty array instead of failing because the directory is missing.
    this.fileSystem.mkdirs(basePath);
    PathFilter filter = prefix != null ? new LogFilter(prefix): DEFAULT_PATH_FILTER;
    final FileStatus[] logs = fileSystem.listStatus(this.basePath, filter);
    if(logs == null || logs.length == 0){
      return new Checkpoint[0];
    } else {
      // Entries keep the order listStatus returned; nothing here sorts them by name.
      Checkpoint[] result = new Checkpoint[logs.length];
      for(int i=0; i<logs.length; i++){
        // Each checkpoint takes the file's last path component and its length in bytes, so a
        // prefix "tx" with a 120-byte file "tx_7" gives ("tx_7", 120).
        result[i] = new Checkpoint(logs[i].getPath().getName(), logs[i].getLen());
      }
      return result;
    }
  }

  @Override
  public void remove(String name) throws IOException {
    final Path path = new Path(this.basePath, name);
    // Non-recursive delete; false means either nothing was there or the delete did not happen, and
    // the exists check tells these apart so a missing file is treated as already removed.
    if(fileSystem.delete(path, false)){
      return;
    }
    if(fileSystem.exists(path)){
      throw new IOException("Failed to delete: "+path);
    }
  }


  @Override
  public HadoopOutput create(String name) throws IOException {
    this.fileSystem.mkdirs(basePath);
    // FileSystem.create(Path) overwrites an existing file of the same name, so any earlier log
    // content under that name is lost.
    return new HadoopOutput(fileSystem.create(new Path(this.basePath, name)));
  }

  @Override
  public HadoopOutput append(String name) throws IOException {
    this.fileSystem.mkdirs(basePath);
    Path path = new Path(basePath, name);
    // Append is used only for an existing file; a missing one is created instead, so callers can
    // append to a name that was never created.
    if(fileSystem.exists(path)){
      return new HadoopOutput(fileSystem.append(path));
    } else {
      return new HadoopOutput(fileSystem.create(path));
    }
  }


  protected static class HadoopOutput extends TransactionStorage.TransactionOutput {
    private final FSDataOutputStream out;

    public HadoopOutput(FSDataOutputStream out){
      this.out = out;
    }

    @Override
    public long getPos() throws IOException {
      return out.getPos();
    }

    @Override
    public void sync() throws IOException {
      // hflush pushes buffered bytes out so new readers can see them; it does not request an
      // on-disk sync the way hsync does.
      out.hflush();
    }

    @Override
    public void write(int value) throws IOException {
      // Only the low 8 bits of the int are written, so 0x1FF is stored as 0xFF.
      out.writeByte((byte)value);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
      out.write(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
      out.close();
    }
  }



  @Override
  public HadoopInput open(String name) throws IOException {
    return new HadoopInput(this.fileSystem, new Path(this.basePath, name));
  }

  @Override
  public boolean exists(String name) throws IOException {
    return this.fileSystem.exists(new Path(this.basePath, name));
  }

  /**
   * The stream is opened in the constructor, so open fails at once for a missing file rather than
   * on the first read.
   */
  protected class HadoopInput extends TransactionStorage.TransactionInput {
    private final Path path;
    private final FSDataInputStream in;

    public HadoopInput(FileSystem fs, Path path) throws IOException {
      this.path = path;
      this.in = fs.open(path);
    }

    @Override
    public long getPos() throws IOException {
      return in.getPos();
    }

    @Override
    protected void seekInternal(long pos) throws IOException {
      in.seek(pos);
    }

    @Override
    protected void readBytes(byte[] buffer, int offset, int length) throws IOException {
      // readFully either fills all length bytes or throws an EOFException; it never returns a
      // short read.
      in.readFully(buffer, offset, length);
    }

    @Override
    protected int readUnsignedShort() throws IOException {
      // Reads two bytes big-endian and returns them as a value from 0 to 65535.
      return in.readUnsignedShort();
    }

    @Override
    protected int readInt() throws IOException {
      return in.readInt();
    }

    @Override
    protected byte readByte() throws IOException {
      return in.readByte();
    }

    @Override
    public void close() throws IOException {
      in.close();
    }

    @Override
    public String toString() {
      // The full path is returned so messages about this input name the file being read.
      return this.path.toString();
    }
  }

  private static final PathFilter DEFAULT_PATH_FILTER = new DefaultPathFilter();

  private static final class DefaultPathFilter implements PathFilter {
    @Override
    public boolean accept(Path path) {
      return true;
    }
  }

  private static final class LogFilter implements PathFilter {
    private final String prefix;
    public LogFilter(String prefix){
      this.prefix = prefix;
    }

    @Override
    public boolean accept(Path path) {
      // Only the final name component is matched, so prefix "tx" accepts "tx_12" but not "old_tx".
      return path.getName().startsWith(this.prefix);
    }
  }
}
