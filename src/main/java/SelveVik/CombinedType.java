package SelveVik;

/**
 * Marker type joining FlagHolder and TreeNode2.
 */
interface CombinedType extends FlagHolder, TreeNode2
{
    // Combines FlagHolder and TreeNode2.
}
