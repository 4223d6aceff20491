package SelveVik;

import java.sql.Types;

/**
 * Implements the SCHEMA function.
 */
class SchemaFunction extends FunctionBase {
	/**
	 * Instantiates a new instance.
	 * 
	 * @param client
	 *            the {@code MySqlServer}.
	 */
	public SchemaFunction(MySqlServer client) {
		super(client, "SCHEMA", Types.VARCHAR, 1, 1);
	}

	/**
	 * Returns the invocation result.
	 * 
	 * @param context
	 *            the {@code FunctionCallContext} to use.
	 * @param values
	 *            the {@code Object} array to specify.
	 * @return the {@code Object}.
	 * @throws Exception
	 *             on error.
	 */
	@Override
	public Object invoke(FunctionCallContext context, Object[] values) throws Exception {
		// A missing, null or unknown table name gives a SQL NULL result instead of an error.
		if (values != null && values.length > 0) {
			String name = (String) values[0];
			if (name != null) {
				AbstractHandle table = function.findActiveConnection(name);
				if (table != null) {
					return table.getDefaultSchema();
				}
			}
		}
		return null;
	}
}
