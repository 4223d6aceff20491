package SelveVik;

import java.sql.ResultSet;

public interface StreamHelper {
	void setStatement(TableSource block) throws Exception;

	void setColumns(ColumnDescriptor[] columns);

	ColumnDescriptor[] getColumns();

	String getSql() throws Exception;

	void readResult(ResultSet resultSet) throws Exception;

	/** The table the rows are written to, as given to setStatement. */
	TableSource getTable();

	default void setTable(TableSource table) throws Exception {
		setStatement(table);
	}

	default String getTableName() {
		return getTable() == null ? null : getTable().toPlainName();
	}
}
