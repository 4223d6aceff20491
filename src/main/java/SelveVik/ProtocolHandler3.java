/*
 * Joins ElementList and TreeNode2 into one type, adding no members of its own.
 */
package SelveVik;

interface ProtocolHandler3 extends ElementList, TreeNode2 {

}
