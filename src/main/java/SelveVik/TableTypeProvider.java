package SelveVik;

/**
 * Implements a name provider for table types.
 */
public class TableTypeProvider implements NameListProvider, Handler
{
	/**
	 * Sets the metadata source of the provider.
	 */
	@Override
	public void handle(ConnectionView source)
	{
		this.source = source;
	}

	/**
	 * Gets the names of the types supported by this provider.
	 *
	 * @return A <code>String[]</code> representing the abstract names.
	 */
	@Override
	public String[] getNames()
	{
		// Exposes TABLE while the underlying source is queried for VIEW, as getAliases states.
		return(new String[] { "TABLE" });
	}

	/**
	 * Gets the names of the lower level types this provider works with.
	 *
	 * @return A <code>String[]</code> representing the type names needed.
	 */
	@Override
	public String[] getAliases()
	{
		return(new String[] { "VIEW" });
	}

	// The metadata source.
	private ConnectionView source;
}
