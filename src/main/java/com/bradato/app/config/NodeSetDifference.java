package com.bradato.app.config;

import com.bradato.app.config.global.NodeSet;

/**
 * Enumeration of the ways two node sets can differ
 */
public enum NodeSetDifference {
  Identical,
  ManyToOne,
  OneToMany,
  OneToOne,
  ManyToSame,
  ManyToMany;

  /**
   * Compare node set ns1 to ns2
   *
   * @param ns1 node set
   * @param ns2 node set
   * @return the kind of difference; ManyToMany if both node sets have more than 1 node and differ in size.
   */
  public static NodeSetDifference diff(NodeSet ns1, NodeSet ns2) {
    // Equivalence is checked first, so two equivalent single-node sets give Identical rather than
    // OneToOne.
    if (ns1.equivalentTo(ns2)) {
      return Identical;
    }
    if (ns1.size()==1) {
      // only one source node
      if (ns2.size()==1) {
        return OneToOne;
      } else {
        return OneToMany;
      }
    }
    if (ns2.size()==1) {
      return ManyToOne;
    }
    // Both sets have more than one node here; equal sizes with different members give ManyToSame.
    if (ns2.size()== ns1.size()) {
      return ManyToSame;
    }
    return ManyToMany;


  }
}
