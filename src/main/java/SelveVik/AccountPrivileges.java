package SelveVik;

/**
 * Provides an option for account privileges.
 */
final class AccountPrivileges
	extends Option
{
	private final PrivilegeSet privileges;

	/**
	 * Constructs AccountPrivileges.
	 * @param name the privilege name string.
	 * @param title the title.
	 */
	public AccountPrivileges(String name, String title)
	{
		super(StringUtil.orDefault(name, ""), StringUtil.orDefault(title, ""));
		this.privileges = new PrivilegeSet(name);
	}

	/**
	 * Constructs AccountPrivileges.
	 * @param value the value.
	 */
	private AccountPrivileges(PrivilegeSet value)
	{
		super(null, null);
		this.privileges = value;
	}

	/**
	 * Returns clone of option.
	 * @return the option clone.
	 */
	@Override
	public Option copy()
	{
		// The copy wraps a cloned privilege set, so changes to the copy do not reach this option's
		// privileges.
		return new HostPort(getName(),
			new AccountPrivileges((PrivilegeSet)this.privileges.clone()));
	}

	/**
	 * Sets privilege.
	 * @param priv the privilege to set.
	 */
	@Override
	public void setPriority(int priv)
	{
		// Each bit of priv grants one or two privileges; bits are only ever added here and never
		// cleared. Bit 0x20 grants both create privileges.
		if ((priv & 0x20) > 0)
		{
			this.privileges.setPrivilege(Privilege.Create_priv, YesNo.YES);
			this.privileges.setPrivilege(Privilege.Create_user_priv, YesNo.YES);
		}

		if ((priv & 0x40) > 0)
		{
			this.privileges.setPrivilege(Privilege.Drop_priv, YesNo.YES);
		}

		if ((priv & 0x80) > 0)
		{
			this.privileges.setPrivilege(Privilege.Grant_priv, YesNo.YES);
		}

		if ((priv & 1) > 0)
		{
			this.privileges.setPrivilege(Privilege.Insert_priv, YesNo.YES);
		}

		if ((priv & 2) > 0)
		{
			this.privileges.setPrivilege(Privilege.Update_priv, YesNo.YES);
		}

		if ((priv & 4) > 0)
		{
			this.privileges.setPrivilege(Privilege.Delete_priv, YesNo.YES);
		}

		if ((priv & 8) > 0)
		{
			this.privileges.setPrivilege(Privilege.Select_priv, YesNo.YES);
		}

		// Bit 0x10 grants both the database and view show privileges.
		if ((priv & 0x10) > 0)
		{
			this.privileges.setPrivilege(Privilege.Show_db_priv, YesNo.YES);
			this.privileges.setPrivilege(Privilege.Show_view_priv, YesNo.YES);
		}
	}

	/**
	 * Applies privilege.
	 * @param priv the privilege to apply.
	 */
	@Override
	public void apply(Privilege priv)
	{
		this.privileges.setPrivilege(priv, YesNo.YES);
	}

	/**
	 * Returns true if privileges accepts privilege.
	 * @param priv the privilege to apply.
	 * @return true if accepts, false if not.
	 */
	@Override
	public boolean accepts(Privilege priv)
		throws Exception
	{
		// All_priv set to YES accepts every privilege regardless of its own flag.
		if (YesNo.YES == this.privileges.getPrivilege(
			Privilege.All_priv))
		{
			return true;
		}

		return (this.privileges.getPrivilege(priv) == YesNo.YES);
	}

	/**
	 * Returns clone of options.
	 * @return a clone of the options.
	 */
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return copy();
	}
}
