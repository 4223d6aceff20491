package SelveVik;

/**
 * Base of the tree and range nodes: a Cloneable base whose subclasses make clone() public.
 */
public abstract class NodeBase extends CloneableBase
{
}
