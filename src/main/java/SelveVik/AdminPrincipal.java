package SelveVik;

/**
 * Principal for the administrator.
 */
final class AdminPrincipal extends Option
{
	public AdminPrincipal(String name)
	{
		super("admin", name);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setPriority(int priority)
	{
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void apply(Privilege privilege)
	{
	}

	/**
	 * Checks the privilege with the allow-all rule.
	 */
	@Override
	public boolean accepts(Privilege privilege) throws Exception
	{
		// Uses an allow-all rule built from this principal's name.
		return(this.accessChecker.getPrivilege(privilege) == YesNo.YES);
	}

	/**
	 * @overload
	 * @return A copy of this instance.
	 */
	@Override
	public Option copy()
	{
		// The copy is a HostPort built from this name and instance, not an AdminPrincipal.
		return(new HostPort(this.getName(), this));
	}

	/**
	 * @overload
	 * @return A clone of this instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return(this.copy());
	}

	// Rule that decides the privileges.
	private final PrivilegeBase accessChecker = new AlwaysAllowRule(this.getName());
}
