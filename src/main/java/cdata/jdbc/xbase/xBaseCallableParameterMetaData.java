package cdata.jdbc.xbase;

import SelveVik.ColumnIndexResolver;
import SelveVik.JdbcParameterMetaData;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Adds nothing to JdbcParameterMetaData; it exists so the factory has a driver-specific type.
 */
public class xBaseCallableParameterMetaData extends JdbcParameterMetaData implements ParameterMetaData {

public xBaseCallableParameterMetaData(ColumnIndexResolver columnIndexLookupResolver) throws SQLException {
  super(columnIndexLookupResolver);
}

}
