package SelveVik;

/**
 * ApacheKafkaDialect performs data operations on a Apache Kafka table.
 *
 **/
public class ApacheKafkaDialect extends StandardDriver
{
	public ApacheKafkaDialect(ConnectionView md)
	{
		super(md);
	}

	@Override
	public String getDbName()
	{
		return "ApacheKafka";
	}

	@Override
	protected void openConnection(boolean useTransactions) throws Exception
	{
		super.openConnection(useTransactions);
		// Must follow super.openConnection so the settings it adjusts are already loaded.
		getBatchManager();
	}

	/**
	 * True for "kafka" or the driver class name, ignoring case; false for null or empty.
	 */
	public static boolean parseList(String dbName)
	{
		return !StringUtil.isEmpty(dbName) &&
			(StringUtil.equalsIgnoreCaseDefault(dbName, "kafka") ||
			 StringUtil.equalsIgnoreCaseDefault(dbName, "cdata.jdbc.apachekafka.ApacheKafkaDriver"));
	}

	private void getBatchManager()
	{
		capabilities = getSettings();
		capabilities.supportsAlter = true;

		// Add ALTER to allowed statement types (a null list already allows every statement)
		if (capabilities.supportedOperations != null)
		{
			// Grows the array by one: three existing types become four, with "ALTER" last.
			String arr[] = new String[capabilities.supportedOperations.length + 1];
			System.arraycopy(capabilities.supportedOperations, 0, arr, 0, capabilities.supportedOperations.length);
			arr[arr.length - 1] = "ALTER";
			capabilities.supportedOperations = arr;
		}

		capabilities.restrictDdl = false;
		capabilities.supportsDdl = true;
	}

	@Override
	public String buildSqlText(ResultNode c) throws Exception
	{
		// Only ALTER TABLE ADD COLUMN is rewritten; every other command goes to the base builder
		// unchanged.
		if (c instanceof AlterTableStatement
			&& ((AlterTableStatement)c).getAction() instanceof AddColumnCommand)
		{
			AddColumnCommand cmd = (AddColumnCommand)((AlterTableStatement)c).getAction();

			// Rebuild the table as a CREATE TABLE with the existing and the added columns
			TableSource root = c.getRoot();
			ColumnDescriptor [] cols = getColumns(root.getSchema(), root.getTable(), root.getName(), (String) null);

			CreateTableStatement cts = new CreateTableStatement(null);
			cts.setRoot(root);

			CloneableList<DdlColumnDefinition> newList = new CloneableList<>();

			for (ColumnDescriptor element : cols)
			{
				// Skip the Offset, Timestamp and Partition columns
				if (!StringUtil.equalsIgnoreCase(element.getColumnName(), "Offset")
					&& !StringUtil.equalsIgnoreCase(element.getColumnName(), "Timestamp")
					&& !StringUtil.equalsIgnoreCase(element.getColumnName(), "Partition"))
				{
					newList.add(TableUtils.toColumnInfo(element));
				}
			}

			// Add new columns
			for (DdlColumnDefinition list : cmd.getItems())
			{
				newList.add(list);
			}

			cts.setColumns(newList);
			return super.buildSqlText(cts);
		}
		return super.buildSqlText(c);
	}

	@Override
	public UpdateCounts plan(ResultRowCursor rs, TableSource root, CacheWriteOptions ro) throws Exception
	{
		// Works on a copy so the caller's options keep their bits.
		CacheWriteOptions options = ro.copy();
		if (options.hasFormatFlag(1))
		{
			// Clears four schema-change bits (8, 0x20, 4, 0x10) only when format flag 1 is set, then
			// logs that those alterations are disabled.
			options.schemaChangeFlags &= ~8;
			options.schemaChangeFlags &= ~0x20;

			options.schemaChangeFlags &= ~4;
			options.schemaChangeFlags &= ~0x10;

			log(2, LogCategory.TRANSFER.forConnection(getUserConnectionId()), "The column data type/size/drop/name alteration are disabled.", new Object[0]);
		}

		return super.plan(rs, root, options);
	}
}
