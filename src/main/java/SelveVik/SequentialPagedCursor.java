/*
 * Fetches result pages one at a time, following continuation tokens. Each fetch takes the first
 * pending token, sends it as the rows@next property, and queues both the rows@next value of the
 * page's last row and any tokens drained from a tokenlist collector in the registry's statestore.
 * hasNext clears the cached page whenever a token is pending, so the next fetchRows call requests
 * that page; readText reports the token the next fetch will use. advance runs
 * sys_resultset_close.rsd with the pending tokens and then marks the cursor closed.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SequentialPagedCursor extends PagedResultSet implements ResultPageCursor
{
	/**
	 * First pending token after the latest fetch, or null when none is queued.
	 */
	private String nextToken;
	/**
	 * Most recent token used or queued; it keeps the same token from being queued twice in a row.
	 */
	private String lastToken;
	private boolean closed = false;
	public SequentialPagedCursor(AbstractDataProvider connection, DatabaseMetaDataImpl owner, ScriptContext request, Hashtable properties, StatementHandle reader, NamedHandle registry, Object object, int rowMode) throws CodedException2
	{
		super(connection, owner, request, properties, reader, registry, object, rowMode);
	}

	@Override
	protected List<ResultRow> fetchRows() throws Exception
	{
		// A cached page is returned as is until hasNext clears it.
		if(this.rows!=null)
			return this.rows;

		final List<ResultRow> rows;
		String pendingName = null;
		if(this.pendingNames.size()>0)
		{
			pendingName = this.pendingNames.removeFirst();
		}
		Hashtable props;
		if(!StringUtil.isEmpty(pendingName))
		{
			// The properties are copied before the token is added, so the token is not left in the
			// shared table.
			props = copyProperties(this.properties);
			props.put("rows@next", pendingName);
			this.lastToken = pendingName;
		}
		else
		{
			props = this.properties;
		}

		// timeout is set to the current time after every fetch, so zero marks the first fetch,
		// when the running row total in transactionId starts again at 0.
		if(this.timeout==0)
		{
			timeout = System.currentTimeMillis();
			transactionId = 0;
		}
		try(TelemetrySpan span = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".paging.nextpage"))
		{
			span.start();
			RecordSource reader2 = this.connectionFactory.newResponseTask(this.registry, this.owner, props);
			checkErrors(connection, reader2);
			this.rows = rows = reader2.readRecords();
			span.setAttribute("page.size", this.rows.size() + "");
			this.transactionId +=this.rows.size();
		}

		if(this.rows.size()>0)
		{
			pendingName = this.rows.get(this.rows.size() - 1).getValue("rows@next");
			// A token that is empty or equals the one just used is not queued, so the same page is
			// not requested again.
			if(!StringUtil.isEmpty(pendingName) && (StringUtil.isEmpty(lastToken) || !lastToken.equals(pendingName)))
			{
				this.pendingNames.add(pendingName);
			}
		}
		if(this.registry.getValue("statestore")!=null)
		{
			MessageCollector token = (MessageCollector) ((ObjectRegistry) this.registry.getValue("statestore")).get("tokenlist");
			if(token!=null)
			{
				String[] tl = token.drain();
				for(int it = 0; it<tl.length; it++)
				{
					this.pendingNames.add(tl[it]);
				}
			}
		}
		if(this.pendingNames.size()>0)
		{
			this.nextToken = this.pendingNames.get(0);
		}
		else
		{
			this.nextToken = null;
		}
		if(this.open)
		{
			logPageFetch(this.nextToken, this.rows.size());
		}
		this.timeout = System.currentTimeMillis();
		return rows;
	}

	@Override
	public String readText() throws Exception
	{
		return nextToken;
	}

	@Override
	public boolean hasNext() throws Exception
	{
		// In no-paging and manual-paging row modes, pages are never fetched through hasNext.
		if(RowModes.isNoPaging(this.rowMode) || RowModes.isManualPaging(this.rowMode))
		{
			return (false);
		}
		if(this.pendingNames.size()>0)
		{
			this.rows = null;
			return true;
		}
		return false;
	}

	@Override
	public void advance() throws Exception
	{
		// Runs the close script once: the pending tokens go in under pagetoken, the script runs
		// only if its file resolves, and super.advance runs even when the script throws. closed is
		// set only after a normal return.
		if(closed)
		{
			return;
		}
		try
		{
			Hashtable renv = new Hashtable();
			List tl = null;
			if(this.pendingNames.size()>0)
			{
				String[] tla = this.pendingNames.toArray(new String[this.pendingNames.size()]);
				for(int it = 0; it<tla.length; it++)
				{
					if(tl==null)
					{
						tl = new ArrayList();
					}
					tl.add(tla[it]);
				}
			}
			if(tl!=null)
			{
				renv.put("pagetoken", tl);
			}
			CallContext infoSub;
			infoSub = new CallContext(null, this.request, null, 0, "sys_resultset_close.rsd", -1, ServiceCallType.CALL_OPERATION, renv);
			// Get Execution Context
			ScriptLoader execQuerySynpUnitManager2 = this.connectionFactory.getConnectionHelper();
			PropertyEntry origin = execQuerySynpUnitManager2.resolveFile((String) infoSub.getPayload());
			if(origin!=null)
			{
				ScriptContext response = execQuerySynpUnitManager2.execute(infoSub, null);
				response.setAttribute("statestore", this.registry.getValue("statestore"));
				execQuerySynpUnitManager2.runScript(response, origin);
			}
		}
		finally
		{
			super.advance();
		}
		closed = true;
	}

	@Override
	public void setLabel(String label)
	{
		// Queues a token supplied from outside unless it is empty or repeats lastToken; for
		// example, setting p2 twice queues it once.
		if(StringUtil.isEmpty(label))
		{
			return;
		}
		if(!StringUtil.isEmpty(this.lastToken) && this.lastToken.equals(label))
		{
			return;
		}
		this.pendingNames.add(label);
		this.lastToken = label;
	}

	void logPageFetch(String label, int rowCount)
	{
		ConnectionStringParser.logPageFetch(this.connection, label, rowCount, this.timeout);
	}
}
