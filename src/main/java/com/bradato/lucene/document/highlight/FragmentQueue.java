package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.StoredValues;
import com.bradato.sdk.server.tokenization.Tokenizer;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Small list of highlighted fragments with scores.
 *
 * Fragments are ordered by their score. Fragments matching the same set of
 * terms as a better one are marked as duplicates and ranked below all others.
 */
public final class FragmentQueue {
  /** Remembered fragments. */
  private final Fragment[] data;
  /** Occupied entries. */
  private int size = 0;
  /** Speedup: preloaded fragment. */
  private Fragment next = new Fragment();

  /**
   * Create a new accumulator with the given max queue size.
   *
   * @param capacity maximum number of snippets to remember.
   */
  public FragmentQueue(int capacity) {
    this.data = new Fragment[capacity];
  }

  /** Retrieve an item from the list. */
  public Fragment get(int index) {
    return data[index];
  }

  /**
   * True if another item will be remembered.
   *
   * @return true if the queue is not yet full.
   */
  public boolean available() {
    return size < data.length;
  }

  /** Clear all entries. */
  public void clear() {
    while (size > 0) {
      data[--size] = null;
    }
  }

  /** Store the entry at the proper location. */
  private void insort(Fragment value, int start, int i) {
    // Shifts lower-ranked entries right, keeping data sorted from best to worst.
    for (; i > start && data[i - 1].compareTo(value) < 0; --i) {
      data[i] = data[i-1];
    }
    data[i] = value;
  }

  /** Return whether both fragments match the same set of terms. */
  private boolean isDuplicate(Fragment a, Fragment b){
    return a.dupKey.equals(b.dupKey);
  }

  /**
   * Setup the duplicate detection key of a fragment.
   * @param fragment fragment to set the key on.
   */
  private void initKey(Fragment fragment, Match[] matches, int matchCount) {
    if (fragment.dupKey == null) {
      fragment.dupKey = new HashSet<>();
    } else {
      fragment.dupKey.clear();
    }
    for (int i = 0; i < matchCount; ++i) {
      // Null terms are left out, so matches without a term never decide duplicates.
      if (matches[i].term != null) {
        fragment.dupKey.add(matches[i].term);
      }
    }
  }

  /**
   * Insert a fragment into the list, replacing lower ranking ones.
   *
   * @param fragment the new fragment to evaluate and add.
   */
  public void insert(Fragment fragment) {
    initKey(fragment, fragment.matches, fragment.matches.length);
    if (fragment.matches.length != 0) {
      fragment.duplicate = false;
      // Mark the weaker of two fragments with the same terms as duplicate.
      for (int i = 0; i < size; ++i) {
        Fragment f = data[i];
        // Duplicates are ranked at the end, so the scan can stop at the first one.
        if (f.duplicate) {
          break;
        }
        if (isDuplicate(fragment, f)) {
          // A better newcomer takes the old fragment's slot, and the displaced one is then handled
          // as the duplicate.
          if (f.compareTo(fragment) < 0) {
            insort(fragment, 0, i);
            fragment = f;
          }
          fragment.duplicate = true;
          break;
        }
      }
    } else {
      // A fragment with no matches is always ranked as a duplicate.
      fragment.duplicate = true;
    }
    // Append the fragment if it belongs into the list at all.
    if (size < data.length) {
      insort(fragment, 0, size);
      ++size;
    } else {
      // When full, the newcomer replaces the last entry only if it ranks higher.
      if (data[size - 1].compareTo(fragment) < 0) {
        insort(fragment, 0, size - 1);
      }
    }
  }

  /**
   * Insert a fragment into the list, replacing lower ranking ones.
   */
  public void insert(FragmentBuilder fragment, StoredValues text, Tokenizer tokenizer) {
    // A reusable scratch fragment avoids allocation and resolving text for candidates that get
    // rejected.
    Fragment next = this.next;
    next.port = 0;
    next.doc = 0;
    next.text = null;
    next.score = fragment.score;
    next.startOffset = fragment.startOffset;
    next.endOffset = fragment.endOffset;
    next.matches = Match.EMPTY_ARRAY;
    next.prefixLength = 0;
    next.scopes.clear();
    initKey(next, fragment.matches, fragment.matchCount);
    if (fragment.matches() != 0) {
      next.duplicate = false;
      // Mark the weaker of two fragments with the same terms as duplicate.
      for (int i = 0; i < size; ++i) {
        Fragment f = data[i];
        if (f.duplicate) {
          break;
        }
        if (isDuplicate(next, f)) {
          if (f.compareTo(next) < 0) {
            // We replace it and insert a fully-resolved fragment.
            fragment.resolve(next, tokenizer, text);
            insort(next, 0, i);
            next = f;
          }
          next.duplicate = true;
          break;
        }
      }
    } else {
      next.duplicate = true;
    }
    // Append the fragment if it belongs into the list at all.
    if (size < data.length) {
      // A displaced duplicate is already resolved; only the scratch fragment still needs it.
      if (next == this.next) {
        fragment.resolve(next, tokenizer, text);
      }
      // The stored scratch now belongs to the queue, so a fresh one is needed.
      this.next = new Fragment();
      insort(next, 0, size);
      ++size;
    } else {
      if (data[size - 1].compareTo(next) < 0) {
        if (next == this.next) {
          fragment.resolve(next, tokenizer, text);
        }
        // Replace the least interesting fragment.
        this.next = data[size - 1];
        insort(next, 0, size - 1);
      } else {
        // Retain the dummy for the next fragment
        this.next = next;
      }
    }
  }

  /**
   * Return the intermediate fragment list.
   *
   * @return copy of the sorted array of fragments.
   */
  public Fragment[] toArray() {
    return Arrays.copyOf(data, size);
  }

  /** Return the number of entries. */
  public int size() {
    return size;
  }
}
