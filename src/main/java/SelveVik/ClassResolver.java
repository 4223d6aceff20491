/*
 * Resolves a schema name to a lookup handle. A registry of override classes is checked first,
 * using the upper-cased name, and the fallback lookup is used when there is no registry or no
 * match. Change notifications are accepted and ignored.
 */
package SelveVik;

class ClassResolver implements TableAccessor
{
	private ChildLookup fallback;

	private ClassResolver2 registry;

	public ClassResolver(ChildLookup _fallback, ClassResolver2 _registry)
	{
		this.fallback = _fallback;
		this.registry = _registry;
	}

	@Override
	public void recordChange(String schema, String table, String property) throws CodedException2
	{
	}

	@Override
	public MethodLookup getHandle(String schema, int identityStyle) throws CodedException2
	{
		if (this.registry != null)
		{
			// Upper-casing makes the registry match case-insensitive on the schema name. The
			// fallback below receives the name as given.
			Class overrideCls = this.registry.findClass(StringUtil.toUpperCaseInvariant(schema));
			if (overrideCls != null)
			{
				// An override handle carries only the target class, and identityStyle is not used
				// on this path.
				MethodLookup accessor = new MethodLookup();
				accessor.targetClass = overrideCls;
				return accessor;
			}
		}
		return this.fallback.findChildAt(schema, identityStyle);
	}
}
