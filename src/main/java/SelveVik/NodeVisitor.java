/*
 * Callback that handles a Chain node given an extra argument of type P and returns an R.
 */
package SelveVik;

public interface NodeVisitor<R,P> {
    public R visit(Chain<P> node,P p) throws Exception ;
}
