/*
 * Output contract for assembling query text: fields, values and raw text are written one piece at
 * a time, while buildQuery appends into a StringBuilder supplied by the caller.
 */
package SelveVik;

import java.util.HashMap;

public interface QueryWriter {
	public abstract void writeField(String name, String label,
			boolean mustEscape) throws Exception;

	public abstract void buildQuery(String srcField, String subType,
			String part, boolean[] verbose, StringBuilder builder,
			AbstractDatabaseDriver[] drivers, HashMap<String, String> aliases);

	public abstract void writeValue(String sql, String contentType,
			Object value) throws Exception;

	public abstract void writeText(String text) throws Exception;

	public abstract void flush() throws Exception;

	public abstract void writeIndexed(String name, int index,
			boolean[] encoded);
}
