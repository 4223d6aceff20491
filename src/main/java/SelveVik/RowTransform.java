/*
 * Maps a node to an ExpressionResolver; implementations may throw any exception.
 */
package SelveVik;

public interface RowTransform {
    public ExpressionResolver apply(AbstractNode res) throws Exception;
}
