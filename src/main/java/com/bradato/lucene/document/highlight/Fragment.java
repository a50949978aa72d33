package com.bradato.lucene.document.highlight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/** A section of the text with at least one token match.
 * <p>
 * Optionally contains the range to render the text for and all additional markup.
 */
public class Fragment implements Comparable<Fragment> {
  /** Constant empty list. */
  public static final Fragment[] EMPTY_ARRAY = new Fragment[0];

  /** The markup information to show for the fragment's text. */
  protected final ArrayList<Scope> scopes = new ArrayList<Scope>();
  /** The feed port of this fragment's source document. */
  protected int port = 0;
  /** The doc id of this fragment's source document. */
  protected int doc = 0;
  /** Shared shortcut text of the fragment. */
  protected String text = null;
  /** Token matches within the fragment. */
  protected Match[] matches = Match.EMPTY_ARRAY;
  /** Score of the fragment. */
  protected float score;
  /** Start of the returned chunk of text. */
  protected int startOffset;
  /** End of the returned chunk of text. */
  protected int endOffset;
  /** Length of the unrendered prefix in the cached text. */
  protected int prefixLength = 0;
  /** If false the real fragment ends here. */
  protected boolean more = true;
  /** Marker for the fragment placement if there are duplicates.  */
  protected transient boolean duplicate;
  /** Cached set of duplicate detection keys. */
  protected transient Set<BytesRef> dupKey = null;

  /** Initialize an empty fragment. */
  public Fragment() {
  }

  /**
   * Store the fragment.
   *
   * @param output  sink for writing.
   */
  public void save(DataOutput output) throws IOException {
    output.writeVInt(port);
    output.writeVInt(doc);
    // A null text is stored as an empty string, so valueOf never restores null.
    output.writeString(text != null ? text : "");
    // Raw float bits round-trip the score exactly, including NaN and infinities.
    output.writeInt(Float.floatToIntBits(score));
    output.writeVInt(startOffset);
    output.writeVInt(endOffset);
    output.writeVInt(prefixLength);
    // Field order here must match valueOf exactly; the stream carries no tags.
    output.writeByte(more ? (byte)1 : (byte)0);
    output.writeVInt(matches.length);
    for (Match match : matches) {
      match.save(output);
    }
    output.writeVInt(scopes.size());
    for (Scope scope : scopes) {
      scope.save(output);
    }
  }

  /**
   * Load a stored fragment.
   *
   * @param input  source for reading.
   */
  public static Fragment valueOf(DataInput input) throws IOException {
    Fragment fragment = new Fragment();
    fragment.port = input.readVInt();
    fragment.doc = input.readVInt();
    fragment.text = input.readString();
    fragment.score = Float.intBitsToFloat(input.readInt());
    fragment.startOffset = input.readVInt();
    fragment.endOffset = input.readVInt();
    fragment.prefixLength = input.readVInt();
    fragment.more = input.readByte() != 0;
    fragment.matches = new Match[input.readVInt()];
    for (int i = 0; i < fragment.matches.length; ++i) {
      fragment.matches[i] = Match.valueOf(input);
    }
    // The scope count is read after the matches, mirroring save.
    for (int i = 0, s = input.readVInt(); i < s; ++i) {
      fragment.scopes.add(Scope.valueOf(input));
    }
    return fragment;
  }

  /** Add text to the shortcut. */
  public void addText(String string) {
    if (text == null) {
      text = string;
    } else {
      // The separator sits at the indexed offset where the appended text starts: startOffset 100,
      // prefixLength 4 and 24 cached chars give offset 120.
      addSeparator(startOffset + text.length() - prefixLength);
      text = text + string;
    }
  }

  /**
   * Return the substring with the given indexed offsets.
   * @param start   start position.
   * @param end     end position.
   * @return  the matching substring, or an empty string if the range is empty or invalid.
   */
  public String substring(int start, int end) {
    if (start < end) {
      // Indexed offsets map to cached text by subtracting startOffset and adding the unrendered
      // prefix, so start 105 with startOffset 100 and prefix 4 is index 9.
      return text.substring(start - startOffset + prefixLength, end - startOffset + prefixLength);
    } else if (start == end) {
      return "";
    } else {
      return "";
    }
  }

  /**
   * Retrieve a match by index.
   *
   * @param index id of the match.
   * @return the matching object.
   */
  public Match getMatch(int index) {
    return matches[index];
  }

  /** Return the number of match groups. */
  public int matches() {
    return matches.length;
  }

  /** Merge another fragment into this one. */
  public void merge(Fragment other) {
    // The merged fragment has more text only if both parts do.
    more &= other.more;
    scopes.addAll(other.scopes);
    if (this.endOffset < other.endOffset) {
      // Characters of other already covered by this text are skipped: other starting at 110 with
      // prefix 4 and this ending at 120 skips 14 chars.
      int overlap = this.endOffset - other.startOffset + other.prefixLength;
      text = text + other.text.substring(overlap);
    }
    // A fragment fully inside this one leaves the text and end unchanged; its matches are still
    // appended.
    endOffset = Math.max(endOffset, other.endOffset);
    Match[] newMatches = Arrays.copyOf(matches, matches.length + other.matches.length);
    System.arraycopy(other.matches, 0, newMatches, matches.length, other.matches.length);
    matches = newMatches;
  }

