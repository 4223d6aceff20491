/*
 * Tags the operands of comparison conditions that count as pseudo columns. A named column counts
 * when an entry of the PseudoColumns connection property or the table metadata marks it; a
 * function call counts when its name appears in PseudoFunctions. Tagging replaces the operand's
 * column descriptor with a copy that carries the pair IsPseudoColumn/true, creating a placeholder
 * descriptor first when none exists. Each condition is then passed on to the base rewriter.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Marks the columns and functions of comparison conditions that are configured as pseudo columns.
 */

public class PseudoColumnVisitor extends StatementRewriter
{

	private String[] pseudoColumns;
	private String[] pseudoFunctions;
	/**
	 * Column metadata keyed by table name; it is consulted when no configured entry matches.
	 */
	private Hashtable<String, ColumnList> tableMetadata;
	
	public PseudoColumnVisitor(ConnectionContext properties, Hashtable<String, ColumnList> tableMetadata)
	{
		// Both lists stay null when the property is unset, and the lookups below treat null as
		// having no entries.
		this.pseudoColumns = properties.getStringArray(DriverProperty.PseudoColumns, (String[])null);
		this.pseudoFunctions = properties.getStringArray(DriverProperty.PseudoFunctions, (String[])null);
		this.tableMetadata = tableMetadata;
	}

	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand node) throws Exception
	{
		if(node instanceof ComparisonCondition)
		{
			ComparisonCondition comp = (ComparisonCondition)node;
			// The left operand may be a column, a function call or a sequence; in a sequence only
			// its direct elements are examined.
			if(comp.getLeft() instanceof NamedColumn)
				markPseudoColumn((NamedColumn)comp.getLeft());
			else if(comp.getLeft() instanceof FunctionCallExpr)
				markPseudoColumn((FunctionCallExpr)comp.getLeft());
			else if(comp.getLeft() instanceof NodeSequence)
			{
				AbstractNode[] elements = ((NodeSequence)comp.getLeft()).getElements();
				for(int i = 0; i < elements.length; ++i)
				{
					AbstractNode el = elements[i];
					if(el instanceof NamedColumn)
						markPseudoColumn((NamedColumn)el);
					else if(el instanceof FunctionCallExpr)
						markPseudoColumn((FunctionCallExpr)el);
				}
			}
			// On the right, a column or the elements of a sequence are tagged, while the source
			// inside a SourceWrapper is handed to walkElement.
			if(comp.getRight() instanceof NamedColumn)
				markPseudoColumn((NamedColumn)comp.getRight());
			else if(comp.getRight() instanceof SourceWrapper)
				walkElement(((SourceWrapper)comp.getRight()).getSource());
			else if(comp.getRight() instanceof NodeSequence)
			{
				AbstractNode[] elements = ((NodeSequence)comp.getRight()).getElements();
				for(int i = 0; i < elements.length; ++i)
				{
					AbstractNode el = elements[i];
					if(el instanceof NamedColumn)
						markPseudoColumn((NamedColumn)el);
					else if(el instanceof FunctionCallExpr)
						markPseudoColumn((FunctionCallExpr)el);
				}
			}
		}
		// The base rewriter still receives every node, whether or not it is a comparison.
		return super.rewriteCondition(node);
	}

	/**
	 * Marks the expression function as a pseudo column if it calls a pseudo function.
	 */
	private void markPseudoColumn(FunctionCallExpr column)
	{
		if(!isPseudoFunction(column.getName()))
			return;
		ExpressionHolder holder = column.getExpressionHolder();
		if(holder == null)
		{
			// The placeholder has index -1 and an empty catalog, schema, table and source, and
			// keeps the call's name and alias.
			ResultColumnInfo info = 
				new ResultColumnInfo(-1, "", "", "", "", column.getName(), column.getAlias(),
					-99, 0, 0, 0, 0, false, false, false, true, true, false,
					false, null, null, null);
			holder = new ExpressionHolder(info);
			column.setExpressionHolder(holder);
		}
		ColumnDescriptor info = holder.getExpression();
		// The copy built below keeps every descriptor field, but this pair is its only extra info.
		List otherInfo = new ArrayList();
		otherInfo.add("IsPseudoColumn");
		otherInfo.add("true");
		holder.setExpression(new ResultColumnInfo(info.getColumnIndex(), info.getCatalog(),
			info.getSchema(), info.getTable(), info.getSourceName(), info.getColumnName(), info.getColumnLabel(), info.getDataType(),
			info.getSize(), info.getColumnSize(), info.getPrecision(), info.getScale(), info.isDbGenerated(),
			info.isOwnedByDb(), info.isHidden(), info.isNullable(), info.isReadonly(), info.isPrimaryKey(),
			info.isAutoIncrement(), info.getRemarks(), info.getDefaultValue(), otherInfo));	
	}

	/**
	 * Marks the named column as a pseudo column if it is configured as one.
	 */
	private void markPseudoColumn(NamedColumn column) throws CodedException2
	{
		String tableName = column.getTableName();
		// An unqualified column takes the table of the element being rewritten.
		if(StringUtil.isEmpty(tableName))
			tableName = currentElement.getTableName();
		if(isPseudoColumn(tableName, column.getName()))
		{
			ExpressionHolder holder = column.getExpressionHolder();
			if(holder == null)
			{
				ResultColumnInfo info = 
					new ResultColumnInfo(-1, "", "", "", "", column.getName(), column.getAlias(),
						-99, 0, 0, 0, 0, false, false, false, true, true, false,
						false, null, null, null);
				holder = new ExpressionHolder(info);
				column.setExpressionHolder(holder);
			}
			ColumnDescriptor info = holder.getExpression();
			List otherInfo = new ArrayList();
			otherInfo.add("IsPseudoColumn");
			otherInfo.add("true");
			holder.setExpression(new ResultColumnInfo(info.getColumnIndex(), info.getCatalog(),
				info.getSchema(), info.getTable(), info.getSourceName(), info.getColumnName(), info.getColumnLabel(), info.getDataType(),
				info.getSize(), info.getColumnSize(), info.getPrecision(), info.getScale(), info.isDbGenerated(),
				info.isOwnedByDb(), info.isHidden(), info.isNullable(), info.isReadonly(), info.isPrimaryKey(),
				info.isAutoIncrement(), info.getRemarks(), info.getDefaultValue(), otherInfo));
		}
	}	
	
	private boolean isPseudoColumn(String database, String name) 
			throws CodedException2
	{
		// Each entry is parsed as a possibly qualified column name on every call, and unparsable
		// or null entries are skipped. When both the entry and the given table name are non-empty,
		// they must match ignoring case; otherwise only column names are compared. So Orders.Rowid
		// matches rowid in orders but not in items, while Rowid matches in any table.
		if(pseudoColumns != null)
			for(int i = 0; i < pseudoColumns.length; ++i)
			{
				try
				{
					NamedColumn column = RoutineParser.parseColumnName(new SqlTokenReader(pseudoColumns[i]), (ResultNode) null);
					if(column == null)
						continue;
					String db = column.getTableName();
					if(!StringUtil.isEmpty(db) && !StringUtil.isEmpty(database))
					{
						if(!StringUtil.equalsIgnoreCase(database, db))
							continue;
					}
					if(StringUtil.equalsIgnoreCase(name, column.getName()))
						return true;
				}
				catch(Exception ex)
				{
					// entries that cannot be parsed are skipped
				}
			}
		// Fallback: the metadata for that table must contain the column, and the column's
		// IsPseudoColumn property must parse strictly as true; a CodedException2 counts as not
		// pseudo.
		if(tableMetadata != null && database != null)
		{
			ColumnList index2 = tableMetadata.get(database);
			if(index2 != null)
			{
				try
				{
					if(index2.containsColumn(name) && 
							StringUtil.parseBooleanStrict(index2.getColumnProperty(name, "IsPseudoColumn"), false))
						return true;
				}
				catch(CodedException2 ex)
				{
					return false;
				}
			}
		}
		return false;
	}
	
	private boolean isPseudoFunction(String functionName)
	{
		if(pseudoFunctions != null)
		{
			String[] functions = pseudoFunctions;
			for(int i = 0; i < functions.length; ++i)
			{
				String func = functions[i];
				// Function names match ignoring case.
				if(StringUtil.equalsIgnoreCase(func, functionName))
					return true;
			}
		}
		return false;
	}
	
}
