package SelveVik;

import java.util.Hashtable;

/**
 * Driver service.
 *
 */

public class QueryCapabilities {
	/**
	 * These defaults are filled once, in the static block, when the class loads, and are shared by
	 * every connection.
	 */
	public static final PropertySet PROPERTIES = Settings.PROPERTIES;

	/** Maps function names to implementing classes. */
	public static final Hashtable<String,Class> CLASSES_BY_NAME
		= new Hashtable<String,Class>();

	/** Maps function aliases to implementing classes. */
	public static final Hashtable<String,Class> CLASSES_BY_ALIAS
		= new Hashtable<String,Class>();

	/** Default driver properties. */
	static {
		// These functions are listed for evaluation on the server side.
		PROPERTIES.put( DriverProperty.ServerSideFunctions,
			(Object) new String[]{"AVG","SUM","MIN","MAX","COUNT","UPPER"});
		PROPERTIES.put( DriverProperty.SourceResolvesFunctions,
			(Object) "UnregisteredFunction");
		PROPERTIES.put( DriverProperty.QueryEvaluation,
			QueryVisitor.class);
		PROPERTIES.put( DriverProperty.NormalizationOptions,
			(Object) NormalizeOptions.DEFAULT);
		PROPERTIES.put( DriverProperty.SourceResolvesAliases, Boolean.valueOf( true));
		PROPERTIES.put( DriverProperty.SupportsAccessMultipleIdSelect, Boolean.valueOf( true));
	}

	/**
	 * Creates a new connection for the given source.
	 *
	 * @param source the source to connect to
	 * @param sessionMonitor UNUSED
	 * @return the new connection
	 */
	public static ProviderConnection createConnection( ConnectionView source,
			Tag2 sessionMonitor) {
		// The layers are built in order, each wrapping the previous one: database, driver,
		// execution model, store.
		XBaseDatabase database = new XBaseDatabase( source);
		CachingConnection walker = new CachingConnection( source, database);
		ExecModel executionModel = new ExecModel( source, database);
		@SuppressWarnings("resource")
		DelegatingStore cursor = new DelegatingStore( source, executionModel);
		// The store is wrapped in a statement only when the source's exact setting is on;
		// otherwise the store itself is returned.
		boolean enableStatement = XbaseConnection.isSetExactOn( source);
		return enableStatement ? new SetExactTrimmingStore( source, cursor) 
				: cursor;
	}
}
