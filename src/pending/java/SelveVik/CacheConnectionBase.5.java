package SelveVik;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class CacheConnectionBase implements Session, Marker5
{

    protected CacheManager cacheManager;

    class CompositeListener implements ResultHandler3
    {

        public CompositeListener(List<ResultHandler3> listeners)
        {
            this.listeners = listeners;
        }

        @Override
        public void start()
                throws Exception
        {
            if (listeners != null)
            {
                for (ResultHandler3 listener : listeners)
                {
                    listener.start();
                }

            }
        }

        @Override
        public void stop()
                throws Exception
        {
            if (listeners != null)
            {
                for (ResultHandler3 listener : listeners)
                {
                    listener.stop();
                }

            }
        }

        @Override
        public void handle(QueryNode2 domainName)
                throws Exception
        {
            if (listeners != null)
            {
                for (ResultHandler3 listener : listeners)
                {
                    listener.handle(domainName);
                }

            }
        }

        private final List<ResultHandler3> listeners;

    }

    /**
     * Collects primary keys for the given catalog, schema and table, falling back to columns
     * flagged as primary key when the root returns none.
     */
    PrimaryKeyInfo[] getPrimaryKeys(String cname, String sname, String tname, PrimaryKeyOptions opts)
            throws Exception
    {

        // Tables recognised by SchemaTypeUtils.isXBaseTable report no primary keys at all, before
        // any metadata is read.
        if (SchemaTypeUtils.isXBaseTable(cname, sname, tname))
            return new PrimaryKeyInfo[0];
        MetadataConnection2 root = getMetadataRoot();
        PrimaryKeyCollection pkList = new PrimaryKeyCollection();
        ColumnList columns = new ColumnList();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName tblPat = ParsedName.parse(tname, "TableName", opts.usePatterns);
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            // With query-filter support the root receives the raw names and does its own matching,
            // so no post filters are added on this path.
            pkList.addElements(root.getPrimaryKeys2(cname, sname, tname));
        } else
        {
            // Only an exact name (matchType 1) is passed to the root; any pattern becomes null
            // there and is applied later through postFilters.
            String catToUse = catPat.matchType != 1 ? null : catPat.fullText;
            String schToUse = schPat.matchType != 1 ? null : schPat.fullText;
            String tblToUse = tblPat.matchType != 1 ? null : tblPat.fullText;
            if (opts.expand && getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true))
            {
                TableMetadataOptions tblOpts = new TableMetadataOptions();
                tblOpts.expand = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                tblOpts.includeHidden = opts.includeHidden;
                tblOpts.sorted = false;
                tblOpts.includeAllTypes = true;
                tblOpts.strict = opts.strict;
                Table tmpTbl[] = null;
                try
                {
                    tmpTbl = getTableMetadata(cname, sname, tname, tblOpts);
                } catch (Exception ex)
                {
                    // An ignorable error is rethrown only in strict mode; any other error is
                    // rethrown only when shouldRethrow says so, otherwise the lookup is skipped
                    // and the method carries on.
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                            ex);
                    if (doThrow)
                        throw ex;
                }
                Table tmpTbls[] = null;
                try
                {
                    tmpTbls = getTableMetadataByType(cname, sname, tname, tblOpts);
                } catch (Exception ex)
                {
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                            ex);
                    if (doThrow)
                        throw ex;
                }
                // A failed lookup leaves its array null, which counts as zero tables so the loop
                // still walks the other array.
                int numRSB = tmpTbl == null ? 0 : tmpTbl.length;
                int numRSC = tmpTbls == null ? 0 : tmpTbls.length;
                int total = numRSB + numRSC;
                PrimaryKeyInfo pkTemp[] = null;
                int j = 0;
                do
                {
                    if (j >= total)
                        break;
                    try
                    {
                        // Indexes 0..numRSB-1 read from tmpTbl and the rest from tmpTbls; with 3
                        // and 2 tables, j=4 reads tmpTbls[1].
                        Table childTab = j >= numRSB ? tmpTbls[j - numRSB] : tmpTbl[j];
                        // The lookup uses the table's own catalog, schema and name, not the
                        // caller's pattern, so a pattern given by the caller reaches the root only
                        // in expanded form.
                        pkTemp = root.getPrimaryKeys2(childTab.getCatalog(), childTab.getSchema(), childTab.getTable());
                        if (pkTemp != null)
                        {
                            pkList.addElements(pkTemp);
                        } else
                        {
                            // The root returned null for this table, so its columns are kept to
                            // build keys from their primary key flags further down.
                            FlagSet flgs = new FlagSet();
                            flgs.allowNull = opts.expand;
                            flgs.descending = opts.usePatterns;
                            flgs.allowEmpty = opts.includeHidden;
                            flgs.ordered = opts.sorted;
                            flgs.cached = opts.strict;
                            columns.addElements(getColumnMetadata(childTab.getCatalog(), childTab.getSchema(), childTab.getTable(), flgs));
                        }
                    } catch (Exception ex)
                    {
                        boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                ex);
                        if (doThrow)
                            throw ex;
                    }
                    j++;
                } while (true);
            } else
            {
                PrimaryKeyInfo tmp[] = root.getPrimaryKeys2(catToUse, schToUse, tblToUse);
                if (tmp != null)
                {
                    pkList.addElements(tmp);
                } else
                {
                    FlagSet flgs = new FlagSet();
                    flgs.allowNull = opts.expand;
                    flgs.descending = opts.usePatterns;
                    flgs.allowEmpty = opts.includeHidden;
                    flgs.ordered = opts.sorted;
                    flgs.cached = opts.strict;
                    columns.addElements(getColumnMetadata(catToUse, schToUse, tblToUse, flgs));
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                if (isPattern(tblPat))
                    postFilters.add(tblPat);
            }
        }
        // No primary key metadata: build the keys from the columns flagged as primary key
        if (pkList == null || pkList.size() <= 0)
        {
            StringBuilder buf = new StringBuilder(30);
            Object map = new HashMap();
            String defaultCat = getDefaultCatalog();
            String defaultSch = getDefaultSchema();
            for (int l = 0; l < columns.size(); l++)
            {
                ColumnInfo2 tmp = (ColumnInfo2) columns.get(l);
                if (!tmp.isPrimaryKey())
                    continue;
                String tblCatalog = tmp.getCatalog();
                if (tblCatalog == null)
                    tblCatalog = defaultCat;
                String tblSchema = tmp.getSchema();
                if (tblSchema == null)
                    tblSchema = defaultSch;
                String pkName = tmp.getProperty("PrimaryKeyName");
                buf.setLength(0);
                // Without a PrimaryKeyName the key name is made from the parts present; catalog C,
                // schema S and table T give "C_S_T_PRIMARYKEY", and a null schema gives
                // "C_T_PRIMARYKEY".
                if (StringUtil.isEmpty(pkName))
                {
                    if (tblCatalog != null)
                        buf.append(tblCatalog).append("_");
                    if (tblSchema != null)
                        buf.append(tblSchema).append("_");
                    buf.append(tmp.getTable()).append("_PRIMARYKEY");
                } else
                {
                    buf.append(pkName);
                }
                String tmpName = buf.toString();
                short seqCount;
                // Each key name keeps its own sequence count starting at 1, so the second column
                // of the same key gets 2; columns keep the order in which they were collected.
                if (!((HashMap) (map)).containsKey(tmpName))
                    seqCount = 1;
                else
                    seqCount = (short) (1 + ((Short) ((HashMap) (map)).get(tmpName)).shortValue());
                ((HashMap) (map)).put(tmpName, Short.valueOf(seqCount));
                pkList.add(new PrimaryKeyInfo(seqCount, tmpName, tblCatalog, tblSchema, tmp.getTable(), tmp.getColumnName(), null));
            }

        }
        // Patterns are applied after collecting because the root was queried with nulls in their
        // place; with no filters the list is returned unchanged.
        pkList.filter(postFilters);
        return pkList.toArray();
    }

    /**
     * Returns the root's index info when it has any; otherwise indexType 2 is answered from the
     * foreign keys of every table in the catalog and schema, and other types from the table's own
     * foreign keys.
     */
    ForeignKeyInfo[] getIndexInfo(String catalog, String schema, String table, int indexType, boolean approximate)
            throws Exception
    {
        MetadataConnection2 root = getMetadataRoot();
        ForeignKeyInfo ifiList[] = root.getIndexInfo2(catalog, schema, table, indexType);
        if (ifiList != null)
            return ifiList;
        if (2 == indexType)
        {
            ColumnInfo2 pseudo[] = getColumnDescriptors(catalog, schema, table);
            // A null table name asks for every table, so every foreign key in the schema is
            // gathered and then narrowed down by column and table.
            Table tabs[] = getTables(catalog, schema, null);
            IndexInfoList allList = new IndexInfoList();
            for (Table cur : tabs)
            {
                try
                {
                    ForeignKeyInfo tmp[] = getForeignKeysFor(cur.getCatalog(), cur.getSchema(), cur.getTable(), approximate);
                    allList.addElements(tmp);
                } catch (Exception ex)
                {
                    // Here the approximate flag takes the place of strict: ignorable errors are
                    // rethrown only when it is set.
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && approximate || shouldRethrow(this, ex);
                    if (doThrow)
                        throw ex;
                }
            }

            ForeignKeyInfo tmpBucket[] = allList.toArray();
            // keep only the keys whose column and table match a pseudo column
            IndexInfoList actualList = new IndexInfoList();
            for (ColumnInfo2 pseudoColumn : pseudo)
            {
                for (ForeignKeyInfo tmpResult : tmpBucket)
                {
                    // Names compare without regard to case; a key is added once for each pseudo
                    // column it matches, so a repeated pseudo column adds it again.
                    if (StringUtil.equalsIgnoreCase2(pseudoColumn.getColumnName(), tmpResult.getForeignColumnName()) && StringUtil.equalsIgnoreCase2(pseudoColumn.getTable(), tmpResult.getForeignTableName()))
                        actualList.add(tmpResult);
                }

            }

            return actualList.toArray();
        } else
        {
            return getForeignKeysFor(catalog, schema, table, approximate);
        }
    }

    /**
     * Lists procedures, either through root-side filtering, through a full fetch filtered here, or
     * per catalog and schema with patterns applied afterwards.
     */
    RoutineInfo2[] getProcedures(String cname, String sname, String procedureName, ProcedureOptions opts)
            throws Exception
    {
        MetadataConnection2 root = getMetadataRoot();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName procPat = ParsedName.parse(procedureName, "ProcedureName", opts.usePatterns);
        ProcedureCollection coll = new ProcedureCollection();
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            coll.addElements(root.getProcedures2(cname, sname, procedureName));
        } else
        {
            String fullMeta[] = (String[]) (String[]) getPropertyValue(DriverProperty.QueryFullMetadata);
            String procStr = "Procedures";
            // When Procedures is listed in QueryFullMetadata everything is fetched with nulls and
            // every supplied name, exact or pattern, becomes a post filter.
            if (indexOfIgnoreCase(fullMeta, procStr) > -1)
            {
                coll.addElements(root.getProcedures2(null, null, null));
                if (catPat.matchType != 0)
                    postFilters.add(catPat);
                if (schPat.matchType != 0)
                    postFilters.add(schPat);
                if (procPat.matchType != 0)
                    postFilters.add(procPat);
            } else
            {
                // The procedure name is never sent to the root on this path; procPat is always
                // added as a filter so the name is matched here.
                String pattern = null;
                String ftCatalog = catPat.matchType != 1 ? null : catPat.fullText;
                String ftTable = schPat.matchType != 1 ? null : schPat.fullText;
                if (opts.expand)
                {
                    // Expansion asks the root once for each catalog and schema pair returned by
                    // getPrivileges.
                    NameList cats[] = getPrivileges(cname, sname, false, opts.strict);
                    for (NameList cat : cats)
                    {
                        try
                        {
                            RoutineInfo2 tmp[] = root.getProcedures2(cat.getName(), cat.getLabel(), pattern);
                            coll.addElements(tmp);
                        } catch (Exception ex)
                        {
                            boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                    ex);
                            if (doThrow)
                                throw ex;
                        }
                    }

                } else
                {
                    RoutineInfo2 tmp[] = root.getProcedures2(ftCatalog, ftTable, pattern);
                    coll.addElements(tmp);
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                postFilters.add(procPat);
            }
        }
        // Unless hidden entries are wanted, a filter of match type 1001 on ProcedureName is always
        // added, even on the query-filter path.
        if (!opts.includeHidden)
            postFilters.add(new ParsedName(1001, null, null, "ProcedureName"));
        coll.filter(postFilters);
        if (opts.sorted)
            coll.sort();
        return coll.toArray();
    }

    ProcedureColumn[] getProcedureColumns(String cname, String sname, String procedureName, ProcedureColumnOptions opts)
            throws Exception
    {
        MetadataConnection2 root = getMetadataRoot();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName procPat = ParsedName.parse(procedureName, "ProcedureName", opts.usePatterns);
        ColumnIndexResolver coll = new ColumnIndexResolver();
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            coll.addElements(root.getProcedureParameters2(cname, sname, procedureName));
        } else
        {
            String fullMeta[] = (String[]) (String[]) getPropertyValue(DriverProperty.QueryFullMetadata);
            String procStr = "SPParameters";
            if (indexOfIgnoreCase(fullMeta, procStr) > -1)
            {
                // Names recognised by SchemaTypeUtils.isOAuthMethod are answered from the default
                // metadata, and only when a matching .rsb file resolves; otherwise nothing is
                // added for them.
                if (SchemaTypeUtils.isOAuthMethod(procedureName))
                {
                    // only when the procedure has an .rsb entry in the metadata store
                    if (getMetadataStore().resolveFile((new StringBuilder()).append(procedureName).append(".").append("rsb").toString()) != null)
                    {
                        MetadataConnection2 defMeta = getDefaultMetadata();
                        coll.addElements(defMeta.getProcedureParameters2(cname, sname, procedureName));
                    }
                } else
                {
                    coll.addElements(root.getProcedureParameters2(null, null, null));
                    if (catPat.matchType != 0)
                        postFilters.add(catPat);
                    if (schPat.matchType != 0)
                        postFilters.add(schPat);
                    if (procPat.matchType != 0)
                        postFilters.add(procPat);
                }
            } else
            {
                String ftCatalog = catPat.matchType != 1 ? null : catPat.fullText;
                String ftSchema = schPat.matchType != 1 ? null : schPat.fullText;
                String ftTable = procPat.matchType != 1 ? null : procPat.fullText;
                boolean realDb = metaCache.isRealDb();
                boolean supportsMultipleCatalogs = getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
                // A missing catalog is taken from the default only when several catalogs are
                // supported and metaCache is not a real database; an empty default leaves it null.
                boolean needsCat = ftCatalog == null && supportsMultipleCatalogs && !realDb;
                if (needsCat)
                {
                    String defaultCat = getDefaultCatalog();
                    if (!StringUtil.isEmpty(defaultCat))
                        ftCatalog = defaultCat;
                }
                boolean supportsMultipleSchemas = getBooleanProperty(DriverProperty.SupportsMultipleSchemas, false);
                boolean needsSch = ftSchema == null && supportsMultipleSchemas && !realDb;
                if (needsSch)
                {
                    String defaultSch = getDefaultSchema();
                    if (!StringUtil.isEmpty(defaultSch))
                        ftSchema = defaultSch;
                }
                boolean expand = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                boolean needsCatWildCard = ftCatalog == null && expand && supportsMultipleCatalogs;
                boolean needsSchWildCard = ftSchema == null && expand && supportsMultipleSchemas;
                boolean needsTableWildCard = ftTable == null && expand;
                boolean canSkipWithRsb = needsTableWildCard || needsCatWildCard || needsSchWildCard;
                // Expanding means listing the procedures first and asking for the parameters of
                // each one; it is skipped for a real database or when a .rsb entry matches the
                // names.
                if (opts.expand && canSkipWithRsb && !realDb && findCatalogEntry(ftCatalog, ftSchema, ftTable, "rsb") == null)
                {
                    ProcedureOptions newOpts = new ProcedureOptions();
                    newOpts.expand = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                    newOpts.includeHidden = opts.includeHidden;
                    newOpts.sorted = false;
                    newOpts.strict = opts.strict;
                    // The nested call gets sorted=false because the result only drives the
                    // per-procedure lookups.
                    RoutineInfo2 procs[] = getProcedures(ftCatalog, ftSchema, ftTable, newOpts);
                    if (procs != null)
                    {
                        for (RoutineInfo2 pinfo : procs)
                        {
                            try
                            {
                                // The procedure's schema is passed in the catalog position and its
                                // catalog in the schema position; the same order is used for
                                // functions, so any change must keep both in step.
                                coll.addElements(root.getProcedureParameters2(pinfo.getSchema(), pinfo.getCatalog(), pinfo.getSpecificName()));
                            } catch (Exception ex)
                            {
                                boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                        ex);
                                if (doThrow)
                                    throw ex;
                            }
                        }

                    }
                } else
                {
                    coll.addElements(root.getProcedureParameters2(ftCatalog, ftSchema, ftTable));
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                if (isPattern(procPat))
                    postFilters.add(procPat);
            }
        }
        if (!opts.includeResultColumns)
        {
            // Direction 3 is filtered only when isPattern accepts this filter, unlike the return
            // value filter below, which is always added.
            ParsedName tmpPat = new ParsedName(6, "3", null, "Direction");
            if (isPattern(tmpPat))
                postFilters.add(tmpPat);
        }
        if (!opts.includeReturnValue)
            postFilters.add(new ParsedName(6, "5", null, "Direction"));
        if (!opts.includeWildcardColumns)
            postFilters.add(new ParsedName(6, "*", null, "ColumnName"));
        coll.filter(postFilters);
        return coll.toArray();
    }

    /**
     * Works like getProcedures, but for functions, with the Functions entry of QueryFullMetadata
     * and filtering on FunctionName.
     */
    RoutineInfo2[] getFunctions(String cname, String sname, String functionName, FunctionOptions opts)
            throws Exception
    {
        MetadataConnection2 root = getMetadataRoot();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName funcPat = ParsedName.parse(functionName, "FunctionName", opts.usePatterns);
        ProcedureCollection coll = new ProcedureCollection();
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            coll.addElements(root.getFunctions2(cname, sname, functionName));
        } else
        {
            String fullMeta[] = (String[]) (String[]) getPropertyValue(DriverProperty.QueryFullMetadata);
            String procStr = "Functions";
            if (indexOfIgnoreCase(fullMeta, procStr) > -1)
            {
                coll.addElements(root.getFunctions2(null, null, null));
                if (catPat.matchType != 0)
                    postFilters.add(catPat);
                if (schPat.matchType != 0)
                    postFilters.add(schPat);
                if (funcPat.matchType != 0)
                    postFilters.add(funcPat);
            } else
            {
                String pattern = null;
                String ftCatalog = catPat.matchType != 1 ? null : catPat.fullText;
                String ftTable = schPat.matchType != 1 ? null : schPat.fullText;
                if (opts.expand)
                {
                    NameList cats[] = getPrivileges(cname, sname, false, opts.strict);
                    for (NameList cat : cats)
                    {
                        try
                        {
                            RoutineInfo2 tmp[] = root.getFunctions2(cat.getName(), cat.getLabel(), pattern);
                            coll.addElements(tmp);
                        } catch (Exception ex)
                        {
                            boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                    ex);
                            if (doThrow)
                                throw ex;
                        }
                    }

                } else
                {
                    RoutineInfo2 tmp[] = root.getFunctions2(ftCatalog, ftTable, pattern);
                    coll.addElements(tmp);
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                postFilters.add(funcPat);
            }
        }
        if (!opts.includeHidden)
            postFilters.add(new ParsedName(1001, null, null, "FunctionName"));
        coll.filter(postFilters);
        if (opts.sorted)
            coll.sort();
        return coll.toArray();
    }

    /**
     * Function parameters come from the root's getCrossReference; the ColumnType 3 filter is
     * always added at the end, whatever the options.
     */
    ProcedureColumn[] getFunctionColumns(String cname, String sname, String functionName, OptionFlags opts)
            throws Exception
    {
        MetadataConnection2 root = getMetadataRoot();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName funcPat = ParsedName.parse(functionName, "FunctionName", opts.usePatterns);
        ColumnIndexResolver coll = new ColumnIndexResolver();
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            coll.addElements(root.getCrossReference(cname, sname, functionName));
        } else
        {
            String fullMeta[] = (String[]) (String[]) getPropertyValue(DriverProperty.QueryFullMetadata);
            String procStr = "FunctionParameters";
            if (indexOfIgnoreCase(fullMeta, procStr) > -1)
            {
                coll.addElements(root.getCrossReference(null, null, null));
                if (catPat.matchType != 0)
                    postFilters.add(catPat);
                if (schPat.matchType != 0)
                    postFilters.add(schPat);
                if (funcPat.matchType != 0)
                    postFilters.add(funcPat);
            } else
            {
                String ftCatalog = catPat.matchType != 1 ? null : catPat.fullText;
                String ftSchema = schPat.matchType != 1 ? null : schPat.fullText;
                String ftTable = funcPat.matchType != 1 ? null : funcPat.fullText;
                // Expansion happens only when the function name is not exact and
                // ExpandCatalogSchemas is on; the functions are then listed and their parameters
                // fetched one by one.
                if (ftTable == null && opts.expand && getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true))
                {
                    FunctionOptions newOpts = new FunctionOptions();
                    newOpts.expand = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                    newOpts.includeHidden = opts.includeHidden;
                    newOpts.sorted = false;
                    newOpts.strict = opts.strict;
                    RoutineInfo2 functions[] = getFunctions(ftCatalog, ftSchema, ftTable, newOpts);
                    if (functions != null)
                    {
                        for (RoutineInfo2 finfo : functions)
                        {
                            try
                            {
                                coll.addElements(root.getCrossReference(finfo.getSchema(), finfo.getCatalog(), finfo.getSpecificName()));
                            } catch (Exception ex)
                            {
                                boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                        ex);
                                if (doThrow)
                                    throw ex;
                            }
                        }

                    }
                } else
                {
                    coll.addElements(root.getCrossReference(ftCatalog, ftSchema, ftTable));
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                if (isPattern(funcPat))
                    postFilters.add(funcPat);
            }
        }
        postFilters.add(new ParsedName(6, "3", null, "ColumnType"));
        coll.filter(postFilters);
        return coll.toArray();
    }

    /**
     * Table privileges for the given names; when the root returns null for a table,
     * ConnectionStringParser.fallbackColumns supplies the rows.
     */
    ColumnInfo[] getTablePrivileges(String cname, String sname, String tname, TablePrivilegeOptions opts)
            throws Exception
    {
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName tblPat = ParsedName.parse(tname, "TableName", opts.usePatterns);
        String catToUse = catPat.matchType != 1 ? null : catPat.fullText;
        String schToUse = schPat.matchType != 1 ? null : schPat.fullText;
        String tblToUse = tblPat.matchType != 1 ? null : tblPat.fullText;
        ColumnComparator coll = new ColumnComparator();
        List postFilters = new ArrayList();
        MetadataConnection2 root = getMetadataRoot();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            ColumnInfo tmpTblPrivs[] = root.getTablePrivileges2(cname, sname, tname);
            if (tmpTblPrivs == null)
                tmpTblPrivs = ConnectionStringParser.fallbackColumns(this, cname, sname, tname);
            coll.addElements(tmpTblPrivs);
        } else
        {
            // Any table name that is not exact is expanded into concrete tables when expansion is
            // requested, the same way getPrimaryKeys does it.
            if (tblPat.matchType != 1 && opts.expand)
            {
                TableMetadataOptions tblOpts = new TableMetadataOptions();
                tblOpts.expand = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                tblOpts.includeHidden = opts.includeHidden;
                tblOpts.sorted = false;
                tblOpts.includeAllTypes = true;
                tblOpts.strict = opts.strict;
                Table tmpTbl[] = null;
                try
                {
                    tmpTbl = getTableMetadata(cname, sname, tname, tblOpts);
                } catch (Exception ex)
                {
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                            ex);
                    if (doThrow)
                        throw ex;
                }
                Table tmpTbls[] = null;
                try
                {
                    tmpTbls = getTableMetadataByType(cname, sname, tname, tblOpts);
                } catch (Exception ex)
                {
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                            ex);
                    if (doThrow)
                        throw ex;
                }
                int numRSB = tmpTbl == null ? 0 : tmpTbl.length;
                int numRSC = tmpTbls == null ? 0 : tmpTbls.length;
                int total = numRSB + numRSC;
                ColumnInfo pkTemp[] = null;
                int j = 0;
                do
                {
                    if (j >= total)
                        break;
                    try
                    {
                        Table childTab = j >= numRSB ? tmpTbls[j - numRSB] : tmpTbl[j];
                        pkTemp = root.getTablePrivileges2(childTab.getCatalog(), childTab.getSchema(), childTab.getTable());
                        if (pkTemp == null)
                            pkTemp = ConnectionStringParser.fallbackColumns(this, childTab.getCatalog(), childTab.getSchema(), childTab.getTable());
                        coll.addElements(pkTemp);
                    } catch (Exception ex)
                    {
                        boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                ex);
                        if (doThrow)
                            throw ex;
                    }
                    j++;
                } while (true);
            } else
            {
                ColumnInfo tmpTblPrivs[] = root.getTablePrivileges2(catToUse, schToUse, tblToUse);
                if (tmpTblPrivs == null)
                    tmpTblPrivs = ConnectionStringParser.fallbackColumns(this, catToUse, schToUse, tblToUse);
                coll.addElements(tmpTblPrivs);
            }
            if (isPattern(catPat))
                postFilters.add(catPat);
            if (isPattern(schPat))
                postFilters.add(schPat);
            if (isPattern(tblPat))
                postFilters.add(tblPat);
        }
        coll.filter(postFilters);
        if (opts.sorted)
            coll.sort();
        return coll.toArray();
    }

    /**
     * Builds the catalog list: an exact name is used as given; otherwise a property or the default
     * supplies one, and all catalogs are listed only when none is found.
     */
    private Catalog2[] resolveCatalogs(String cname, boolean approximate)
            throws Exception
    {
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", true);
        String catToUse = catPat.matchType != 1 ? null : catPat.fullText;
        ItemList3 coll = new ItemList3();
        boolean supportsMultipleCatalogs = getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
        if (catToUse == null)
            if (supportsMultipleCatalogs)
            {
                // A value under the driver's catalog property key comes before a plain "catalog"
                // property; empty values are skipped.
                if (!StringUtil.isEmpty(getProperty(getPropertyKey(DriverProperty.CatalogProperty))))
                    catToUse = getProperty(getPropertyKey(DriverProperty.CatalogProperty));
                else
                if (!StringUtil.isEmpty(getProperty("catalog")))
                    catToUse = getProperty("catalog");
            } else
            {
                catToUse = getDefaultCatalog();
            }
        try
        {
            if (supportsMultipleCatalogs)
                if (catToUse == null)
                {
                    Catalog2 catalogs2[] = getCatalogs();
                    for (int j = 0; j < catalogs2.length; j++)
                        coll.add(new Catalog2(catalogs2[j].getName(), null));

                } else
                {
                    coll.add(new Catalog2(catToUse, null));
                }
            else
                coll.add(new Catalog2(catToUse, null));
            // The pattern filter applies only when every catalog was listed; a name picked from
            // properties is kept without being matched against the pattern.
            if (catToUse == null)
            {
                List postFilters = new ArrayList();
                if (catPat.matchType != 0)
                    postFilters.add(catPat);
                if (postFilters.size() > 0)
                    coll.filter(postFilters);
            }
        } catch (Exception ex)
        {
            boolean doThrowEx = SqlExceptions.isIgnorable(ex) && approximate || shouldRethrow(this,
                    ex);
            if (doThrowEx)
            {
                // Errors that must be rethrown are wrapped as METADATA errors; others leave
                // whatever catalogs were added before the failure.
                throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
            }
        }
        return coll.toArray();
    }

    ConversionMode catalogMode = ConversionMode.emptyMode;
    private String catalogName = null;
    private Resolver cachedResult = null;
    ConversionMode fallbackMode = ConversionMode.nullMode;
    protected Hashtable<String, Object> properties = new Hashtable<>();
    protected ConversionSettings metaCache = new ConversionSettings();
    public int columnIndex = -1;


    protected ExtendedCodec configLoader;
    class ComponentHolder
    {
        public Job job;
        public ValueConverter2 configuration;
        public AbstractOpFactory opFactory;

        public ResultReader resultReader;
        public ItemProvider bulkInfoColumns;
        public PartSplitter partSplitter;
        public NameListProvider nameListProvider;
        public ExecutorFactory transaction;
        public QueryExecutor2 deleteKeyProvider;

    }
    /**
     * One shared static lock object for every instance of this class.
     */
    public static final Object LOCK = new Object();
    private MetadataConnection2 activeConnection;

}
