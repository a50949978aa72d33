package com.bradato.lucene.util;

/**
 * Interface that collects doc ids and values into a DocIdList.
 */
public interface DocIdListCollector extends DocConsumer {

  DocIdList getDocIdList();
  
  /**
   * Records a doc along with its value, next to the single-argument addDoc.
   */
  void addDoc(int doc, int value);
}
