package SelveVik;

import java.sql.ResultSet;

public interface StreamHelper {
	void setStatement(QueryNode2 block) throws Exception;

	void setColumns(ColumnInfo2[] columns);

	ColumnInfo2[] getColumns();

	String getSql() throws Exception;

	void readResult(ResultSet resultSet) throws Exception;
}
