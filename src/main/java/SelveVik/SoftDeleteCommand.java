/*
 * Deletes or flags destination rows that match incoming source rows. buildSql makes an equality
 * filter over the mapped columns and, when the options' comment is SoftDelete, builds an UPDATE
 * that sets _cdatasync_deleted to true; otherwise it builds a DELETE. transfer prepares that
 * statement and runs the rows through it in a transaction while holding the connection's lock,
 * then restores auto-commit and closes the statement whatever the outcome.
 */
package SelveVik;

import java.sql.PreparedStatement;
import java.sql.Types;

///////////////////////////////////////////////////////////////////////////
//	DELETE that marks rows as deleted when the SoftDelete option is set
///////////////////////////////////////////////////////////////////////////

class SoftDeleteCommand extends AbstractBatchLoader	
{

	public SoftDeleteCommand(AbstractDbDataAccess a_session, ConnectionLogger a_logger, int a_batchSize)
	{
		super(a_session, a_logger, a_batchSize);
	}

	@Override
	public UpdateCounts transfer(ResultRowCursor a_sourceChannel, TableSource a_destinationTable, ColumnDescriptor[] a_sourceHeader, Integer[] a_sourceOrdinals, CacheWriteOptions a_options) throws Exception 
	{
		UpdateCounts v_result = null;
		PreparedStatement v_statement = null;			
		try {
			synchronized (session.getConnection())
			{
				v_statement = prepare(a_destinationTable, a_sourceHeader, a_sourceOrdinals, a_options);
				var v_options = a_options.copy();
				// A negative fetch size is raised to 0 before transferRows sees the options.
				if (v_options.fetchSize < 0) v_options.fetchSize = 0;
				
				// This captured state is written back through setAutoCommit in the finally, after
				// commit or rollback has run.
				boolean v_isAutoCommit = session.isConnected();
				try {
					DbUtils.beginTransaction(session, false, a_options.autoCommit, logger);
				
					try {								
						// prepareTable sits in a finally so it always follows finishTable, even
						// when the row transfer throws, and runs before commit or rollback.
						session.finishTable(a_destinationTable, a_options);
						v_result = transferRows(v_statement, a_sourceChannel, a_sourceHeader, a_sourceOrdinals, v_options);						
					}
					finally {
						session.prepareTable(a_destinationTable, a_options);
					}					
					
					DbUtils.commitTransaction(session, false, a_options.autoCommit, logger);
				}
				catch (Exception ex) {
					// Rolls back and rethrows, so the caller gets the original exception after the
					// transaction is undone.
					DbUtils.rollbackTransaction(session, true, a_options.autoCommit, logger, ex);
					throw ex;
				}	
				finally {
					DbUtils.setAutoCommit(session, v_isAutoCommit);
				}					
			}
		}
		finally {
			if (v_statement != null)
				v_statement.close();
		}
				
		// A transfer that produced no result gives empty counts instead of null.
		if (v_result == null)
			v_result = new UpdateCounts();
						
		return v_result;
	}
	
	@Override
	protected String buildSql(TableSource a_destinationTable, ColumnDescriptor[] a_mappedHeader, Integer[] a_sourceOrdinals, CacheWriteOptions a_options) throws Exception 
	{
		// build the filter from the mapped columns
		AbstractUpdateCommand v_filter = null;
		for (int i=0; i<a_mappedHeader.length; i++) {
			// Unmapped columns (ordinal -1) add no condition, but parameter numbers still follow
			// the loop index, so ordinals {0, -1, 2} give a filter on @p1 and @p3.
			if (a_sourceOrdinals[i] == -1)
				continue;
			
			var v_colSpec = new NamedColumn(a_mappedHeader[a_sourceOrdinals[i]].getName());									
			var v_value = new NamedValueRef("@p" + (i+1));
			if (v_filter == null)
				v_filter = new ComparisonCondition(v_colSpec, CompareOp.EQUAL, v_value);
			else
				v_filter = new AndCondition(v_filter, LogicalOp.And, new ComparisonCondition(v_colSpec, CompareOp.EQUAL, v_value));
		}				
		
		// soft delete: flag the rows instead of removing them
		if (StringUtil.equalsIgnoreCase(a_options.comment, "SoftDelete"))
		{
			var v_update = new UpdateStatement(null);
			v_update.setTable(a_destinationTable);
			
			CloneableList v_assignments = new CloneableList<>();
			// The true literal comes from the session's own conversion for a boolean column, so
			// its text matches what that database expects.
			var v_value = new NamedValueRef(ValueType.BOOLEAN, StringUtil.toDisplayString(session.convertValue(true, Types.BOOLEAN, 0)));
			v_assignments.add(new NamedColumn("_cdatasync_deleted", v_value));						
			
			v_update.setAssignments(v_assignments);							
			v_update.setWhere(v_filter);				
					  
			return session.buildSqlText(v_update);
		}

		var v_delete = new DeleteStatement(null);
		v_delete.setTable(a_destinationTable);
		v_delete.setWhere(v_filter);

		return session.buildSqlText(v_delete);
	}		
}
