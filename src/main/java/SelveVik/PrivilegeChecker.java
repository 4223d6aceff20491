package SelveVik;

/**
 * Decides whether a user may run a kind of statement on one database: a privilege the account
 * holds server-wide is enough, else the database's own grant for that user decides.
 */
final class PrivilegeChecker {
	private final AbstractEndpointRegistry registry;

	private final Endpoint database;

	private PrivilegeChecker(AbstractEndpointRegistry registry, Endpoint database) {
		this.registry = registry;
		this.database = database;
	}

	static PrivilegeChecker create(AbstractEndpointRegistry registry, Endpoint database) {
		return new PrivilegeChecker(registry, database);
	}

	public boolean isAllowed(String user, StatementKind kind) throws Exception {
		Privilege needed = privilegeOf(kind);
		// USE, SET and the statements that touch no data need no privilege.
		if (needed == null)
			return true;
		Option account = this.registry != null ? this.registry.findAccount(user) : null;
		if (account != null && account.accepts(needed))
			return true;
		return this.database != null && this.database.hasPrivilege(user, needed);
	}

	/** The privilege a statement kind needs, by the MySQL privilege names; null when none. */
	static Privilege privilegeOf(StatementKind kind) {
		switch (kind) {
		case SELECT:
		case SELECT_VARIABLE:
			return Privilege.Select_priv;
		case INSERT:
		case UPSERT:
			return Privilege.Insert_priv;
		case UPDATE:
			return Privilege.Update_priv;
		case DELETE:
			return Privilege.Delete_priv;
		case CREATE_TABLE:
		case CREATE_DATABASE:
			return Privilege.Create_priv;
		case CREATE_USER:
			return Privilege.Create_user_priv;
		case ALTER:
			return Privilege.Alter_priv;
		case DROP:
			return Privilege.Drop_priv;
		case GRANT:
		case REVOKE:
			return Privilege.Grant_priv;
		case EXEC:
			return Privilege.Execute_priv;
		case SHOW_COLUMNS:
		case SHOW_TABLES:
		case SHOW_OTHERS:
		case DESCRIBE:
		case COM_FIELD_LIST:
			return Privilege.Show_db_priv;
		default:
			return null;
		}
	}
}
