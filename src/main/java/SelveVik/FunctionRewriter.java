/*
 * Contract for node rewriting: accepts tests a NamedTypeBase, and resolve returns the node that
 * replaces it.
 */
package SelveVik;

public interface FunctionRewriter {
  public boolean accepts(NamedTypeBase node);
  public AbstractNode resolve(NamedTypeBase node) throws Exception;
}
