/*
 * Picks a limiter for a connection. It returns a QueryLimiter sized from the APICallLimit property
 * when that property is set, has a positive size and accepts the connection; otherwise it returns
 * a no-op closeable.
 */
package SelveVik;

public class ApiCallLimiterFactory {
	public static Lifecycle createLimiter(DatabaseMetaDataImpl connection) throws CodedException2 {
		ApiCallLimit node = (ApiCallLimit) connection.getProperty(DriverProperty.APICallLimit);
		if (node == null) {
			return new NoopCloseable();
		}
		
		if (node.getSize() > 0 && node.accepts(connection)) {
			return new QueryLimiter(connection.getStatFilePath(), node.getSize(), node.getSource());
		}
		
		return new NoopCloseable();
	}
}
