/*
 * Forwards script errors to the context's log writer under the group "error", using the configured
 * prefix or an empty string when none is set.
 */
package SelveVik;

public class ErrorReporter implements ScriptErrorListener
{
	private Context context = null;

	public ErrorReporter(Context context)
	{
		this.context = context;
	}

	@Override
	public void onError(Exception ex)
	{
		report("error", ex.getMessage());
	}

	public void report(String sgroup, String smessage)
	{
		context.writer.writeLog(
			(this.context.options.prefix == null) ? "" : this.context.options.prefix,
			sgroup, smessage);
	}

}
