/*
 * Builds the rows of a routines listing: for every driver entry in the copied configuration it
 * fetches procedures, then each procedure's parameter columns, and emits one row per procedure.
 * Fetch failures are logged when a formatter is present and replaced by an empty array, so a
 * failing driver yields no rows and a failing procedure gets a row built with no parameters,
 * instead of aborting the listing.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class RoutinesTableProvider extends BaseTable {
    /**
     * One builder reused for every row; setName and setParameters must both run before each
     * buildCreateStatement so no state carries over from the previous row.
     */
    private ProcedureDefinitionBuilder bodyGenerator;


    public RoutinesTableProvider(DatabaseDriverRegistry entry, ResultColumnInfo[] pageMap) throws Exception {
        super(entry, pageMap);
        bodyGenerator = new ProcedureDefinitionBuilder();
    }


    @Override
    public ResultRowCursor buildResult() throws Exception {
        List list = new ArrayList();
        for (DatabaseDriverEntry type : copyConfig().entries) {
            RoutineMetadata[] regions = new RoutineMetadata[0];
            try {
                regions = type.driver.getProcedures((String) null, (String) null);
            } catch (Exception ex) {
                if (this.formatter != null) {
                    this.formatter.log(0, this.label, StringUtil.getMessage(ex));
                }
            }
            for (RoutineMetadata region : regions) {
                ProcedureColumn[] parameters = new ProcedureColumn[0];
                try {
                    parameters = type.driver.getTriggers(null, null, region.getSpecificName());
                } catch (Exception ex) {
                    if (this.formatter != null) {
                        this.formatter.log(0, this.label, StringUtil.getMessage(ex));
                    }
                }
                // A procedure with no parameters, or whose parameters failed to load, still gets a
                // row.
                list.add(buildRoutineRow(type, region, parameters));
            }
        }
        return new ListResultSet(this.columns, list, this.converter);
    }

    private ResultRow buildRoutineRow(DatabaseDriverEntry parent, RoutineMetadata region, ProcedureColumn[] properties) throws CodedException2 {
        ResultRow row = RowFactory.createWriter();
        row.put("SPECIFIC_NAME", region.getSpecificName());
        // Catalog, type, body, determinism, access and character-set columns hold the same
        // constants for every row; ROUTINE_NAME repeats the specific name.
        row.put("ROUTINE_CATALOG", "def");
        row.put("ROUTINE_SCHEMA", parent.name);
        row.put("ROUTINE_NAME", region.getSpecificName());
        row.put("ROUTINE_TYPE", "PROCEDURE");
        row.put("DATA_TYPE", region.getReturnType());
        row.put("ROUTINE_BODY", "SQL");
        this.bodyGenerator.setName(region.getSpecificName());
        this.bodyGenerator.setParameters(properties);
        row.put("ROUTINE_DEFINITION", this.bodyGenerator.buildCreateStatement());
        row.put("PARAMETER_STYLE", "SQL");
        row.put("IS_DETERMINISTIC", "YES");
        row.put("SQL_DATA_ACCESS", "CONTAINS SQL");
        row.put("SECURITY_TYPE", "INVOKER");
        row.put("SQL_MODE", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
        row.put("ROUTINE_COMMENT", region.getComment());
        row.put("CHARACTER_SET_CLIENT", "utf8");
        row.put("COLLATION_CONNECTION", "utf8_general_ci");
        row.put("DATABASE_COLLATION", "utf8_general_ci");
        return row;
    }
}
