/*
 * Base rewriter whose resolve returns null and accepts returns false unless overridden.
 */
package SelveVik;

abstract class DefaultFilter implements FunctionRewriter {
    public AbstractNode resolve(NamedTypeBase resolver, Holder context) throws Exception {
        return null;
    }

    public boolean accepts(NamedTypeBase resolver, Holder context) {
        return false;
    }
}
