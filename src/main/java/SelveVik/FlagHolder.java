/*
 * Adds open and closed state queries to an expression tree node.
 */
package SelveVik;

public interface FlagHolder extends SqlExpression, TreeNode2 {


   boolean isOpen();

   boolean isClosed();


}
