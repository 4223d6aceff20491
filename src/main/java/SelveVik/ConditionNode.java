/*
 * Exposes a condition's parent update command and its subquery argument.
 */
package SelveVik;

public interface ConditionNode extends FlagHolder {

    public abstract AbstractUpdateCommand getParentGroup();

    public abstract Argument getSubQuery();
}
