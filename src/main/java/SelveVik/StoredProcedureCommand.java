/*
 * Runs a stored procedure call written as CALL, as EXEC or as a bare procedure name, working out
 * the procedure's name and parameter metadata on first use and caching them in fields.
 * executeQuery binds parameters, then either runs a local .rsb script for the two license
 * procedure names or prepares a session on the metadata connection and fetches rows from it.
 * beforeBind can rewrite an SP or EXEC statement into a CALL tree and relabels CALL arguments with
 * "@" parameter names; bindParams then matches each bound parameter to a procedure column.
 * loadParameters fills allParams, inputParams, outputParams and boundParams together, choosing
 * among overloads by argument count, and query passthrough skips most of this work.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class StoredProcedureCommand extends BaseStatement {

    // Procedures answered by a local .rsb script instead of the data source
    private static final String[] licenseProcNames = {"sys_installtriallicense", "sys_activatelicense"};

    /**
     * Procedure columns from metadata, minus any "*" column; loadParameters fills this field and
     * the three below it together, on the first getter call that finds its field null.
     */
    protected ColumnIndexResolver allParams;

    protected ColumnIndexResolver inputParams;

    /**
     * Input columns whose argument carries a label, kept in step with boundParams so index i of
     * one matches index i of the other. For EXEC, or a statement without a tree, it is the same
     * list as inputParams; under passthrough it is built from the column-parameter tokens.
     */
    protected ColumnIndexResolver outputParams;

    /**
     * The labelled argument references from the CALL tree, paired by index with outputParams.
     */
    protected List<NamedValueRef> boundParams;

    /**
     * Set by the first getProcName call, so a later rewrite of the statement does not change the
     * name.
     */
    private TableSource cachedProcName;

    // -1 not yet determined, 0 license procedure, 1 regular procedure
    private int licenseCallMode = -1;

    private boolean rebuildDone;

    /**
     * Set when the metadata lists a "*" column with code 1; that column is then taken out of
     * allParams.
     */
    protected boolean starParam;

    /**
     * When true, loadParameters asks no metadata source and leaves allParams and inputParams
     * empty.
     */
    private boolean metadataDisabled = false;

    public StoredProcedureCommand() {
        this.rebuildDone = false;
    }

    public void setMetadataDisabled(boolean metadataDisabled) {
        this.metadataDisabled = metadataDisabled;
    }

    public boolean isMetadataDisabled() {
        return metadataDisabled;
    }

    public ColumnIndexResolver getAllParams() throws Exception {
        if (this.allParams == null) {
            loadParameters();
        }
        return this.allParams;
    }

    public ColumnIndexResolver getInputParams() throws Exception {
        if (this.inputParams == null) {
            loadParameters();
        }
        return this.inputParams;
    }

    public ColumnIndexResolver getOutputParams() throws Exception {
        if (this.outputParams == null) {
            loadParameters();
        }
        return this.outputParams;
    }

    public List<NamedValueRef> getBoundParams() throws Exception {
        if (this.boundParams == null) {
            loadParameters();
        }
        return this.boundParams;
    }

    public boolean isStarParam() {
        return this.starParam;
    }

    /**
     * Never null for a procedure call: the template is the parsed CALL or EXEC tree (none for a
     * bare procedure name), the passthrough parameters those the prepare described.
     */
    @Override
    public CallSettings getCallSettings() {
        return new CallSettings(this.statement == null ? null : this.statement.getTree(),
                this.colParams == null ? null : this.colParams.getParameters());
    }

    @Override
    public ResultRowCursor executeQuery() throws Exception {
        // Parameters are bound before either execution path, so both the script and the session
        // see the final values.
        bindParams();
        ResultRowCursor rs;
        // Procedures in the license list never reach the data source.
        if (0 == getLicenseCallMode()) {
            rs = executeRsbProcedure();
        } else {
            final ProviderConnection metadataConn = getMetaConnection();
            // A session is created only when none is prepared yet or the column parameters are
            // missing; otherwise the existing one is reused.
            if (this.prepared == null || this.colParams == null) {
                this.prepared = createSession(metadataConn, new NamedHandle(this.statement, getRootLevel(), null, null));
                if (this.prepared instanceof QueryStatement) {
                    ((QueryStatement) this.prepared).setHandler(this);
                }
            }
            // The statistics property table is created if absent, so the procedure name and
            // metadata source can be recorded on it before fetching.
            Hashtable opts = this.prepared.getStatistics().getProperties();
            if (opts == null) {
                opts = new Hashtable();
            }
            this.prepared.getStatistics().setProperties(opts);
            this.prepared.getStatistics().getProperties().put("SpName", getProcName());
            this.prepared.getStatistics().getProperties().put("DataMetadata", getMetadataSource());
            rs = metadataConn.fetchRows(this.prepared, this.params, getFlags());
            // A null cursor from the connection is reported as a missing procedure, named by the
            // statement text.
            if (rs == null) {
                throw ErrorBuilder.create(ErrorCategory.STMT, "The \"{0}\" Stored Procedure is not found.", new Object[]{this.statement.getText()});
            }
        }
        // Runs after either path; a failed cache reset is only logged, and the rows are still
        // returned.
        if (isCreateSchemaProc()) {
            try {
                resetSchemaCache();
            } catch (Exception exc) {
                connection.log(3, Messages.LOG_CATEGORY, "Resetting cache in CREATE SCHEMA procedure is failed. Error: " + StringUtil.getMessage(exc));
            }
        }
        return rs;
    }

    @Override
    public void validateStatement() throws Exception {
        super.validateStatement();
        // The EXECUTE permission is checked only when cacheEnabled is set.
        if (cacheEnabled) {
            checkPermission(32, "EXECUTE");
        }
    }

    @Override
    protected void beforeBind() throws Exception {
        // Under query passthrough, the statement is left as written.
        if (this.isQueryPassthroughEnabled()) {
            return;
        }
        CallStatement rewritten = null;
        // Each rewrite applies only to its own statement kind and needs its own driver property;
        // getAllParams loads the parameter metadata here if that has not been done yet.
        if (connection.getBoolean(DriverProperty.RebuildSPIntoCall, false) && this.statement.getKind() == OpType.SP) {
            rewritten = buildCallFromList(connBase.getInfo(), getProcName(), getAllParams(), this.params);
        } else if (connection.getBoolean(DriverProperty.RebuildExecIntoCall, false) && this.statement.getKind() == OpType.EXEC) {
            rewritten = buildCallFromExec(connBase.getInfo(), getProcName(), getAllParams(), this.statement.asExec());
        }
        if (rewritten != null) {
            // The new statement keeps the original text but carries the CALL tree and kind, and
            // the prepared session's statistics are pointed at it.
            this.statement = new SqlStatement(this.statement.getText(), rewritten, OpType.CALL);
            if (this.prepared != null) {
                this.prepared.getStatistics().setSource(this.statement);
            }
        }
        this.ensureRebuilt();
        // Each CALL argument found in boundParams is relabelled with the output column at the same
        // index, prefixed with "@" unless it already starts with one. For example, an argument at
        // bound index 1 whose column name is qty becomes @qty.
        if (this.statement.getTree() instanceof CallStatement) {
            final ColumnIndexResolver outputParams = this.getOutputParams();
            final List boundParams = this.getBoundParams();
            final CloneableList<NamedValueRef> args = this.statement.getTree().getFilters();
            for (int i = 0; i < args.size(); ++i) {
                final NamedValueRef arg = args.get(i);
                final int idx = boundParams.indexOf(arg);
                if (idx > -1) {
                    final String name = outputParams.columnAt(idx);
                    if (name.startsWith("@")) {
                        args.set(i, arg.withLabel(name));
                    } else {
                        args.set(i, arg.withLabel("@" + name));
                    }
                }
            }
        }
    }

    @Override
    public int getExecutionMode() {
        // License procedures run in mode 0, whatever the base class would choose.
        if (0 == this.getLicenseCallMode()) {
            return 0;
        }
        return super.getExecutionMode();
    }

    protected void ensureRebuilt() throws Exception {
        if (this.rebuildDone) {
            return;
        }
        // The finally sets the flag on the first call whether or not passthrough is on, so every
        // later call returns at once.
        try {
            if (this.isQueryPassthroughEnabled()) {
                return;
            }
        } finally {
            this.rebuildDone = true;
        }
    }

    protected TableSource getProcName() {
        if (this.cachedProcName != null) {
            return this.cachedProcName;
        }
        TableSource result;
        // A CALL tree already carries the name as its root.
        if (this.statement.asCall() != null) {
            result = this.statement.getTree().getRoot();
        } else {
            final String text = this.statement.getText();
            try {
                // With UseStoredProcedureIdentifiers the parsed source is used whole; otherwise a
                // new source is built from only its schema, table and name parts.
                if (connection.isEnabled(DriverProperty.UseStoredProcedureIdentifiers)) {
                    result = RoutineParser.parseName(new SqlTokenReader(text));
                } else {
                    final TableSource dPath = RoutineParser.parseName(new SqlTokenReader(text));
                    result = TableSource.builderOf(dPath.getSchema(), dPath.getTable(), dPath.getName()).build();
                }
            } catch (Exception exc) {
                // If parsing fails, the whole statement text becomes the name, and this fallback
                // is cached too.
                result = TableSource.builder(text).build();
            }
        }
        return this.cachedProcName = result;
    }

    protected void bindParams() throws Exception {
        if (this.isQueryPassthroughEnabled()) {
            return;
        }
        final ResultNode tree = this.statement.getTree();
        if (this.params != null) {
            for (int i = 0; i < this.params.size(); ++i) {
                final SqlParameter param = this.params.get(i);
                // A null entry stops binding with an error naming its index.
                if (param == null) {
                    throw ErrorBuilder.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", i);
                }
                String paramName = param.getName();
                ProcedureColumn col;
                // Names starting with "?" are looked up among the output parameters from their
                // second character on. Other names are looked up among the bound arguments only
                // when the statement has a tree; without a tree, the parameter is left as it is.
                if (paramName != null && paramName.startsWith("?")) {
                    col = this.findOutputParam(paramName, 1);
                } else if (tree != null) {
                    col = this.findInputParam(paramName, 0);
                } else {
                    col = null;
                }
                if (col != null) {
                    // The matched column's getNonce value is stored as the parameter's value.
                    param.setValue(col.getNonce());
                }
            }
            // Variables are bound into the tree, using the connection's date format, only when a
            // tree exists.
            if (this.statement.getTree() != null) {
                this.bindVariables(this.statement, this.params, this.connection.getDateFormat());
            }
        }
    }

    /**
     * Returns the first column of allParams whose getNonce matches name from offset under
     * StringUtil.regionMatches, or null when none does.
     */
    protected ProcedureColumn findParam(final String name, final int offset) throws Exception {
        final ColumnIndexResolver columns = this.getAllParams();
        for (int i = 0; i < columns.size(); ++i) {
            final ProcedureColumn col = columns.getItem(i);
            if (StringUtil.regionMatches(col.getNonce(), 0, name, offset)) {
                return col;
            }
        }
        return null;
    }

    protected ProcedureColumn findInputParam(final String name, final int offset) throws Exception {
        // Compares each bound argument's label from its second character on and returns the output
        // column at the same index. This works because loadParameters fills boundParams and
        // outputParams in pairs; for EXEC, boundParams is empty, so the result is null.
        final List params = this.getBoundParams();
        for (int i = 0; i < params.size(); ++i) {
            if (StringUtil.regionMatches(((NamedValueRef) params.get(i)).getLabel(), 1, name, offset)) {
                final ColumnIndexResolver outParams = this.getOutputParams();
                // The guard returns null rather than failing when the matching index lies past the
                // end of outputParams.
                if (i < outParams.size()) {
                    final ProcedureColumn col = outParams.getItem(i);
                    return col;
                }
            }
        }
        return null;
    }

    protected ProcedureColumn findOutputParam(final String name, final int offset) throws Exception {
        // Same search as findParam, but over outputParams only.
        final ColumnIndexResolver columns = this.getOutputParams();
        for (int i = 0; i < columns.size(); ++i) {
            final ProcedureColumn col = columns.getItem(i);
            if (StringUtil.regionMatches(col.getNonce(), 0, name, offset)) {
                return col;
            }
        }
        return null;
    }

    private boolean isCreateSchemaProc() throws Exception {
        // The property holds procedure names that may end in .rsb. The suffix is removed and the
        // rest is compared with the procedure name ignoring case, so a listed makeschema.rsb
        // matches a call to MAKESCHEMA.
        final String[] list = (String[]) this.connection.getPropertyValue(DriverProperty.CreateSchemaProcedures);
        if (list != null) {
            final TableSource tblName = this.getProcName();
            if (tblName != null && tblName.getName() != null) {
                for (int i = 0; i < list.length; ++i) {
                    if (StringUtil.equalsIgnoreCase(tblName.getName(), stripRsbSuffix(list[i]))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int getLicenseCallMode() {
        // Worked out once: 1 by default, and 0 when the procedure name equals one of the license
        // names under equalsIgnoreCase2.
        if (-1 == this.licenseCallMode) {
            this.licenseCallMode = 1;
            final TableSource tblName = this.getProcName();
            if (tblName != null) {
                for (final String licenseProcName : StoredProcedureCommand.licenseProcNames) {
                    if (StringUtil.equalsIgnoreCase2(licenseProcName, tblName.getName())) {
                        this.licenseCallMode = 0;
                    }
                }
            }
        }
        return this.licenseCallMode;
    }

    private ResultRowCursor executeRsbProcedure() throws Exception {
        final TableSource tblName = this.getProcName();
        final ScriptLoader scripLoader = new ScriptLoader(this.connection, null);
        // The script is looked up as the procedure name plus ".rsb"; a missing script is reported
        // as a missing procedure.
        final PropertyEntry properties = scripLoader.resolveFile(tblName.getName() + "." + "rsb", 2);
        if (properties == null) {
            throw ErrorBuilder.create(ErrorCategory.STMT, "The procedure '{0}' does not exist.", new Object[]{tblName.getName()});
        }
        // Script parameters are keyed by the lowercased parameter name, with their formatUs text
        // as values.
        final Hashtable parameters = new Hashtable();
        if (this.params != null) {
            final int size = this.params.size();
            for (int i = 0; i < size; ++i) {
                final SqlParameter param = this.params.get(i);
                parameters.put(param.getName().toLowerCase(), param.formatUs());
            }
        }
        final PendingCommandQueue output = new PendingCommandQueue();
        scripLoader.runScript(scripLoader.execute(CallContext.ofOperation(tblName.getName(), parameters), output), properties);
        // Whatever the script does, the caller gets an empty result with no columns and no rows.
        final ResultSetBuilder builder = new ResultSetBuilder(this.connBase, null);
        return builder.fetchRows(new ColumnDescriptor[0], new Vector<Vector>()).getResultSet();
    }

    protected void loadParameters() throws Exception {
        // ensureRebuilt runs first; the load itself happens only while allParams is still null.
        this.ensureRebuilt();
        if (this.allParams == null) {
            // Under passthrough, each column-parameter token becomes an output column numbered
            // from 1, keeping its text and position, and the other three fields are left empty.
            if (this.isQueryPassthroughEnabled()) {
                this.outputParams = new ColumnIndexResolver();
                int columnIndex = 1;
                if (this.getColumnParams() != null) {
                    for (final TokenInfo tkn : this.getColumnParams().getParameters()) {
                        final ProcedureColumn parameter = new ProcedureColumn(columnIndex++, tkn.text, "", "", "", tkn.text, tkn.start, tkn.end, tkn.line, tkn.column, tkn.length,
                                tkn.quoted, false, null, null, null);
                        this.outputParams.add(parameter);
                    }
                }
                this.allParams = new ColumnIndexResolver();
                this.inputParams = new ColumnIndexResolver();
                this.boundParams = new ArrayList<>();
                return;
            }
            try {
                final TableSource path = this.getProcName();
                final String dbName = path.getSchema();
                final String tableName = path.getTable();
                final String procName = path.getName();
                // The metadata lookup uses the schema, table and name parts of the procedure name,
                // and the result is then cut down to the overload that matches the argument count.
                if (!metadataDisabled) {
                    this.allParams = new ColumnIndexResolver(this.getMetadataSource().getRoutines(dbName, tableName, procName));
                    this.allParams = this.dedupeParamOverloads(this.allParams);
                    this.inputParams = new ColumnIndexResolver();
                    if (this.allParams != null) {
                        for (ProcedureColumn col : this.allParams.getColumns()) {
                            // Codes 1, 2 and 4 mark input columns, the same set isInputParam
                            // tests; a "*" column with code 1 only sets starParam and is dropped.
                            if ("*".equals(col.getNonce()) && col.getTimeout() == 1) {
                                this.starParam = true;
                                this.allParams.remove(col);
                            } else if (col.getTimeout() == 1 || col.getTimeout() == 4 || col.getTimeout() == 2) {
                                this.inputParams.add(col);
                            }
                        }
                    }
                } else {
                    this.allParams = new ColumnIndexResolver();
                    this.inputParams = new ColumnIndexResolver();
                }
            } catch (Exception exc) {
                // Any failure here, including an overload mismatch, is rethrown as a statement
                // error.
                throw ErrorBuilder.wrap(exc, ErrorCategory.STMT);
            }
            // Without a tree to pair against, or for EXEC, every input column also counts as
            // output and no arguments are bound.
            if (this.statement == null || this.statement.getTree() == null || this.statement.getKind() == OpType.EXEC) {
                this.outputParams = this.inputParams;
                this.boundParams = new ArrayList<>();
                return;
            }
            final int inputCount = this.inputParams.size();
            final CloneableList<NamedValueRef> filters = this.statement.getTree().getFilters();
            final boolean upgradeNecessary = true;
            this.outputParams = new ColumnIndexResolver();
            this.boundParams = new ArrayList<>(inputCount);
            if (upgradeNecessary) {
                // Input column i pairs with argument i, and only arguments that carry a label are
                // kept. Column and argument are added together, so the two lists stay aligned by
                // index.
                for (int i = 0; i < inputCount; ++i) {
                    if (i < filters.size()) {
                        final NamedValueRef argRef = filters.get(i);
                        if (argRef != null && argRef.hasLabel()) {
                            final ProcedureColumn col2 = this.inputParams.getItem(i);
                            this.outputParams.add(col2);
                            this.boundParams.add(argRef);
                        }
                    } else {
                        // Columns past the last argument are allowed only if they are not
                        // isCompressed or have a "default" entry. For example, with three input
                        // columns and two arguments, the third column must pass this test.
                        final ProcedureColumn col2 = this.inputParams.getItem(i);
                        if (col2.isCompressed() && col2.lookup("default") == null) {
                            throw ErrorBuilder.create(ErrorCategory.STMT, "The number of parameters specified does not match the number of required parameters to execute this procedure.");
                        }
                    }
                }
            }
        }
    }

    private boolean isQueryPassthroughEnabled() {
        // Both the AllowQueryPassThroughForSP property and the QueryPassthrough option must be
        // true, and each defaults to false.
        return this.connection.getBoolean(DriverProperty.AllowQueryPassThroughForSP, false) && this.connection.getBooleanOption("QueryPassthrough", false);
    }

    // Splits the columns into one group per overload and picks the group matching the argument count
    private ColumnIndexResolver dedupeParamOverloads(final ColumnIndexResolver cols) throws Exception {
        // Consecutive columns with the same getRealm, ignoring case, form one group; the first
        // column and every change of realm start a new group.
        final List values = cols.getValues();
        final List<List<ProcedureColumn>> grouped = new ArrayList<>();
        List<ProcedureColumn> current = null;
        String lastOverload = null;
        for (int i = 0; i < values.size(); ++i) {
            final ProcedureColumn col = (ProcedureColumn) values.get(i);
            boolean returnValue = false;
            // Columns with code 0, 3 or 5 count as return values and are left out of every group,
            // though such a column can still start one.
            if (col.getTimeout() == 0 || col.getTimeout() == 5 || col.getTimeout() == 3) {
                returnValue = true;
            }
            if (i <= 0 || !StringUtil.equalsIgnoreCase(lastOverload, col.getRealm())) {
                lastOverload = col.getRealm();
                current = new ArrayList<>(values.size());
                if (!returnValue) {
                    current.add(col);
                }
                grouped.add(current);
            } else {
                if (returnValue) {
                    continue;
                }
                current.add(col);
            }
        }
        // With one group or none, or with no tree, the columns are returned unfiltered, return
        // values included.
        if (grouped.size() <= 1 || this.statement.getTree() == null) {
            return cols;
        }
        final CloneableList<NamedValueRef> filters = this.statement.getTree().getFilters();
        // The first group whose size equals the argument count wins. For example, realm A with a
        // return value, x and y, followed by realm B with a return value and x, gives groups of
        // sizes two and one, so a one-argument call picks B's x.
        for (int j = 0; j < grouped.size(); ++j) {
            final List set = grouped.get(j);
            if (filters.size() == set.size()) {
                return new ColumnIndexResolver((ProcedureColumn[]) set.toArray(new ProcedureColumn[set.size()]));
            }
        }
        throw ErrorBuilder.create(ErrorCategory.STMT, "The number of parameters specified does not match the number of required parameters to execute this procedure.");
    }

    private static String stripRsbSuffix(final String name) {
        // Removes a trailing ".rsb", which is four characters.
        if (StringUtil.endsWith(name, ".rsb", true)) {
            return name.substring(0, name.length() - 4);
        }
        return name;
    }

    public static CallStatement buildCallFromList(final SqlNodeVisitor fac, final TableSource path, final ColumnIndexResolver params, final SqlParameterList list) throws Exception {
        // Keys are lowercased names, so names that differ only in case collapse to the last one.
        // Null entries are skipped, and each value is a reference built from the parameter's name.
        final HashMap map = new HashMap();
        for (final Object obj : list) {
            final SqlParameter param = (SqlParameter) obj;
            if (param == null) {
                continue;
            }
            final String name = param.getName();
            map.put(name.toLowerCase(), new NamedValueRef(name));
        }
        return buildCallFromMap(fac, path, params, map);
    }

    public static CallStatement buildCallFromExec(final SqlNodeVisitor fac, final TableSource path, final ColumnIndexResolver params, final ProcedureCall call) throws Exception {
        final CloneableList<NamedTypeBase> entries = call.createEntries();
        boolean positional;
        // The form is judged by the first argument alone: no arguments, or an unnamed first one,
        // means positional.
        if (entries.size() == 0) {
            positional = true;
        } else {
            positional = StringUtil.isEmpty(((NamedColumn) entries.get(0)).getLocalName());
        }
        if (positional) {
            return buildCallPositional(fac, path, params, entries);
        }
        final HashMap map = new HashMap();
        // In named form every argument must be named; one leading "@" is dropped and the name is
        // lowercased, so @Qty and qty map to the same key.
        for (final NamedTypeBase col : entries) {
            if (StringUtil.isEmpty(col.getLocalName())) {
                throw ErrorBuilder.create(ErrorCategory.STMT, "Error converting EXEC query to CALL syntax: {0}", new Object[]{"Cannot mix named and positional EXEC parameters"});
            }
            String name = col.getLocalName().toLowerCase();
            if (name.startsWith("@")) {
                name = name.substring(1);
            }
            map.put(name, (NamedValueRef) col.getParentType());
        }
        return buildCallFromMap(fac, path, params, (HashMap<String, NamedValueRef>) map);
    }

    private static CallStatement buildCallFromMap(final SqlNodeVisitor fac, final TableSource path, final ColumnIndexResolver params, final HashMap<String, NamedValueRef> paramMh) throws Exception {
        final CallStatement copy = new CallStatement(fac);
        copy.setRoot(path);
        copy.setLabel(path.getName());
        final CloneableList<NamedValueRef> args = new CloneableList<NamedValueRef>();
        // Arguments follow the metadata order of the input columns, not the statement's order. For
        // example, input columns a, b and c with only c supplied give NULL, NULL, then c's
        // reference.
        for (int j = 0; j < params.size(); ++j) {
            if (isInputParam(params.getColumn(j))) {
                final String pname = params.columnAt(j).toLowerCase();
                if (paramMh.containsKey(pname)) {
                    args.add(paramMh.get(pname));
                } else {
                    args.add(new NamedValueRef(TypedValue.nullValue()));
                }
            }
        }
        copy.setFilters(args);
        return copy;
    }

    private static CallStatement buildCallPositional(final SqlNodeVisitor fac, final TableSource path, final ColumnIndexResolver params, final CloneableList<NamedTypeBase> entries) throws Exception {
        final CallStatement copy = new CallStatement(fac);
        copy.setRoot(path);
        copy.setLabel(path.getName());
        int nullsNeeded = 0;
        // One argument slot is counted per input column.
        for (int i = 0; i < params.size(); ++i) {
            if (isInputParam(params.getColumn(i))) {
                ++nullsNeeded;
            }
        }
        final CloneableList<NamedValueRef> args = new CloneableList<NamedValueRef>();
        // Arguments are taken in order until every slot is filled, and any extra ones are ignored;
        // a named argument among those taken is an error.
        for (final NamedTypeBase col2 : entries) {
            if (nullsNeeded == 0) {
                continue;
            }
            --nullsNeeded;
            if (!StringUtil.isEmpty(col2.getLocalName())) {
                throw ErrorBuilder.create(ErrorCategory.STMT, "Error converting EXEC query to CALL syntax: {0}", new Object[]{"Cannot mix named and positional EXEC parameters"});
            }
            args.add((NamedValueRef) col2.getParentType());
        }
        // Unfilled slots become NULL, so three input columns with one value give that value, NULL,
        // NULL.
        while (nullsNeeded > 0) {
            args.add(new NamedValueRef(TypedValue.nullValue()));
            --nullsNeeded;
        }
        copy.setFilters(args);
        return copy;
    }

    private static boolean isInputParam(final ProcedureColumn col) {
        // Uses the same input codes that loadParameters uses to build inputParams.
        return col.getTimeout() == 1 || col.getTimeout() == 4 || col.getTimeout() == 2;
    }
}
