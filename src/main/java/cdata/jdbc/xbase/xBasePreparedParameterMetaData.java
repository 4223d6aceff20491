/*
 * ParameterMetaData for prepared statements that passes the parameter list and column lookup
 * straight to ParameterMetaDataBase and adds no behavior of its own.
 */
package cdata.jdbc.xbase;

import SelveVik.ColumnList;
import SelveVik.ParameterMetaDataBase;
import SelveVik.SqlParameter;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public class xBasePreparedParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {

public xBasePreparedParameterMetaData(List<SqlParameter> extensions, ColumnList columnIndexLookup) throws SQLException {
  super(extensions, columnIndexLookup);
}

}
