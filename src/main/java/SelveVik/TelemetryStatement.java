package SelveVik;

/**
 * Wraps a result set so that each row read can be reported as telemetry.
 */
public class TelemetryStatement extends DelegatingHandler
{
	protected ConnectionContext config;
	protected RemoteCheckReporter reporter;
	protected boolean disabled;
	protected boolean closed;

	/**
	 * Wraps a result and reports each row read, unless telemetry is disabled.
	 */
	public TelemetryStatement( ConnectionContext config,
							   ResultRowCursor rs,
							   RemoteCheckReporter reporter )
	{
		super( rs );

		this.config = config;
		this.reporter = reporter;
		// Read once at construction, so changes to the setting later do not affect this instance.
		this.disabled = config.getBooleanProperty( "DisableTelemetry" , false );
	}

	/**
	 * Reports each row that was read
	 */
	@Override
	public boolean moveToPrevious() throws Exception
	{
		boolean hasData = super.moveToPrevious();

		if ( hasData  )
		{
			// The reporter is cleared on close, so this null check also stops reporting after
			// close.
			if ( reporter != null && !disabled )
				reporter.report( config, 3, 1 );
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Releases the config and the reporter
	 */
	@Override
	public void close() throws Exception
	{
		super.close();
		closed = true;
		config = null;
		reporter = null;
	}
}
