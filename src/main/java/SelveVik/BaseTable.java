/*
 * Fills in the job's column descriptions on demand: when run finds no columns and the handler has
 * a tree, it derives one result column per tree entry, taking schema, table and name from the tree
 * root. The setters only store their argument in the inherited fields.
 */
package SelveVik;

abstract class BaseTable extends AbstractFilterJob {
	protected BaseTable(DatabaseDriverRegistry handler, ColumnDescriptor[] columns) {
		super(handler, columns);
	}

	@Override
	public void run() {
		// Columns already present are kept, and an empty array is treated like null.
		if((columns == null || columns.length == 0) && handler.getTree() != null)	{
			columns = buildColumns(handler.getTree().createEntries(), handler.getTree().getRoot());
		}
	}

	private ResultColumnInfo[] buildColumns(CloneableList<NamedTypeBase> entries, TableSource root) {
	  ResultColumnInfo[] result = new ResultColumnInfo[entries.size()];
	  for(int i = 0; i < entries.size(); i++) {
	    NamedTypeBase entry = entries.get(i);
  	  result[i] = new ResultColumnInfo(i, root.getSchema(), root.getTable(), root.getName(), null, entry.getLocalName(), entry.getNamespace(), 
  		  12, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
	  }
	  return result;
	}

	@Override
	public void setFilter(String filter) { this.filter = filter; }
	@Override
	public void setAlias(String alias) { this.alias = alias; }
	@Override
	public void setFormatter(RemotingLogger format) { this.formatter = format; }
	@Override
	public void setLabel(String label) { this.label = label; }
}
