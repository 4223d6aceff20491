package SelveVik;

/**
 * A rewrite of one kind of expression, such as a function the target does not have: accepts()
 * tells whether it applies, resolve() gives the replacement.
 */
public interface QueryFilter {
	public boolean accepts(NamedTypeBase expression);

	public AbstractNode resolve(NamedTypeBase expression) throws Exception;
}
