/*
 * Builds a procedures listing across every driver entry of the copied configuration, with one row
 * per routine and its parameter list. Most columns hold fixed values; db, name, specific_name,
 * param_list and comment come from the driver data.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class ProceduresPlan extends BaseTable
{
    private final ProcedureDefinitionBuilder paramBuilder;
    
    public ProceduresPlan(final DatabaseDriverRegistry registry, final ResultColumnInfo[] columnSpecs) throws Exception {
        super(registry, columnSpecs);
        this.paramBuilder = new ProcedureDefinitionBuilder();
    }
    
    @Override
    public ResultRowCursor buildResult() throws Exception {
        final List<ResultRow> list = new ArrayList<ResultRow>();
        for (DatabaseDriverEntry columnBinding : this.copyConfig().entries) {
            RoutineMetadata[] array = new RoutineMetadata[0];
            // A driver whose procedure lookup fails is logged at level 0 when a formatter is set
            // and contributes no rows, and the listing goes on with the next entry.
            try {
                array = columnBinding.driver.getProcedures((String)null, (String)null);
            }
            catch (Exception ex) {
                if (this.formatter != null) {
                    this.formatter.log(0, this.label, StringUtil.getMessage(ex));
                }
            }
            for (final RoutineMetadata routineInfo2 : array) {
                ProcedureColumn[] array2 = new ProcedureColumn[0];
                // Parameters come from getTriggers, keyed by the routine's specific name; a
                // failure leaves them empty, but the routine still gets a row.
                try {
                    array2 = columnBinding.driver.getTriggers(null, null, routineInfo2.getSpecificName());
                }
                catch (Exception ex2) {
                    if (this.formatter != null) {
                        this.formatter.log(0, this.label, StringUtil.getMessage(ex2));
                    }
                }
                // The shared builder is refilled for each routine and read inside buildRoutineRow
                // before the next routine overwrites it, so both setters must run before that row
                // is built.
                this.paramBuilder.setName(routineInfo2.getSpecificName());
                this.paramBuilder.setParameters(array2);
                list.add(this.buildRoutineRow(columnBinding, routineInfo2, this.paramBuilder));
            }
        }
        return new ListResultSet(this.columns, list, this.converter);
    }
    
    /**
     * name and specific_name both hold the routine's specific name; created and modified come from
     * CalendarUtils.format with a date-time pattern, not from the routine.
     */
    private ResultRow buildRoutineRow(final DatabaseDriverEntry binding, final RoutineMetadata routine, final ProcedureDefinitionBuilder builder) throws CodedException2 {
        final ResultRow row = RowFactory.createWriter();
        row.put("db", binding.name);
        row.put("name", routine.getSpecificName());
        row.put("type", "PROCEDURE");
        row.put("specific_name", routine.getSpecificName());
        row.put("language", "SQL");
        row.put("sql_data_access", "READS_SQL_DATA");
        row.put("is_deterministic", "NO");
        row.put("security_type", "DEFINER");
        row.put("param_list", builder.buildParameterList());
        row.put("body", "BEGIN \r\n END");
        row.put("definer", "admin@localhost");
        row.put("created", CalendarUtils.format("yyyy-MM-dd HH:mm:ss"));
        row.put("modified", CalendarUtils.format("yyyy-MM-dd HH:mm:ss"));
        row.put("returns", "");
        row.put("body_utf8", "BEGIN \r\n END");
        row.put("sql_mode", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
        row.put("comment", routine.getComment());
        row.put("character_set_client", "utf8");
        row.put("collation_connection", "utf8_general_ci");
        row.put("database_collation", "utf8_general_ci");
        return row;
    }
}
