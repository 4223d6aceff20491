package SelveVik;

/**
 * Holds parse configuration options
 */
public class CacheWriteOptions {

    public int formatFlags = 3;
    public int parseFlags = 0;
    /**
     * Bits of the schema changes a write may make: 58 alters the schema, 59 also drops existing
     * tables (bit 1), 0 makes none; bit 16 allows column size changes, bit 32 data type changes.
     */
    public int schemaChangeFlags = 58;
    public boolean strictMode = false;
    public int startOffset = 0;
    public int maxRows = 100;
    /**
     * A negative value means unset; the upsert clamps it to zero.
     */
    public int fetchSize = -1;
    public int timeoutSeconds = 300;
    public int resultType = 1;
    public String catalogName = null;
    public String schemaName = null;
    public int batchSize;
    public boolean useCache = false;
    public int maxLength = -1;

    /**
     * Auto-commit option
     */
    public boolean autoCommit = true;
    public int threadCount = 1;
    public boolean verbose = false;
    public boolean validate = true;
    public int maxResults = -1;
    public int level = 1;
    public boolean enabled = true;
    public String prefix = null;
    public int options = 0;
    public boolean ignoreErrors = false;
    public String tableName = null;
    public String columnName = null;
    public boolean nullable = false;
    public String comment = null;
    public boolean readOnly = false;
    public int depth = 0;
    public boolean quoted = true;
    public boolean indexed = true;
    public boolean locked = false;
    public boolean deleted = false;
    public boolean visible = false;
    public boolean dirty = true;
    public String sortOrder;
    public int pageOffset = 0;
    public int rowLimit = -1;
    public int retryCount = 0;
    public String[] columns;
    public boolean distinct = false;
    public String hint;
    public boolean cascade = true;
    public boolean ascending = false;
    public boolean showLabels = true;
    public boolean trimmed = false;
    public String suffix = null;
    public String alias = null;
    public boolean append = false;
    /** History mode: rows are kept as versions in the target rather than updated in place. */
    public boolean historyMode = false;
    /** In history mode, every row is inserted as a new version, none updated. */
    public boolean historyInsertOnly = false;
    /** In history mode, the rows also carry the _cdatasync_operation and _cdatasync_version columns. */
    public boolean includeCdcMeta = true;
    /** In history mode, the rows carry the _cdatasync_ columns of auto-sync. */
    public boolean syncMode = false;
    /** The cache options AlterSchema and TruncateTableData as given (the bits above encode them too). */
    public boolean alterSchema = false;
    public boolean truncateTable = false;
    /** The cache options ReplicateStartDate and ReplicateEndDate. */
    public String startDate;
    public String endDate;
    /** The cache option Exclusions. */
    public String[] exclusions;
    /** Both set: the live columns are taken as the source returns them, without the table's column index. */
    public boolean rawColumns = false;
    public boolean dynamicColumns = false;

    /**
     * True when any bit of the mask is set, not all of them.
     */
    public boolean hasFormatFlag(int mask) {
        return (formatFlags & mask) > 0;
    }

    public boolean hasSchemaChangeFlag(int mask) {
        return (schemaChangeFlags & mask) > 0;
    }

    public boolean hasParseBit(int mask) {
        return (parseFlags & mask) > 0;
    }

    public boolean hasOptionBit(int mask) {
        return (this.options & mask) > 0;
    }

    public boolean hasResultTypeBit(int f) {
        return (this.resultType & f) > 0;
    }

    public CacheWriteOptions copy() {
        CacheWriteOptions cfg = new CacheWriteOptions();
        cfg.formatFlags = formatFlags;
        cfg.parseFlags = parseFlags;
        cfg.schemaChangeFlags = schemaChangeFlags;
        cfg.strictMode = strictMode;
        cfg.startOffset = startOffset;
        cfg.maxRows = maxRows;
        cfg.fetchSize = fetchSize;
        cfg.timeoutSeconds = this.timeoutSeconds;
        cfg.catalogName = this.catalogName;
        cfg.schemaName = this.schemaName;
        cfg.batchSize = this.batchSize;
        cfg.useCache = this.useCache;
        cfg.maxLength = this.maxLength;
        cfg.autoCommit = this.autoCommit;
        cfg.threadCount = this.threadCount;
        cfg.verbose = this.verbose;
        cfg.validate = this.validate;
        cfg.maxResults = this.maxResults;
        cfg.rowLimit = this.rowLimit;

        cfg.level = this.level;
        cfg.enabled = this.enabled;
        cfg.prefix = this.prefix;

        cfg.options = options;
        cfg.ignoreErrors = this.ignoreErrors;
        cfg.tableName = tableName;
        cfg.columnName = columnName;
        cfg.nullable = this.nullable;
        cfg.comment = this.comment;
        cfg.readOnly = this.readOnly;
        cfg.depth = this.depth;
        cfg.quoted = this.quoted;
        cfg.indexed = this.indexed;
        cfg.locked = this.locked;
        cfg.deleted = this.deleted;
        cfg.visible = this.visible;
        cfg.dirty = this.dirty;
        cfg.sortOrder = this.sortOrder;
        cfg.pageOffset = this.pageOffset;
        cfg.retryCount = this.retryCount;
        cfg.distinct = this.distinct;
        cfg.cascade = this.cascade;
        cfg.hint = hint;
        cfg.ascending = this.ascending;
        // The array itself is shared between the copies, not copied.
        cfg.columns = columns;
        cfg.trimmed = this.trimmed;
        cfg.suffix = suffix;
        cfg.alias = this.alias;

        cfg.resultType = this.resultType;
        cfg.append = this.append;
        cfg.historyMode = this.historyMode;
        cfg.historyInsertOnly = this.historyInsertOnly;
        cfg.includeCdcMeta = this.includeCdcMeta;
        cfg.syncMode = this.syncMode;
        cfg.alterSchema = this.alterSchema;
        cfg.truncateTable = this.truncateTable;
        cfg.startDate = this.startDate;
        cfg.endDate = this.endDate;
        cfg.exclusions = exclusions;
        cfg.rawColumns = this.rawColumns;
        cfg.dynamicColumns = this.dynamicColumns;
        cfg.showLabels = this.showLabels;

        return cfg;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