  /**
   * Add a scope boundary at a character offset.
   * @param offset  part of this fragment.
   */
  public void addSeparator(int offset) {
    // Offsets at or before the cached prefix start, or at the end, would produce an empty boundary
    // and are dropped.
    if (offset > startOffset - prefixLength && offset < endOffset) {
      scopes.add(new Separator(offset));
    }
  }

  /**
   * Return if this is a name that we want to remove when the fragment is rendered.
   *
   * @param name element name.
   * @return true for the hidden scope name ".".
   */
  private boolean isHiddenScope(String name) {
    return ".".equals(name);
  }

  /**
   * Add a scope to the fragment.
   * @param name element name.
   * @param start start character.
   * @param end end character.
   * @param depth nesting depth.
   */
  public void addScope(String name, int start, int end, int depth) {
    // Only visible scopes overlapping the fragment are kept, clamped to its range
    if (!isHiddenScope(name) && start < endOffset && end > startOffset) {
      scopes.add(new Scope(name, Math.max(start, startOffset), Math.min(end, endOffset), depth));
    }
  }

  /**
   * Render the fragment in the given format.
   *
   * @param output encoder the text.
   */
  public void render(Encoder output) {
    int pos = startOffset;
    // Without scopes or a match scope, matches can be written directly as flat highlights.
    if (scopes.size() == 0 && output.matchScope == null) {
      if (matches.length > 0) {
        // Simplification given no additional scopes
        Match match = matches[0];
        int curStart = match.startOffset;
        int curEnd = match.endOffset;
        for (int i = 1; i < matches.length; ++i) {
          match = matches[i];
          // Overlapping matches extend the current highlight instead of nesting tags; this assumes
          // matches sorted by start.
          if (match.startOffset < curEnd) {
            curEnd = match.endOffset;
            continue;
          }
          output.encode(substring(pos,   curStart));
          output.startMatch();
          output.encode(substring(curStart, curEnd));
          output.endMatch();
          pos = curEnd;
          curStart = match.startOffset;
          curEnd = match.endOffset;
        }
        output.encode(substring(pos,   curStart));
        output.startMatch();
        output.encode(substring(curStart, curEnd));
        output.endMatch();
        pos = curEnd;
        // Just short-cut if we start AT the end
        if (pos < endOffset) {
          output.encode(substring(pos, endOffset));
        }
      } else {
        output.encode(substring(startOffset, endOffset));
      }
    } else {
      // Chain the scopes into their enclosing scopes
      int[] stack = new int[matches.length];
      int span = 0;
      List<Scope> spans = new ArrayList<>();
      int lastStart = 0;
      int lastEnd = 0;
      // Materialize & unroll boundaries of scopes representing
      // multiple matching tokens in a row of the configured type.
      for (int i = 0; i < matches.length; ++i) {
        Match match = matches[i];
        if (match.atomic()) {
          // Atomic matches become scopes of their own
          scopes.add(new MatchScope(output.matchScope, match.startOffset, match.endOffset));
        } else {
          spans.add(new MatchScope(null, match.startOffset, match.endOffset));
        }
        // An overlap with the previous match produces one span from every open chain start to this
        // match's end.
        if (match.startOffset < lastEnd) {
          if (match.startOffset != lastStart) {
            stack[span++] = lastStart; // push
          }
          for (int s = 0; s < span; ++s) {
            spans.add(new MatchScope(null, stack[s], match.endOffset));
          }
        } else {
          // A gap ends all chains.
          span = 0; // clear
        }
        lastStart = match.startOffset;
        lastEnd = match.endOffset;
      }
      Scope[] scopeArray = scopes.toArray(new Scope[scopes.size()]);
      if (scopeArray.length == 0) {
        if (spans.isEmpty()) {
          output.encode(substring(startOffset, endOffset));
          return;
        }
        scopeArray = spans.toArray(new Scope[spans.size()]);
        spans.clear();
      }
      // Scopes must be sorted before chaining, since add builds the tree from the first scope
      // onward; this needs at least one scope.
      Arrays.sort(scopeArray);
      // Chain them into a combined root tree.
      Scope scope = scopeArray[0];
      for (int i = 1; i < scopeArray.length; ++i) {
        scope = scope.add(scopeArray[i]);
      }
      // Add scopes for all the match spans
      for (Scope sp : spans) {
        scope = scope.add(sp);
      }
      // Render until the end of the root scope
      int p = scope.encode(output, this, startOffset);
      // and at last add the end of the message
      output.encode(substring(p, endOffset));
    }
  }

  /** Sort higher scores first. */
  @Override
  public int compareTo(Fragment other) {
    if (duplicate == other.duplicate) {
      int cmp = Float.compare(score, other.score);
      if (cmp == 0) {
        // Earlier offsets rank higher
        return other.startOffset - startOffset;
      } else {
        return cmp;
      }
    } else {
      // Duplicates always compare lower than non-duplicates regardless of score.
      return duplicate ? -1 : 1;
    }
  }

  @Override
  public String toString() {
    return String.format("offset=%d, length=%d, score=%.4f", startOffset,
                         endOffset - startOffset, score);
  }
}
