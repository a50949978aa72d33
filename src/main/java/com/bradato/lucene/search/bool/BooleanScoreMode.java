/*
 * Says how a boolean query combines clause scores. DEFAULT and SUM add them, MAX keeps the larger
 * one, and explain gives the matching label.
 */
package com.bradato.lucene.search.bool;

import com.bradato.sdk.search.query.Query;

public enum BooleanScoreMode {

   DEFAULT,
   SUM,
   MAX {

      @Override
      public String explain() {
         return "max of:";
      }

      @Override
      public float add(float a, float b) {
         return Math.max(a, b);
      }
   };

   public String explain() {
      return "sum of:";
   }

   public float add(float a, float b) {
      return a + b;
   }

   /**
    * For example, score "MAX" yields MAX whatever disableCoord says, and the text is matched
    * without case. Without a max score, disableCoord true yields SUM and false yields DEFAULT.
    */
   public static BooleanScoreMode valueOf(Query query) {
      final String mode = query.getParameter("score", (String) null);
      final boolean disableCoord = query.getParameter("disableCoord", false);
      if (mode == null) {
         return disableCoord ? SUM : DEFAULT;
      } else {
         if ("max".equals(mode.toLowerCase())) {
            return MAX;
         } else {
            return disableCoord ? SUM : DEFAULT;
         }
      }
   }
}
