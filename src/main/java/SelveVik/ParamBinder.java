package SelveVik;

import java.util.Hashtable;

/**
 * ParamBinder - Calculate the column names to be presented to an end user,
 * optionally rebuilding them to a limit and transforming them with a key.
 */
class ParamBinder implements ThrowingConsumer
{
	private int			limit  = 0;
	private boolean		encrypt  = false;
	private String		key = null;

    public ParamBinder()
    {
    }

	public void setMaxIdentifierLength( int limit )
	{
		this.limit = limit;
	}

	public void setNormalizeIdentifiers( boolean encrypt )
	{
		this.encrypt = encrypt;
	}

	public void setIdentifierPattern( String key )
	{
		this.key = key;
	}

	/**
	 * Fills the resolved columns of the query; column names rebuilt here
	 * are shared through a hash keyed by schema and lower-cased name.
	 */
	@Override
	public void accept(SourceBinding query) throws Exception
	{
		// A positive limit or encryption means names must be rebuilt; a limit of 0 without
		// encryption turns this off.
		boolean useLimit = ( limit > 0 || encrypt );
		boolean useKey = ( !StringUtil.isEmpty( key ) );

		if ( !useLimit && !useKey )
		{
			// With nothing to change, the resolved columns are the same array as the source
			// columns.
			query.resolvedColumns = query.columns;
			return;
		}
		else
		{
			int ccount = query.columns.length;
			query.resolvedColumns = new ColumnDescriptor[ ccount ];

			ColumnNameSanitizer cipher = null;
			Hashtable columnHash = null;
			TableSource fqn = null;

			for ( int i = 0; i < ccount; i++ )
			{
				ColumnDescriptor ci = query.columns[ i ];

				// Falls back to the column name when there is no default value
				String columnName = ( ci.getDefaultValue() == null ?
					ci.getColumnName() : ci.getDefaultValue() );
				String colp = columnName;

				if ( useLimit )
				{
					// The hash and schema are created on first use and shared by all columns in
					// this call, so a rebuilt name can take earlier ones into account.
					if ( columnHash == null ) columnHash = new Hashtable();
					if ( fqn == null ) fqn = TableSource.builder( "" ).build();

					colp = ColumnAliasRewriter.buildColumnName( columnHash, fqn,
						colp, limit, encrypt );
					// Records the rebuilt name under "schema[lowercased name]" so later columns
					// can see names already in use.
					columnHash.put( fqn.toPlainName() + "[" +
						StringUtil.toLowerCaseInvariant( colp ) + "]", colp );
				}

				if ( useKey )
				{
					if ( cipher == null ) cipher = new ColumnNameSanitizer( key );
					// The key transform runs after the limit step, so it works on the rebuilt
					// name.
					colp = cipher.transform( colp );
				}

				// The original column name is kept next to the resolved name.
				query.resolvedColumns[ i ] = ResultColumnInfo.fromBase( ci.getOrdinal(), ci.getTable(),
						ci.getRemarks(), ci.getColumnName(), colp, ci );
			}
		}
	}
}
