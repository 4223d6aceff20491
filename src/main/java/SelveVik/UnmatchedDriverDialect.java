package SelveVik;

/**
 * Stands in DataAccessPool for cache databases whose driver classes this build does not
 * carry. It claims no driver class, so the lookup goes on to the databases after it; were it
 * chosen, it would work as the standard JDBC database.
 */
public class UnmatchedDriverDialect extends StandardDriver {
	public UnmatchedDriverDialect(ConnectionView connectionInfo) {
		super(connectionInfo);
	}

	/** No driver class name belongs to this database. */
	public static boolean accepts(String driverClass) {
		return false;
	}
}
