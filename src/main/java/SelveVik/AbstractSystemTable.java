/*
 * Serves one metadata system table: subclasses fill the fixed columns array and implement getRows,
 * and getColumns appends the custom columns read from a connection property after them. Custom
 * columns always start at index columns.length, both in appendColumns, which builds their
 * descriptors, and in fillColumnValues, which writes their values into a row vector. The column
 * helpers build ResultColumnInfo descriptors that carry this table's name and upper-case every
 * name when options.upperCase is set. The WHERE helpers walk logical nodes breadth-first to find
 * values compared against a named column, and resolve parameter references against the prepared
 * parameter list, failing with a 400 error when one is missing. The one-line methods at the end
 * only delegate to these helpers.
 */
package SelveVik;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

abstract class AbstractSystemTable
{
    /**
     * Fixed columns set by the subclass; must be non-null before getColumns, appendColumns or
     * fillColumnValues run, because its length is the index of the first custom column.
     */
    protected ColumnDescriptor[] columns;
    /**
     * Mode settings handed to every custom column through setContext and read for upperCase by the
     * column helpers; replacing it with setOptions does not change custom columns that were built
     * earlier.
     */
    protected ModeHolder options;
    /**
     * Reused by toJsonObject and cleared on each call instead of being reallocated; toString
     * copies the content, so a returned string is not affected by later calls.
     */
    private StringBuilder jsonBuilder;
    
    /**
     * Stores the table name and starts with a default ModeHolder until setOptions supplies another
     * one.
     */
    protected AbstractSystemTable(String name)
    {
        this.name = name;
        options = new ModeHolder();
    }
    
    /**
     * Setup hook that does nothing by default; subclasses may override it.
     */
    public void init() throws Exception
    {
    }
    
    /**
     * Null by default, so a table has no other names unless a subclass returns some.
     */
    public String[] getAliases()
    {
        return null;
    }

    public void setOptions(ModeHolder modeHolder)
    {
        this.options = modeHolder;
    }    
    
    /**
     * Builds the result rows for one request; the options argument holds the prepared-statement
     * parameters, not the ModeHolder field of the same name.
     */
    public abstract List<ResultRow> getRows(ProviderConnection ctx, BoundedRowSet request, SqlParameterList options) throws Exception;    
    
    /**
     * Re-reads the custom column definitions from the connection on every call, so a changed
     * property shows up the next time columns are requested.
     */
    public ColumnDescriptor[] getColumns(ProviderConnection ctx) throws Exception
    {
        return appendColumns(columns, loadColumnDefs(ctx));
    }
    
    /**
     * Null by default, so loadColumnDefs finds no property and getColumns returns only the fixed
     * columns.
     */
    protected DriverProperty getConnectionProperty()
    {
        return null;
    }
    
    /**
     * Accepts the property value either as ready-made CustomSystemTableColumn objects or as
     * "name=typeInfo" lines; any other value, including null or an absent property, gives an empty
     * array. A line such as " Owner = abc " splits at the first '=' and gives name "Owner" and
     * typeInfo "abc"; any later '=' stays in typeInfo.
     */
    protected CustomSystemTableColumn[] loadColumnDefs(ProviderConnection ctx) throws Exception
    {
        CustomSystemTableColumn[] columnDefs = null;
        DriverProperty cp = getConnectionProperty();
        
        Object obj = null;
        // Requires ctx to be a MetadataConnection whose source connection is a
        // CacheConnectionBase, otherwise the casts throw ClassCastException.
        if (cp != null)
            obj = ((CacheConnectionBase) ((MetadataConnection) ctx).getSourceConnection()).getProperty(cp);
        
        if (obj instanceof CustomSystemTableColumn[]) 
        {
            columnDefs = (CustomSystemTableColumn[]) obj;
            // The objects taken from the property get this table's options as their context.
            for (int i=0;i<columnDefs.length;i++)
                columnDefs[i].setContext(options);
            
        }
        else if (obj instanceof String[]) 
        {
            String[] lines = (String[]) obj;
            if (lines == null)
                return new CustomSystemTableColumn[0];
            columnDefs = new CustomSystemTableColumn[lines.length];
            
            for (int i=0;i<lines.length;i++)
            {
                String currentLine = lines[i];
                // Only the first '=' separates name from type; a line without '=' aborts the whole
                // load with a CORE error.
                int offsetPos = currentLine.indexOf('=');
                if (offsetPos <= -1)
                    throw ErrorBuilder.create(ErrorCategory.CORE, "CustomizedSysTableOrViewColumns value is invalid.");
                String name = currentLine.substring(0, offsetPos).trim();
                String typeInfo = currentLine.substring(offsetPos + 1).trim();

                columnDefs[i] = new CustomSystemTableColumn(name, typeInfo);
                columnDefs[i].setContext(options);
            }
        } 
        else 
            columnDefs = new CustomSystemTableColumn[0];

        return columnDefs;
    }

