package SelveVik;

/**
 * Utilities around handling Bulk/Batch queries.
 */
public class BulkQueryHelper {
    /**
     * Checks if the specified query can be executed as bulk/batch query.
     *
     * @param query      the Query that is about to be executed
     * @param connection the executing connection
     * @param batchSize  the effective batch size
     * @return true if query can be executed as Batch or Bulk query, otherwise it returns false
     * @throws Exception the execution cannot or must not proceed
     */
    public static boolean canExecuteBatch(SqlStatement query, CacheConnectionBase connection, int batchSize) throws Exception {
        boolean whereAllowsAll = connection.allowsAnyWhereClause();
        boolean nonKeyFiltersAllowed =
                connection.warnIfDeprecated("AllowNonKeyColumnInWhereClause", connection.getBooleanProperty(DriverProperty.AllowUpdatesWithoutKey, false));
        boolean allowSafeFallbackToSingleRun = connection.getBooleanProperty(DriverProperty.AllowAdvancedBatch, false);

        // If either connection setting permits it, any WHERE clause is accepted without inspecting
        // the query.
        if (whereAllowsAll || nonKeyFiltersAllowed) {
            return true;
        }

        // With AllowAdvancedBatch on, a batch whose evaluation reports Complete is accepted before
        // the filter is checked.
        if (allowSafeFallbackToSingleRun && isBatchResultComplete(query, connection, batchSize)) {
            // only a safe fallback is enabled w/o the need to explicicitly enable targeting non-key columns.
            return true;
        }

        try {
            // A null query, a query without a tree, or a kind other than UPDATE or DELETE skips
            // validation and is accepted.
            if (null != query) {
                ResultNode tree = query.getTree();
                if (tree != null) {
                    if (OpType.UPDATE == query.getKind() || OpType.DELETE == query.getKind()) {
                        TableSource firstTableRef = tree.getRoot();
                        ColumnList schema =
                                connection.getColumnList(firstTableRef.getSchema(), firstTableRef.getTable(), firstTableRef.getName(),
                                        true);
                        // Throws unless the filter is made only of AND-joined key =
                        // value-reference comparisons.
                        validateBatchFilter(tree.getFallback(), schema);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // With the fallback enabled, an unsupported filter returns false, so the query runs
            // row by row instead of failing.
            if (allowSafeFallbackToSingleRun) {
                return false;
            }

            // this will be thrown, as AllowNonKeyColumnInWhereClause and AllowUpdatesWithoutKey remain false

            // The query cannot be executed: {0} is not supported.
            String sql = null == query ? null : query.getText();
            // Otherwise the validation error is wrapped and thrown, with the query text, or null,
            // as {0}.
            throw ErrorBuilder.createFromException(ErrorCategory.BULK, e, "The query cannot be executed: {0} is not supported.",
                    new Object[]{sql});
        }
    }

    /**
     * Checks whether evaluating the batch reports a complete result.
     *
     * @param query      the query to evaluate
     * @param connection the executing connection
     * @param batchSize  the effective batch size
     * @return true if the evaluation is complete
     * @throws Exception the evaluation failed
     */
    private static boolean isBatchResultComplete(SqlStatement query, CacheConnectionBase connection, int batchSize) throws Exception {
        // The batch size is passed as text in the context built for the evaluator.
        NamedHandle ctx = new NamedHandle(query, 1, null, StringUtil.formatInt(batchSize));

        RequestContext qe = connection.createQueryEvaluator().visitQuery(ctx);

        return (qe != null && qe.getServiceClient() == CompletionState.Complete);
    }

    /**
     * Builds a integer value of the bulk flags and depending on the operation and mappings fetched from the connection to
     * enable fast access during execution
     *
     * @param connection the executing connectioon
     * @param operation  the operation to build the flags for
     * @return a bitmask value according to the operation
     */
    public static int buildBatchFlags(CacheConnectionBase connection, int operation) {
        int flags = 0;
        String applyEmptyToColumn = null;
        String applyNullToColumn = null;
        // Operation 1 reads the insert options, 2 the update options; any other value reads
        // nothing and yields 0.
        if (1 == operation) {
            applyEmptyToColumn = connection.getEmptyValueHandling().getInsertMode();
            applyNullToColumn = connection.getNullValueHandling().getInsertMode();
        } else if (2 == operation) {
            applyEmptyToColumn = connection.getEmptyValueHandling().getUpdateMode();
            applyNullToColumn = connection.getNullValueHandling().getUpdateMode();
        }
        // Bits: 0x1 means empty becomes "", 0x2 means null, 0x4 means ignore empty, 0x8 means
        // ignore null. The insert and update option names are matched separately but set the same
        // bits, so only the selected operation's option takes effect.
        if (!StringUtil.isEmpty(applyEmptyToColumn)) {
            if (applyEmptyToColumn.equals("IGNOREININSERT")) {
                flags = flags | 0x4;
            } else if (applyEmptyToColumn.equals("INSERTASEMPTY")) {
                flags = flags | 0x1;
            }
        }
        if (!StringUtil.isEmpty(applyNullToColumn)) {
            if (applyNullToColumn.equals("IGNOREININSERT")) {
                flags = flags | 0x8;
            } else if (applyNullToColumn.equals("INSERTASNULL")) {
                flags = flags | 0x2;
            }
        }

        if (!StringUtil.isEmpty(applyEmptyToColumn)) {
            if (applyEmptyToColumn.equals("IGNOREINUPDATE")) {
                flags = flags | 0x4;
            } else if (applyEmptyToColumn.equals("UPDATETOEMPTY")) {
                flags = flags | 0x1;
            }
        }

        if (!StringUtil.isEmpty(applyNullToColumn)) {
            if (applyNullToColumn.equals("IGNOREINUPDATE")) {
                flags = flags | 0x8;
            } else if (applyNullToColumn.equals("UPDATETONULL")) {
                flags = flags | 0x2;
            }
        }
        return flags;
    }

    /**
     * Applies null/empty handling depending on the value and the flags
     *
     * @param val   the value to convert
     * @param flags the bitmask built by buildBatchFlags
     * @return the value to use, or null if the value is to be ignored or set to null
     */
    public static Object applyNullEmptyFlags(Object val, int flags) {
        if (val == null) {
            // A null value is checked against 0x4 and 0x1, the bits set from the empty-value
            // option. For example, flags 0x4 returns null, flags 0x1 returns "", and flags 0
            // returns nullMarker.
            if ((flags & 0x4) > 0) {
                return null;
            } else {
                val = ProviderBase.nullMarker;
                if ((flags & 0x1) > 0) {
                    return "";
                }
            }
        } else if ("".equals(val)) {
            // An empty string is checked against 0x8 and 0x2, and both map it to null; with
            // neither bit set it stays "".
            if ((flags & 0x8) > 0) {
                return null;
            } else if ((flags & 0x2) > 0) {
                return null;
            }
        }
        return val;
    }

    /**
     * Verifies that the filter of the batch query only compares key columns with '=' against a value reference,
     * combined with AND only.
     *
     * @param originalFilter the filter to check
     * @param schema         the column information of the target table
     * @throws Exception the filter is not supported
     */
    private static void validateBatchFilter(AbstractUpdateCommand originalFilter, ColumnList schema) throws Exception {
        if (originalFilter instanceof ComparisonCondition) {
            boolean columnFound = false;
            boolean isEquals = false;
            boolean isValueRef = false;
            // If neither side is a NamedColumn, col stays "", fails the schema lookup, and the
            // comparison is rejected.
            String col = "";
            ComparisonCondition comparison = (ComparisonCondition) originalFilter;
            if (comparison.getOperator() == CompareOp.EQUAL) {
                isEquals = true;
            }
            if (comparison.getLeft() instanceof NamedColumn) {
                col = ((NamedColumn) comparison.getLeft()).getColumnName();
                if (comparison.getRight() instanceof NamedValueRef) {
                    isValueRef = true;
                }
            } else if (comparison.getRight() instanceof NamedColumn) {
                col = ((NamedColumn) comparison.getRight()).getColumnName();
                if (comparison.getLeft() instanceof NamedValueRef) {
                    isValueRef = true;
                }
            }
            if (null != schema && schema.containsColumn(col)) {
                // An auto-increment key column is accepted without consulting the key property.
                if (schema.isAutoIncrementByKey(col)) {
                    columnFound = true;
                } else {
                    String KeyColumn = schema.getColumnProperty(col, UpdateCommand.validInWhereKey);
                    if (StringUtil.parseBooleanStrict(KeyColumn, false)) {
                        columnFound = true;
                    }
                }
            }
            if (!columnFound || !isEquals || !isValueRef) {
                throw ErrorBuilder.create(ErrorCategory.BULK,
                        "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.",
                        new Object[]{col});
            }
        } else {
            // Only AND trees are walked recursively; OR, NOT or any other node type is rejected.
            // An empty column name is reported for these.
            if (originalFilter instanceof AndCondition) {
                AndCondition conj = (AndCondition) originalFilter;
                if (conj.getOperator() != LogicalOp.And) {
                    throw ErrorBuilder.create(ErrorCategory.BULK,
                            "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.",
                            new Object[]{""});
                }
                if (conj.getLeft() instanceof AbstractUpdateCommand) {
                    validateBatchFilter((AbstractUpdateCommand) conj.getLeft(), schema);
                }
                if (conj.getRight() instanceof AbstractUpdateCommand) {
                    validateBatchFilter((AbstractUpdateCommand) conj.getRight(), schema);
                }
            } else {
                throw ErrorBuilder.create(ErrorCategory.BULK,
                        "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.",
                        new Object[]{""});
            }
        }
    }
}
