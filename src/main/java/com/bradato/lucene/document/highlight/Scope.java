/*
 * Models named text regions as a tree linked through nextSibling and firstChild, ordered by
 * character offset. add places a new region into a sibling chain, nesting it inside or around
 * existing regions and returning the chain's new head. encode then walks the tree, writing text
 * between offsets and calling the encoder's start and end hooks. valueOf and save store a region
 * as name, start, length and depth, with an empty name standing for a Separator.
 */
package com.bradato.lucene.document.highlight;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public class Scope implements Comparable<Scope> {

  public final String name;
  public final int startOffset;
  public final int endOffset;
  public final int depth;

  public Scope nextSibling = null;
  public Scope firstChild  = null;

  public Scope(String name, int startOffset, int endOffset, int depth) {
    this.name = name;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.depth = depth;
  }

  /**
   * Example: Scope("p", 10, 25, 2) is saved as "p", 10, 15, 2 and read back with endOffset 15 + 10
   * = 25; a Separator writes only an empty name and its offset.
   */
  public static Scope valueOf(DataInput input) throws IOException {
    String name = input.readString();
    if (name.length() != 0) {
      int startOffset = input.readVInt();
      int endOffset = input.readVInt() + startOffset;
      int depth = input.readVInt();
      return new Scope(name, startOffset, endOffset, depth);
    } else {
      return new Separator(input.readVInt());
    }
  }

  public void save(DataOutput output) throws IOException {
    if (name != null) {
      output.writeString(name);
      output.writeVInt(startOffset);
      output.writeVInt(endOffset - startOffset);
      output.writeVInt(depth);
    } else {
      output.writeString("");
      output.writeVInt(startOffset);
    }
  }

  @Override
  public int compareTo(Scope other) {
    if (this.depth != other.depth) {
      return Integer.compare(other.depth, this.depth);
    }

    if (this.endOffset != other.endOffset) {
      return Integer.compare(other.endOffset, this.endOffset);
    }

    return Integer.compare(other.startOffset, this.startOffset);
  }

  public final Scope add(Scope scope) {
    return add(scope, 0);
  }

  /**
   * Returns the head of the chain starting at this, which becomes scope when it is placed before
   * the first node. scopeDepth counts recursion into child chains and only feeds the overflow
   * message.
   */
  public final Scope add(Scope scope, final int scopeDepth) {
    try {
      Scope prevSibling = null;
      Scope cursor = this;

      do {
        if (scope.endOffset <= cursor.startOffset) {
          scope.nextSibling = cursor;
          if (prevSibling != null) {
            prevSibling.nextSibling = scope;
            return this;
          } else {
            return scope;
          }
        } else if (scope.startOffset == cursor.startOffset && scope.endOffset == cursor.endOffset && scope.depth < cursor.depth) {
          scope.firstChild = cursor;
          scope.nextSibling = cursor.nextSibling;
          cursor.nextSibling = null;
          if (prevSibling != null) {
            prevSibling.nextSibling = scope;
            return this;
          } else {
            return scope;
          }
        } else if (scope.startOffset < cursor.endOffset) {
          if (scope.startOffset >= cursor.startOffset && scope.endOffset <= cursor.endOffset) {
            cursor.firstChild = (cursor.firstChild != null) ? cursor.firstChild.add(scope, scopeDepth + 1) : scope;
            return this;
          } else if (scope.startOffset <= cursor.startOffset && scope.endOffset >= cursor.endOffset) {
            Scope s = cursor;
            while (true) {
              if (s.nextSibling == null || s.nextSibling.endOffset > scope.endOffset || s.nextSibling.startOffset >= scope.endOffset) {
                break;
              }
              s = s.nextSibling;
            }

            // The next sibling starts inside scope but ends after it, so scope cannot nest cleanly
            // and is dropped.
            if (s.nextSibling != null && scope.endOffset > s.nextSibling.startOffset) {
              return this;
            }

            scope.nextSibling = s.nextSibling;
            s.nextSibling = null;
            scope.firstChild = cursor;
            if (prevSibling != null) {
              prevSibling.nextSibling = scope;
              return this;
            } else {
              return scope;
            }
          } else {
            // Partial overlap with cursor; the scope is not inserted.
            return this;
          }
        } else {
          prevSibling = cursor;
          cursor = cursor.nextSibling;
        }
      } while (cursor != null);

      // prevSibling is set here because the loop only runs out through the advancing branch: scope
      // starts after every sibling and is appended.
      prevSibling.nextSibling = scope;
      return this;
    } catch (StackOverflowError error) {
      throw new RuntimeException("Scope Overflow Error: depth=" + scopeDepth);
    }
  }

  protected void startScope(Encoder output, boolean inMatch) {
    output.startScope(name);
  }

  protected void endScope(Encoder output, boolean inMatch) {
    output.endScope(name);
  }

  protected boolean isMatch() {
    return false;
  }

  public final int encode(Encoder output, Fragment text, int pos) {
    return encode(output, text, pos, false);
  }

  private int startScope(Encoder output, Fragment text, int pos, boolean inMatch) {
    // text is null when only the scope structure is rendered
    if (text != null) {
      output.encode(text.substring(pos, this.startOffset));
    }
    startScope(output, inMatch);
    return this.startOffset;
  }

  private int endScope(Encoder output, Fragment text, int pos, boolean inMatch) {
    if (text != null) {
      output.encode(text.substring(pos, this.endOffset));
    }
    endScope(output, inMatch);
    return this.endOffset;
  }

  protected final int encode(Encoder output, Fragment text, int pos, boolean inMatch) {
    Scope s = this;
    while (s != null) {
      pos = s.startScope(output, text, pos, inMatch);
      if (s.firstChild != null) {
        pos = s.firstChild.encode(output, text, pos, inMatch || s.isMatch());
      }
      pos = s.endScope(output, text, pos, inMatch);

      s = s.nextSibling;
    }

    return pos;
  }

  @Override
  public final String toString() {
    Encoder buffer = new Encoder("highlight", "match");

    buffer.write("(");
    encode(buffer, null, 0);
    buffer.write(")");

    return buffer.toString();
  }
}