    /**
     * Returns the same columns array unchanged when there are no definitions; otherwise a new
     * array holds the fixed columns followed by one descriptor per definition. With 5 fixed
     * columns and 2 definitions, the result has 7 entries and the definitions are created at
     * positions 5 and 6, each tagged with this table's name.
     */
    protected ColumnDescriptor[] appendColumns(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception
    {
        if (columnDefs == null || columnDefs.length == 0)
            return columns;

        int baseOffset = columns.length;
        ColumnDescriptor[] merged = new ColumnDescriptor[baseOffset + columnDefs.length];
        System.arraycopy(columns, 0, merged, 0, baseOffset);
        
        for (int i=0;i<columnDefs.length;i++)
            merged[baseOffset + i] = columnDefs[i].createColumn(baseOffset + i, name);
            
        return merged;
    }    

    /**
     * The row vector must already be at least columns.length + columnDefs.length long, because
     * Vector.set throws for an index past its size. Without a lookup source, every custom slot
     * gets its definition's comment as the value.
     */
    protected void fillColumnValues(CustomSystemTableColumn[] columnDefs, Vector merged, StringLookup instance)
    {
        if (columnDefs == null || columnDefs.length <= 0)
            return;
        
        // Same offset that appendColumns uses, so each value lands under its own descriptor.
        int offset = columns.length;

        for (int i=0;i<columnDefs.length;i++)
        {
            CustomSystemTableColumn cdef = columnDefs[i];
            String alias = cdef.getAlias();
            int pos = offset + i;
            String defValue = cdef.getComment();
            
            if (instance != null) 
            {
                // The ExtraInfo column added by withExtraInfo receives all of the source's keys
                // and values as one JSON object, or the default when the source has no keys.
                if (StringUtil.equalsIgnoreCase(alias, "ExtraInfo")) 
                {
                    String json = toJsonObject(instance);
                    merged.set(pos, json == null ? defValue : json);
                }
                else 
                {
                    String v = instance.lookup(alias);
                    // Other custom columns read the value under their alias, and
                    // StringUtil.orDefault supplies the comment as the fallback.
                    merged.set(pos, StringUtil.orDefault(v, defValue));
                }
            } 
            else 
                merged.set(pos, defValue);
        }
    }
    
    /**
     * Returns a new array with an "ExtraInfo" VARCHAR definition appended when asked; the input
     * array is not changed. fillColumnValues recognises that column by its alias and fills it with
     * JSON.
     */
    protected CustomSystemTableColumn[] withExtraInfo(CustomSystemTableColumn[] columnDefs, boolean assembleExtraInfo)
    {
        if (!assembleExtraInfo)
            return columnDefs;
        List list = new ArrayList();
        list.addAll(Arrays.asList(columnDefs));
        CustomSystemTableColumn extraInfoColumn = new CustomSystemTableColumn("ExtraInfo", "ExtraInfo", null, Types.VARCHAR);
        extraInfoColumn.setContext(options);
        list.add(extraInfoColumn);
        return (CustomSystemTableColumn[]) list.toArray(new CustomSystemTableColumn[0]);
    }
    
    /**
     * Returns null when there are no keys, which makes fillColumnValues use the column's default.
     * Two keys give "{k1:v1,k2:v2}", with each key and value written by StringUtil.toJsonString;
     * keys appear in the order listKeys returns them.
     */
    private String toJsonObject(StringLookup infoHolder)
    {
        String[] keys = infoHolder.listKeys();
        if (keys == null || keys.length == 0)
            return null;
        
        if (jsonBuilder == null)
            jsonBuilder = new StringBuilder();
        else 
            jsonBuilder.setLength(0);
        
        jsonBuilder.append("{");
        
        for (int i=0;i<keys.length;i++)
        {
            if (i != 0)
                jsonBuilder.append(",");
            jsonBuilder.append(StringUtil.toJsonString(keys[i], true)).append(":").append(StringUtil.toJsonString(infoHolder.lookup(keys[i]), true));
        }
        
        jsonBuilder.append("}");
        
        return jsonBuilder.toString();
    }    
    
    /**
     * VARCHAR column of the given size, marked by the extension pair IsPseudoColumn / true. Its
     * leading fields are two fixed strings, this table's name twice and the column name twice, all
     * upper-cased when options.upperCase is set.
     */
    protected ColumnDescriptor pseudoColumn(int position, String name, int size)
    {
        List extensions = new ArrayList(2);
        extensions.add("IsPseudoColumn");
        extensions.add("true");
        return new ResultColumnInfo(
            position, options.upperCase ? StringUtil.toUpperCase("CData") : "CData", 
            options.upperCase ? StringUtil.toUpperCase("xBase") : "xBase", 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(name) : name, options.upperCase ? StringUtil.toUpperCase(name) : name, 
            Types.VARCHAR, 0, size, size, 0, 
            false, false, false, true, true, false, false, 
            null, 
            null, extensions
        );
    }
    
    /**
     * Same VARCHAR descriptor as pseudoColumn, but without the extension list.
     */
    protected ColumnDescriptor sizedColumn(int position, String name, int size)
    {
        return new ResultColumnInfo(
            position, options.upperCase ? StringUtil.toUpperCase("CData") : "CData", 
            options.upperCase ? StringUtil.toUpperCase("xBase") : "xBase", 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(name) : name, options.upperCase ? StringUtil.toUpperCase(name) : name, 
            Types.VARCHAR, 0, size, size, 0, 
            false, false, false, true, true, false, false, 
            null, 
            null, null
        );
    }

    /**
     * INTEGER column that passes 4 and 10 in the two size slots where sizedColumn passes the size
     * twice.
     */
    protected ColumnDescriptor intColumn(int position, String name)
    {
        return new ResultColumnInfo(
            position, options.upperCase ? StringUtil.toUpperCase("CData") : "CData", 
            options.upperCase ? StringUtil.toUpperCase("xBase") : "xBase", 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(name) : name, options.upperCase ? StringUtil.toUpperCase(name) : name, 
            Types.INTEGER, 0, 4, 10, 0, 
            false, false, false, true, true, false, false, 
            null, 
            null, null
        );
    }

    /**
     * SMALLINT column with 2 and 5 in the size slots.
     */
    protected ColumnDescriptor shortColumn(int position, String name)
    {
        return new ResultColumnInfo(
            position, options.upperCase ? StringUtil.toUpperCase("CData") : "CData", 
            options.upperCase ? StringUtil.toUpperCase("xBase") : "xBase", 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(name) : name, options.upperCase ? StringUtil.toUpperCase(name) : name, 
            Types.SMALLINT, 0, 2, 5, 0, 
            false, false, false, true, true, false, false, 
            null, 
            null, null
        );
    }    
    
    /**
     * BIGINT column with 8 and 19 in the size slots.
     */
    protected ColumnDescriptor longColumn(int position, String name)
    {
        return new ResultColumnInfo(
            position, options.upperCase ? StringUtil.toUpperCase("CData") : "CData", 
            options.upperCase ? StringUtil.toUpperCase("xBase") : "xBase", 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(name) : name, options.upperCase ? StringUtil.toUpperCase(name) : name, 
            Types.BIGINT, 0, 8, 19, 0, 
            false, false, false, true, true, false, false, 
            null, 
            null, null
        );
    }    
    
    protected ColumnDescriptor booleanColumn(int position, String name)
    {
        // Builds an ordinary BOOLEAN column that is not marked as a pseudo column.
        return flaggedBooleanColumn(position, name, false);
    }
    
    /**
     * BOOLEAN column with 1 and 1 in the size slots; it gets the IsPseudoColumn / true extension
     * only when pseudo is true.
     */
    protected ColumnDescriptor flaggedBooleanColumn(int position, String name, boolean pseudo)
    {
        List extensions = null;
        if (pseudo)
        {
            extensions = new ArrayList();
            extensions.add("IsPseudoColumn");
            extensions.add("true");
        }
        
        return new ResultColumnInfo(
            position, options.upperCase ? StringUtil.toUpperCase("CData") : "CData", 
            options.upperCase ? StringUtil.toUpperCase("xBase") : "xBase", 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(name) : name, options.upperCase ? StringUtil.toUpperCase(name) : name, 
            Types.BOOLEAN, 0, 1, 1, 0, 
            false, false, false, true, true, false, false, 
            null, 
            null, extensions
        );
    }
    
    /**
     * TIMESTAMP column with 8 and 0 in the size slots and 7 in the slot after them.
     */
    protected ColumnDescriptor timestampColumn(int position, String name)
    {
        return new ResultColumnInfo(
            position, options.upperCase ? StringUtil.toUpperCase("CData") : "CData", 
            options.upperCase ? StringUtil.toUpperCase("xBase") : "xBase", 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(this.name) : this.name, 
            options.upperCase ? StringUtil.toUpperCase(name) : name, options.upperCase ? StringUtil.toUpperCase(name) : name, 
            Types.TIMESTAMP, 0, 8, 0, 7, 
            false, false, false, true, true, false, false, 
            null, 
            null, null
        );
    }
        
    /**
     * Maps each lower-cased column name to its array index; when two names differ only in case,
     * the later index replaces the earlier one. Lower-casing uses the default locale.
     */
    protected HashMap indexByName(ColumnDescriptor[] columnDescriptors)
    {
        HashMap columnNames = new HashMap();
        for (int i=0;i<columnDescriptors.length;i++)
            columnNames.put(columnDescriptors[i].getColumnName().toLowerCase(), i);
        return columnNames;
    }
    
    /**
     * The pattern comes only from LIKE comparisons. When it is absent, the value comes
     * from LIKE or EQUAL. Otherwise the value is the unescaped literal, and is set only when
     * the pattern has no wildcards.
     */
    protected ParsedFilter parseFilter(BoundedRowSet request, String identifier, SqlParameterList preparedParams) throws Exception
    {
        ParsedFilter filter = new ParsedFilter();
        // Only a LIKE comparison counts here, so a pure equality leaves pattern null and falls
        // through to the LIKE-or-EQUAL search.
        filter.pattern = findValue(request, identifier, preparedParams, true);
        // Filled by processLikePattern with the pattern's literal text.
        StringBuilder unescaped = new StringBuilder();
        if (filter.pattern == null)
            filter.value = findValue(request, identifier, preparedParams);
        else
            filter.value = StringUtil.processLikePattern(StringUtil.collapseEscapes(filter.pattern, escapeChars, '\\'), unescaped) ? null : unescaped.toString();
        return filter;
    }
    
    /**
     * Accepts both LIKE and EQUAL comparisons.
     */
    protected String findValue(BoundedRowSet req, String primary, SqlParameterList prepareParams) throws Exception
    {
        return findValue(req, primary, prepareParams, false);
    }
    
    /**
     * Returns null at once when the WHERE clause contains any logical operator other than AND,
     * because an OR could allow other values. If a requested column has targetName as its
     * namespace or local name, the search tries the local name first and then the namespace. For a
     * column with namespace "T" and local name "Name" and target "T", the lookup tries "Name" and
     * then "T"; with no matching column, only targetName itself is tried.
     */
    protected String findValue(BoundedRowSet req, String targetName, SqlParameterList prepareParams, boolean ignoreAll) throws Exception
    {
        if (!onlyOperator(req.getWhere(), LogicalOp.And))
            return null;
        
        String secondary = targetName, primary = targetName;
        NamedTypeBase[] identifiers = req.getColumns().toArray(new NamedTypeBase[0]);
        for (NamedTypeBase expression : identifiers)
        {
            if (targetName.equalsIgnoreCase(expression.getNamespace()) || 
                    targetName.equalsIgnoreCase(expression.getLocalName()))
            {
                primary = expression.getLocalName();
                secondary = expression.getNamespace();
                break;
            }
        }
        
        String value = lookupValue(req, primary, prepareParams, ignoreAll);
        if (value == null && !primary.equalsIgnoreCase(secondary))
            return lookupValue(req, secondary, prepareParams, ignoreAll);
        else
            return value;
    }

    /**
     * Unlike findValue, this does not first check that the WHERE clause is AND-only; it collects
     * the operands of every comparison on the column that can be reached through AND nodes.
     */
    protected String[] collectValues(BoundedRowSet req, String targetName, SqlParameterList prepareParams) throws Exception
    {
        AbstractNode[] operands = findOperand(req.getWhere(), targetName);
        if (operands == null || operands.length == 0)
            return null;
        
        String[] values = new String[operands.length];
        for (int i=0;i<operands.length;i++)
        {
            if (ParserUtil.isParameterRef(operands[i]))
            {
                SqlParameter param = ConnectionStringParser.findParameter(prepareParams, ((NamedValueRef) operands[i]).getLabel());
                if (param == null)
                    throw ErrorMessages.createExceptionWithDetail(400, RemotingMessages.format(
                        "Parameter {0} was not found in the parameter collection." ,
                        ((NamedValueRef) operands[i]).getLabel()
                    ));
                // A parameter reference resolves to the prepared parameter's formatUs() text.
                values[i] = param.formatUs();
            }
            else 
            {
                TypedValue stringVal = operands[i].getValue();
                if (stringVal.getValueType() == ValueType.NULL)
                    values[i] = null;
                values[i] = stringVal.asString((String) null);
            }
        }
        return values;
    }    
    
    protected String[] collectListValues(BoundedRowSet req, String targetName, SqlParameterList prepareParams) throws Exception
    {
        List<AbstractNode> children = null;

        // If an AND-only path reaches a comparison on the column, the first IN, EQUAL or LIKE on
        // it supplies the values. Otherwise a clause made only of OR nodes must compare this
        // column in every branch. For example, a = 'x' OR a IN ('y','z') gives x, y, z.
        if (referencesColumn((AbstractNode) req.getWhere(), targetName))
            children = collectEqualities(req.getWhere(), targetName);
        else if (onlyOperator(req.getWhere(), LogicalOp.Or))
            children = collectOrValues(req.getWhere(), targetName);
        
        if (children == null || children.size() == 0)
            return null;
        
        String[] values = new String[children.size()];
        for (int i=0;i<children.size();i++)
        {
            if (ParserUtil.isParameterRef(children.get(i)))
            {
                SqlParameter param = ConnectionStringParser.findParameter(prepareParams, ((NamedValueRef) children.get(i)).getLabel());
                if (param == null)
                    throw ErrorMessages.createExceptionWithDetail(400, RemotingMessages.format(
                        "Parameter {0} was not found in the parameter collection." ,
                        ((NamedValueRef) children.get(i)).getLabel()
                    ));
                // Parameters are resolved the same way as in lookupValue, and a missing one raises
                // the same 400 error.
                values[i] = param.formatUs();
            }
            else 
            {
                TypedValue stringVal = children.get(i).getValue();
                if (stringVal.getValueType() == ValueType.NULL)
                    values[i] = null;
                values[i] = stringVal.asString((String) null);
            }
        }
        return values;
    }
   
    /**
     * Empty input gives def. Any other text is normalised to "true" or "false" through
     * StringUtil.parseBooleanStrict.
     */
    protected String booleanOrDefault(String v, String def) throws CodedException2
    {
        if (StringUtil.isEmpty(v))
            return def;
        
        return StringUtil.parseBooleanStrict(v, false) ? "true" : "false";
    }
    
    /**
     * Each null or empty array is replaced by {null}, so the product always has at least one row.
     * For example, {a,b}, null and {c} give [a,null,c] and [b,null,c]; the first array varies
     * slowest.
     */
    protected List<String[]> cartesian(String[] first, String[] second, String[] third)
    {
        if (first == null || first.length == 0)
            first = new String[] {null};
        
        if (second == null || second.length == 0)
            second = new String[] {null};
        
        if (third == null || third.length == 0)
            third = new String[] {null};
        
        ArrayList list = new ArrayList();
        for (int i=0;i<first.length;i++)
            for (int j=0;j<second.length;j++)
                for (int k=0;k<third.length;k++)
                    list.add(new String[] {first[i], second[j], third[k]});
        
        return list;
    }
    
    /**
     * With ignoreAll only LIKE comparisons qualify, otherwise LIKE or EQUAL. A NULL literal gives
     * null, the same result as finding no comparison.
     */
    private String lookupValue(BoundedRowSet req, String identifier, SqlParameterList prepareParams, boolean ignoreAll) throws Exception
    {
        AbstractNode targetOperand = findOperand(
            req.getWhere(), 
            identifier, 
            ignoreAll ? new CompareOp[] {CompareOp.LIKE} : new CompareOp[] {CompareOp.LIKE, CompareOp.EQUAL});
        
        if (targetOperand == null)
            return null;
        
        if (ParserUtil.isParameterRef(targetOperand))
        {
            SqlParameter param = ConnectionStringParser.findParameter(prepareParams, ((NamedValueRef) targetOperand).getLabel());
            if (param == null)
                throw ErrorMessages.createExceptionWithDetail(400, RemotingMessages.format(
                    "Parameter {0} was not found in the parameter collection." ,
                    ((NamedValueRef) targetOperand).getLabel()
                ));
            return param.formatUs();
        }
        else 
        {
            TypedValue stringVal = targetOperand.getValue();
            if (stringVal.getValueType() == ValueType.NULL)
                return null;
            return stringVal.asString((String) null);
        }
    }

    /**
     * Breadth-first over the WHERE tree; it enters every AndCondition whatever its operator. It
     * returns as soon as the first IN, EQUAL or LIKE comparison on the column is found, skips
     * comparisons with other operators, and returns null when there is none.
     */
    private List<AbstractNode> collectEqualities(AbstractUpdateCommand cnd, String targetName)
    {
        Vector pending = new Vector();
        pending.add(cnd);
        ArrayList out = new ArrayList();
        while (pending.size() > 0)
        {
            AbstractNode input = (AbstractNode) pending.remove(0);
            if (input instanceof ComparisonCondition)
            {
                ComparisonCondition comparison = (ComparisonCondition) input;
                    
                if (comparison.getLeft() instanceof NamedColumn &&
                    StringUtil.equalsIgnoreCase(targetName, ((NamedColumn) comparison.getLeft()).getLabel()))
                {
                    if (comparison.getOp() == CompareOp.IN)
                    {
                        // The right side of an IN comparison is cast to a NodeSequence, and each
                        // of its items becomes one value.
                        AbstractNode[] literals = ((NodeSequence) comparison.getRight()).getNodes();
                        for (int i=0;i<literals.length;i++)
                            out.add(literals[i]);
                        return out;
                    }
                    else if (comparison.getOp() == CompareOp.EQUAL || comparison.getOp() == CompareOp.LIKE)
                    {
                        out.add(comparison.getRight());
                        return out;
                    }
                }
            }
            else if (input instanceof AndCondition)
            {
                AndCondition andCond = (AndCondition) input;
                pending.add(andCond.getLeft());
                pending.add(andCond.getRight());
            }
        }
        return null;
    }

    /**
     * Every leaf must be an IN, EQUAL or LIKE comparison on the column, and every inner node must
     * be an AndCondition. Any other node, column or operator makes the whole result null, so a
     * single unrelated branch disables the list.
     */
    private List<AbstractNode> collectOrValues(AbstractUpdateCommand cnd, String targetName)
    {
        Vector pending = new Vector();
        pending.add(cnd);
        ArrayList out = new ArrayList();
        while (pending.size() > 0)
        {
            AbstractNode input = (AbstractNode) pending.remove(0);
            if (input instanceof ComparisonCondition)
            {
                ComparisonCondition comparison = (ComparisonCondition) input;
                    
                if (comparison.getLeft() instanceof NamedColumn &&
                    StringUtil.equalsIgnoreCase(targetName, ((NamedColumn) comparison.getLeft()).getLabel()))
                {
                    if (comparison.getOp() == CompareOp.IN)
                    {
                        AbstractNode[] literals = ((NodeSequence) comparison.getRight()).getNodes();
                        for (int i=0;i<literals.length;i++)
                            out.add(literals[i]);
                    }
                    else if (comparison.getOp() == CompareOp.EQUAL || comparison.getOp() == CompareOp.LIKE)
                    {
                        out.add(comparison.getRight());
                    }
                    else 
                        return null;
                }
                else 
                    return null;
            }
            else if (input instanceof AndCondition)
            {
                AndCondition andCond = (AndCondition) input;
                pending.add(andCond.getLeft());
                pending.add(andCond.getRight());
            }
            else 
                return null;
        }
        return out;
    }

    /**
     * The value operands of every comparison on the column reached through AND nodes; an IN
     * contributes each of its items. Null when there is none.
     */
    private AbstractNode[] findOperand(AbstractUpdateCommand cnd, String targetName)
    {
        ArrayList<AbstractNode> out = new ArrayList<AbstractNode>();
        for (ComparisonCondition comparison : comparisonsOn(cnd, targetName))
        {
            // An IN contributes all of its items, so a IN (1,2) AND a = 3 gives three operands.
            if (comparison.getOp() == CompareOp.IN)
                out.addAll(Arrays.asList(((NodeSequence) comparison.getRight()).getNodes()));
            else
                out.add(comparison.getRight());
        }
        return out.isEmpty() ? null : out.toArray(new AbstractNode[out.size()]);
    }

    /**
     * The value operand of the first comparison on the column, reached through AND nodes, whose
     * operator is one of ops; null when there is none.
     */
    private AbstractNode findOperand(AbstractUpdateCommand cnd, String targetName, CompareOp[] ops)
    {
        for (ComparisonCondition comparison : comparisonsOn(cnd, targetName))
        {
            // The first matching comparison in breadth-first order wins, so a shallower comparison
            // takes priority over a deeper one.
            if (Arrays.asList(ops).contains(comparison.getOp()))
                return comparison.getRight();
        }
        return null;
    }

    // Breadth-first over AND nodes, as collectEqualities walks them; OR branches are not entered.
    private List<ComparisonCondition> comparisonsOn(AbstractUpdateCommand cnd, String targetName)
    {
        List<ComparisonCondition> found = new ArrayList<ComparisonCondition>();
        Vector pending = new Vector();
        // A null WHERE clause gives an empty list.
        if (cnd != null)
            pending.add(cnd);
        while (pending.size() > 0)
        {
            AbstractNode input = (AbstractNode) pending.remove(0);
            if (input instanceof ComparisonCondition)
            {
                ComparisonCondition comparison = (ComparisonCondition) input;
                // Only a column on the left side counts here, while referencesColumn also accepts
                // the column on the right side.
                if (comparison.getLeft() instanceof NamedColumn &&
                    StringUtil.equalsIgnoreCase(targetName, ((NamedColumn) comparison.getLeft()).getLabel()))
                    found.add(comparison);
            }
            else if (input instanceof AndCondition && ((AndCondition) input).getOperator() == LogicalOp.And)
            {
                pending.add(((AndCondition) input).getLeft());
                pending.add(((AndCondition) input).getRight());
            }
        }
        return found;
    }

    /**
     * True when every AndCondition reached has operator op. Comparisons and other leaves are not
     * looked into. A null WHERE clause therefore passes, and so does a single comparison with no
     * logical nodes at all.
     */
    private boolean onlyOperator(AbstractUpdateCommand where, LogicalOp op)
    {
        Vector conditions = new Vector();
        conditions.add(where);
        while (conditions.size() > 0)
        {
            AbstractNode condition = (AbstractNode) conditions.remove(0);
            if (condition instanceof AndCondition)
            {
                AndCondition subCondition = (AndCondition) condition;
                if (subCondition.getOperator() != op)
                    return false;
                conditions.add(subCondition.getLeft());
                conditions.add(subCondition.getRight());
            }
        }
        return true;
    }
    
    /**
     * Delegates the decision to CacheConnectionBase; needs the same connection casts as
     * loadColumnDefs.
     */
    protected boolean shouldRethrow(ProviderConnection context, Exception ex)
    {
        return CacheConnectionBase.shouldRethrow((CacheConnectionBase) ((MetadataConnection) context).getSourceConnection(), ex);
    }
    
    /**
     * True when some comparison reached through AND-operator nodes names the column on either
     * side. An OR node makes its whole branch count as false, even if the column appears inside
     * it.
     */
    private boolean referencesColumn(AbstractNode op, String targetName)
    {
        boolean flag = false;
        if (op instanceof AndCondition)
        {
            AndCondition cnd = (AndCondition) op;
            if (cnd.getOperator() != LogicalOp.And)
                return flag;
            
            flag = referencesColumn(cnd.getLeft(), targetName);
            if (!flag)
                flag = referencesColumn(cnd.getRight(), targetName);
        }
        else if (op instanceof ComparisonCondition)
        {
            ComparisonCondition comparison = (ComparisonCondition) op;
            if (comparison.getLeft() instanceof NamedColumn &&
                StringUtil.equalsIgnoreCase(targetName, ((NamedColumn) comparison.getLeft()).getLabel()))
                flag = true;
            else if (comparison.getRight() instanceof NamedColumn &&
                StringUtil.equalsIgnoreCase(targetName, ((NamedColumn) comparison.getRight()).getLabel()))
                flag = true;
            else 
                flag = false;
        }
        return flag;
    }
    
    // remaps a small type index (0..5); anything else maps to 0
    protected int toJdbcCode(int xjdbcIndex)
    {
        // Indexes 0 to 2 map to themselves, 3 maps to 5, 4 to 3 and 5 to 4.
        switch (xjdbcIndex)
        {
            case 0 : return 0;
            case 1 : return 1;
            case 2 : return 2;
            case 3 : return 5;
            case 4 : return 3;
            case 5 : return 4;
            default : return 0;
        }
    }
    
    // maps a source type code to the reported SQL type; unknown codes become VARCHAR
    protected int toSqlType(int xjdbcIndex)
    {
        // Most codes pass through unchanged. FLOAT becomes REAL, BINARY and BLOB become VARBINARY,
        // BOOLEAN becomes BIT, and JAVA_OBJECT becomes VARCHAR.
        switch (xjdbcIndex)
        {
            case Types.TINYINT : return Types.TINYINT;
            case Types.BIGINT : return Types.BIGINT;
            case Types.LONGVARBINARY : return Types.LONGVARBINARY;
            case Types.VARBINARY : return Types.VARBINARY;
            case Types.BINARY : return Types.VARBINARY;
            case Types.NUMERIC : return Types.NUMERIC;
            case Types.DECIMAL : return Types.DECIMAL;
            case Types.INTEGER : return Types.INTEGER;
            case Types.SMALLINT : return Types.SMALLINT;
            case Types.FLOAT : return Types.REAL;
            case Types.DOUBLE : return Types.DOUBLE;
            case Types.VARCHAR : return Types.VARCHAR;
            case Types.BOOLEAN : return Types.BIT;
            case Types.DATE : return Types.DATE;
            case Types.TIME : return Types.TIME;
            case Types.TIMESTAMP : return Types.TIMESTAMP;
            case Types.JAVA_OBJECT : return Types.VARCHAR;
            case Types.BLOB : return Types.VARBINARY;
            case 66647 : return -11;
            case -99 : return Types.VARCHAR;
            default : return Types.VARCHAR;
        }
    }
    
    // Other names the system tables use for the helpers above.
    protected ColumnDescriptor textColumn(int position, String name, int size) { return sizedColumn(position, name, size); }
    protected ColumnDescriptor createColumn(int position, String name, int size) { return sizedColumn(position, name, size); }
    protected ColumnDescriptor createStringColumn(int position, String name, int size) { return sizedColumn(position, name, size); }
    protected ColumnDescriptor stringColumn(int position, String name, int size) { return sizedColumn(position, name, size); }
    protected ColumnDescriptor createVarcharColumn(int position, String name, int size) { return sizedColumn(position, name, size); }
    protected ColumnDescriptor createSizedColumn(int position, String name, int size) { return sizedColumn(position, name, size); }
    protected ColumnDescriptor createIntColumn(int position, String name) { return intColumn(position, name); }
    protected ColumnDescriptor integerColumn(int position, String name) { return intColumn(position, name); }
    protected ColumnDescriptor createBoolColumn(int position, String name) { return booleanColumn(position, name); }
    protected ColumnDescriptor createBooleanColumn(int position, String name) { return booleanColumn(position, name); }
    protected ColumnDescriptor flagColumn(int position, String name) { return booleanColumn(position, name); }
    protected ColumnDescriptor createFlagColumn(int position, String name, boolean pseudo) { return flaggedBooleanColumn(position, name, pseudo); }
    /**
     * Despite the name, this builds a BOOLEAN column through flaggedBooleanColumn, as
     * createInputColumn also does.
     */
    protected ColumnDescriptor inputIntColumn(int position, String name, boolean pseudo) { return flaggedBooleanColumn(position, name, pseudo); }
    protected ColumnDescriptor createInputColumn(int position, String name, boolean pseudo) { return flaggedBooleanColumn(position, name, pseudo); }
    protected int toOdbcTypeCode(int type) { return toSqlType(type); }
    protected HashMap buildNameIndex(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected HashMap buildColumnMap(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected HashMap buildColumnIndex(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected HashMap indexColumns(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected HashMap createMetaMap(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected HashMap buildOrdinalMap(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected HashMap buildFieldMap(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected HashMap createColumnMap(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected HashMap toColumnMap(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected ColumnDescriptor[] projectColumns(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    protected ColumnDescriptor[] selectColumns(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    protected ColumnDescriptor[] mergeColumns(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    protected ColumnDescriptor[] buildColumnInfos(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    protected void fillRowExtras(CustomSystemTableColumn[] columnDefs, Vector row, StringLookup source) { fillColumnValues(columnDefs, row, source); }
    protected void applyExtras(CustomSystemTableColumn[] columnDefs, Vector row, StringLookup source) { fillColumnValues(columnDefs, row, source); }
    protected void fillExtraColumns(CustomSystemTableColumn[] columnDefs, Vector row, StringLookup source) { fillColumnValues(columnDefs, row, source); }
    protected void fillExtensionColumns(CustomSystemTableColumn[] columnDefs, Vector row, StringLookup source) { fillColumnValues(columnDefs, row, source); }
    protected void fillRow(CustomSystemTableColumn[] columnDefs, Vector row, StringLookup source) { fillColumnValues(columnDefs, row, source); }
    protected void fillExtraInfo(CustomSystemTableColumn[] columnDefs, Vector row, StringLookup source) { fillColumnValues(columnDefs, row, source); }
    protected ColumnDescriptor[] resolveColumns(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    protected ColumnDescriptor[] filterColumns(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    protected ColumnDescriptor[] applyExtraInfo(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    protected ColumnDescriptor[] buildColumnDescriptors(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    protected ColumnDescriptor[] toColumnList(ColumnDescriptor[] columns, CustomSystemTableColumn[] columnDefs) throws Exception { return appendColumns(columns, columnDefs); }
    /**
     * This filterColumns overload takes custom definitions and a flag, and delegates to
     * withExtraInfo rather than appendColumns.
     */
    protected CustomSystemTableColumn[] filterColumns(CustomSystemTableColumn[] columnDefs, boolean assembleExtraInfo) { return withExtraInfo(columnDefs, assembleExtraInfo); }
    protected boolean isFatalError(ProviderConnection context, Exception ex) { return shouldRethrow(context, ex); }
    protected CustomSystemTableColumn[] getColumnDefinitions(ProviderConnection ctx) throws Exception { return loadColumnDefs(ctx); }
    protected CustomSystemTableColumn[] loadColumnDefinitions(ProviderConnection ctx) throws Exception { return loadColumnDefs(ctx); }
    protected CustomSystemTableColumn[] getExtraColumns(ProviderConnection ctx) throws Exception { return loadColumnDefs(ctx); }
    protected String getFilterValue(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String getParameterValue(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String getParameter(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String getRestriction(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String stringArgument(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String readStringParam(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String readOption(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String firstValue(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String getConditionValue(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String getFilterText(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String getStringValue(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return findValue(req, name, params); }
    protected String resolveFlag(String v, String def) throws CodedException2 { return booleanOrDefault(v, def); }
    protected List<String[]> combineNames(String[] first, String[] second, String[] third) { return cartesian(first, second, third); }
    protected List<String[]> listTables(String[] first, String[] second, String[] third) { return cartesian(first, second, third); }
    protected HashMap buildNameMap(ColumnDescriptor[] columns) { return indexByName(columns); }
    protected CustomSystemTableColumn[] selectExtraColumns(CustomSystemTableColumn[] columnDefs, boolean assembleExtraInfo) { return withExtraInfo(columnDefs, assembleExtraInfo); }
    protected void fillExtraValues(CustomSystemTableColumn[] columnDefs, Vector row, StringLookup source) { fillColumnValues(columnDefs, row, source); }
    protected ParsedFilter resolveFilter(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return parseFilter(req, name, params); }
    protected ParsedFilter resolveColumnFilter(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return parseFilter(req, name, params); }
    protected ParsedFilter getParameterPattern(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return parseFilter(req, name, params); }
    /**
     * Three aliases use collectListValues, while getValuesAll below uses collectValues, which does
     * not apply the OR handling.
     */
    protected String[] getValues(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return collectListValues(req, name, params); }
    protected String[] getRestrictions(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return collectListValues(req, name, params); }
    protected String[] readOptionList(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return collectListValues(req, name, params); }
    protected String[] getValuesAll(BoundedRowSet req, String name, SqlParameterList params) throws Exception { return collectValues(req, name, params); }

    /**
     * pattern is the raw LIKE value. value is either its unescaped literal or the EQUAL value
     * found when there is no LIKE.
     */
    class ParsedFilter
    {
        public String pattern;
        public String value;
    }
    
    /**
     * Table name used in every column descriptor and passed to each custom column by
     * appendColumns.
     */
    public final String name;
    /**
     * Characters that collapseEscapes handles in parseFilter, together with the '\\' escape.
     */
    private static final char[] escapeChars  = new char[] {'%', '_', '^', '[', ']', '\\'};
}
