package SelveVik;

import java.util.Hashtable;

/// <summary>
/// Evaluation context for a command, its parameters and session settings.
/// </summary>
public class SqlContext extends EvalContext {

    private DatabaseMetaDataImpl settings;
    
    private ResultNode command;

    private ColumnDescriptor[] columns;
    
    private DefaultMetadata metadata;

    private ConvertingValueAccessor clientAccessor;

    private ConvertingValueAccessor serverAccessor;
    
    private String resolveSource;

    private RowPositionSource rowPositionSource;
    
	/// <summary>
	/// Creates a new evaluation context
	/// for the given command and parameter infos.
	/// </summary>
	/// <param name="settings">The provider settings.</param>
	/// <param name="command">The associated command.</param>
	/// <param name="parameters">The array of parameter infos.</param>
	public SqlContext(DatabaseMetaDataImpl settings, ResultNode command, ColumnDescriptor[]  parameters) {
		this.settings = settings;
		this.command = command;
		this.columns = parameters;
		// settings must not be null, because it is dereferenced here.
		this.metadata = new DefaultMetadata(this.settings.clientConverter());
		this.clientAccessor = new ConvertingValueAccessor(this.settings.clientConverter());
		this.serverAccessor = new ConvertingValueAccessor(this.settings.serverConverter());
		this.acceptDateTimeString = this.settings.getBooleanSetting("AcceptDateTimeStringFromSource", false);
	}

	/// <summary>
	/// Sets an additional property.
	/// </summary>
	/// <param name="key">The property key.</param>
	/// <param name="value">The property value.</param>
	
	public void setProperty(DriverProperty key, Object value) {
		if (DriverProperty.SourceResolvesFunctions == key) {
			resolveSource = (String) value;
		}
	}

	
	/**
	 * Returns -1 when no row position source has been set.
	 */
	public int getRowNumber() {
		if (rowPositionSource != null) {
			return rowPositionSource.getRowNumber();
		} else {
			return -1;
		}
    }
	
	@Override
	public void close() {
		if (resources != null) {
			for (Object v : resources.values()) {
				if (v instanceof ThrowingAction) {
					try {
						((ThrowingAction) v).execute();
					} catch (Exception e) {
					}
				}
			}
		}
		super.close();
	}

	/// <summary>
	/// The associated session settings.
	/// </summary>
	@Override
	public ConnectionView getMetadataSource() {
		return settings;
	}
 
	/// <summary>
	/// Returns the client value accessor.
	/// </summary>
	/// <returns>The accessor instance.</returns>
	@Override
	public ValueAccessor getClientAccessor() {
		return clientAccessor;
    }
	 
	/// <summary>
	/// Returns the server value accessor.
	/// </summary>
	/// <returns>The accessor instance.</returns>
	@Override
	public ValueAccessor getServerAccessor() {
		return serverAccessor;
	}
	
	@Override
	public SqlTypeConverter getConverter() {
		return settings.getValueConverter();
	}
	
	/// <summary>
	/// Looks up the parameter info matching the given name.
	/// </summary>
	/// <param name="name">A column name.</param>
	/// <returns>A nullable column info.</returns>
	@Override
	public ColumnDescriptor resolveColumn(NamedTypeBase name) throws Exception {
		// Parameters of type ResultColumnInfo match on their display name, all others on their column
		// name, ignoring case. Null is returned when none match.
		String s;
		if (columns != null) {
			s = name.getNamespace();
			for (int i = 0; i < columns.length; i++) {
				ColumnDescriptor c = columns[i];
				ColumnDescriptor p = null;
				if (c instanceof ResultColumnInfo) {
					s = c.getDisplayName();
				} else {
					s = c.getColumnName();
				}
				if (StringUtil.equalsIgnoreCase(name.getNamespace(), s)) {
					return c;
				}
			}
		}
		return (ColumnDescriptor) null;
	}

	/// <summary>
	/// Resolves a function by its name and the provided list of arguments.
	/// </summary>
	/// <param name="function">The function to call.</param>
	/// <returns>A value result.</returns>
	@Override
	public Routine resolveFunction(FunctionCallExpr function)
			throws Exception {
		// Once SourceResolvesFunctions has been set, resolution goes through the registry's static
		// resolver with that source; otherwise the command's registry creates the function.
		if (resolveSource != null) {
			return ConnectionFunctionRegistry.resolveFunction(
				(ConnectionFunctionRegistry) settings.getResultReader((ResultNode) null),
					settings.createQueryEvaluator(),
					command,
					function,
					resolveSource);
		} else {
			return settings.getResultReader(command).resolveCall(function, false);
		}
	}

	@Override
	public boolean isAcceptDateTimeString() {
		return acceptDateTimeString;
	}

    @Override
    public Hashtable<String, Object> getSpecialValues() {
        loadSpecialValues();
        return specialValues;
    }

    @Override
    public Callback2 getCallback() {
        return metadata;
    }

    /**
     * Filled once and left cached. If any function fails, the error is swallowed and the table may
     * stay partial.
     */
    private void loadSpecialValues() {
    	try {
	        if (specialValues == null) {
	            QueryEngineSettings settings = new QueryEngineSettings(this.settings);
	            specialValues = new Hashtable<String, Object>();
	            specialValues.put("CURRENT_TIMESTAMP", new CurrentTimestampSqlFunction().invoke(settings, null));
	            specialValues.put("CURRENT_DATE", new CurrentDateFunction().invoke(settings, null));
	            specialValues.put("CURDATE", new CurrentDateFunction().invoke(settings, null));
	            specialValues.put("CURRENT_TIME", new CurrentTimeFunction().invoke(settings, null));
	            specialValues.put("SYSDATETIME", new SysDateTimeFunction().invoke(settings, null));
	            specialValues.put("SYSUTCDATETIME", new SysUtcDateTimeFunction().invoke(settings, null));
	            specialValues.put("GETDATE", new GetDateFunction().invoke(settings, null));
	            specialValues.put("GETUTCDATE", new GetUtcDateFunction().invoke(settings, null));
	        }
    	} catch (Exception e) {
    		
    	}
    }

	public void setRowPositionSource(RowPositionSource rowPositionSource) {
		this.rowPositionSource = rowPositionSource;
	}
	

}
