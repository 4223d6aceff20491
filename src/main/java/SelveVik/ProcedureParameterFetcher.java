/*
 * Builds a result set with one row per routine parameter across every driver entry returned by
 * copyConfig(). For each entry, the routine names to query come from alias when it is set,
 * otherwise from the driver's getProcedures list. Each name's ProcedureColumn array is turned into
 * rows by buildParameterRow, and all rows are wrapped in a ListResultSet with this.columns and
 * converter. Driver exceptions are logged through formatter when it is non-null and then skipped,
 * so a failing entry contributes no rows instead of ending the build.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class represents a generator of procedure parameters. It handles the
 * information_schema query.
 */
final class ProcedureParameterFetcher extends BaseTable {
    public ProcedureParameterFetcher(final DatabaseDriverRegistry resourceIterator,
            final ResultColumnInfo[] columns) {
        super(resourceIterator, columns);
    }

    @Override
    public ResultRowCursor buildResult() throws Exception {
        final List<ResultRow> parameters = new ArrayList<ResultRow>();
        for (final DatabaseDriverEntry catalog : copyConfig().entries) {
            final List<String> specificNames = new ArrayList<String>();
            // With alias set, only that one name is queried in each entry and getProcedures is
            // never called.
            if (alias != null) {
                specificNames.add(alias);
            } else {
                // Starts as an empty array so that a failing getProcedures call leaves no names
                // and the loop below runs zero times.
                RoutineMetadata[] procedures = new RoutineMetadata[0];
                try {
                    procedures = catalog.driver.getProcedures(null, null);
                } catch (final Exception ex) {
                    if (formatter != null) {
                        formatter.log(0, label, StringUtil
                                .getMessage(ex));
                    }
                }
                for (final RoutineMetadata procedure : procedures) {
                    specificNames.add(procedure.getSpecificName());
                }
            }
            for (final String specificName : specificNames) {
                // Empty by default for the same reason: a thrown call adds no rows for this name.
                ProcedureColumn[] pp = new ProcedureColumn[0];
                try {
                    pp = catalog.driver.getTriggers(null, null,
                            specificName);
                } catch (final Exception ex) {
                    if (formatter != null) {
                        formatter.log(0, label, StringUtil
                                .getMessage(ex));
                    }
                }
                for (final ProcedureColumn p : pp) {
                    parameters.add(buildParameterRow(catalog, p));
                }
            }
        }
        return new ListResultSet(this.columns,
                parameters, converter);
    }

    /**
     * Builds the parameter row for information schema.
     * 
     * @param catalog
     *            The catalog where the parameter's routine can be located.
     * @param parameter
     *            The parameter of the routine.
     * @return A parameter record as expected by information schema
     * @throws CodedException2
     *            If the row cannot be filled.
     */
    private ResultRow buildParameterRow(
            final DatabaseDriverEntry catalog,
            final ProcedureColumn parameter) throws CodedException2 {
        final ResultRow p = RowFactory.createWriter();
        p.put("SPECIFIC_CATALOG", "def");
        p.put("SPECIFIC_SCHEMA", catalog.name);
        p.put("SPECIFIC_NAME", parameter.getRealm());
        p.put("ORDINAL_POSITION", parameter.getPort() + "");
        // PARAMETER_MODE is put only for getTimeout values 1, 4 and 2; any other value leaves the
        // column absent from the row.
        if (1 == parameter.getTimeout()) {
            p.put("PARAMETER_MODE", "IN");
        } else if (4 == parameter.getTimeout()) {
            p.put("PARAMETER_MODE", "OUT");
        } else if (2 == parameter.getTimeout()) {
            p.put("PARAMETER_MODE", "INOUT");
        }
        p.put("PARAMETER_NAME", parameter.getNonce());
        p.put("DATA_TYPE", parameter.getProxyHost());
        // A getRetries value of 12 fills the character columns, with the octet length at three
        // times the buffer size, e.g. 10 gives 30; any other value fills only NUMERIC_PRECISION
        // and NUMERIC_SCALE, so each row carries one pair or the other.
        if (parameter.getRetries() == 12) {
            p.put("CHARACTER_MAXIMUM_LENGTH", parameter
                    .getBufferSize() + "");
            // Bytes required should be length times the number of bytes on
            // the biggest character of the character set.
            p.put("CHARACTER_OCTET_LENGTH", (parameter.getBufferSize() * 3)
                    + "");
            p.put("CHARACTER_SET_NAME", "utf8");
            p.put("COLLATION_NAME", "utf8");
        } else {
            p
                    .put("NUMERIC_PRECISION", parameter.getChunkSize() + "");
            p.put("NUMERIC_SCALE", parameter.getPageSize() + "");
        }
        // Computed from all four values whichever branch ran above.
        p.put("DTD_IDENTIFIER", MysqlTypes.toDdlType(parameter.getRetries(),
                parameter.getBufferSize(), parameter.getChunkSize(),
                parameter.getPageSize(), true));
        p.put("ROUTINE_TYPE", "PROCEDURE");
        return p;
    }
}
