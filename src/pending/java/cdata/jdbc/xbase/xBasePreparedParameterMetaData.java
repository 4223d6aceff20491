package cdata.jdbc.xbase;

import SelveVik.ColumnIndex;
import SelveVik.ParameterMetaDataBase;
import SelveVik.ExtensionEntry;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Adds nothing to ParameterMetaDataBase; it exists so the factory has a driver-specific type.
 */
public class xBasePreparedParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {

public xBasePreparedParameterMetaData(List<ExtensionEntry> extensions, ColumnIndex columnIndexLookup) throws SQLException {
  super(extensions, columnIndexLookup);
}

}
