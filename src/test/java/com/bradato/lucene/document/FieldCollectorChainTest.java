/*
 * Checks that a chain built by FieldCollectorChain.valueOf passes a single addFragment call on to
 * both of the collectors it joins.
 */
package com.bradato.lucene.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bradato.lucene.document.highlight.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FieldCollectorChainTest {

  /**
   * Records every fragment it is given and ignores the column.
   */
  private static final class FragmentSink extends FieldCollector {
    final List<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    public void addFragment(int column, Fragment fragment) {
      fragments.add(fragment);
    }
  }

  @Test
  public void fragmentReachesBothSinks() throws Exception {
    FragmentSink first = new FragmentSink();
    FragmentSink second = new FragmentSink();
    Fragment fragment = new Fragment();
    FieldCollectorChain.valueOf(first, second).addFragment(0, fragment);
    assertEquals(1, first.fragments.size());
    // assertSame is used rather than equals, because each collector must get the very instance
    // that was passed in.
    assertSame(fragment, first.fragments.get(0));
    assertEquals(1, second.fragments.size());
    assertSame(fragment, second.fragments.get(0));
  }
}
