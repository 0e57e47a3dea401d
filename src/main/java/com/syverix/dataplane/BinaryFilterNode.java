/*
 * A filter tree node that joins two child filters under a non-leaf operator. The children are
 * stored as given, and the assertion rejects LEAF only when assertions are enabled.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.filters.QueryFilterNode;

//------------------------------------------------------------------------------------------------------------------------
public class BinaryFilterNode extends QueryFilterNode {

   private QueryFilterNode left;
   private QueryFilterNode right;

   public BinaryFilterNode(Operator operator, QueryFilterNode left, QueryFilterNode right) {
      super(operator);
      assert operator != Operator.LEAF;

      this.operator = operator;
      this.left = left;
      this.right = right;
   }
}
//------------------------------------------------------------------------------------------------------------------------
