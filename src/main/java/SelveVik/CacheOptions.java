/*
 * Holds replication and cache settings as public fields with defaults, and builds them from a
 * connection string through parseOptions. parseOptionString splits the connection string into
 * top-level keys. The value stored under the option name (by default "cacheoptions") is split
 * again by parseKeyValues into sub-option keys. The lookup helpers then read each field from these
 * tables, checking the caller's property table first and falling back to a parent instance's
 * value. toString writes the sub-options back as a comma-separated list of bare flags and
 * key=value pairs, and intervalInMinutes turns the replicate interval into minutes.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 缓存选项
 */
public class CacheOptions {
    /**
     * 列名是否包含元音
     * <p>
     * ColumnNameIncludeVowels
     */
    public boolean columnNameIncludeVowels = true;
    /**
     * 字节/Char 每个字的字节数
     */
    public int bytesPerCharacter = 1;
    /**
     * Read from the AlterSchema sub-option; because the default is true, toString writes it bare
     * when true and as "AlterSchema=False" when false.
     */
    public boolean alterSchema = true;
    /**
     * 字符串被截断如果太长
     */
    public boolean autoTruncateStrings = false;
    /**
     * Read from the AutoTruncateBinary sub-option and written by toString as a bare flag only when
     * true.
     */
    public boolean autoTruncateBinary = false;
    /**
     * 批处理大小
     */
    public int batchSize = 1000;
    /**
     * 缓存提供者
     */
    public String cacheProvider;
    /**
     * 缓存连接
     */
    public String cacheConnection;

    /**
     * Like cacheProvider, read from the top-level keys (property table, then connection string),
     * not from the sub-option list.
     */
    public String cacheStatusProvider;
    /**
     * Read from the top-level key cachestatusconnection; toString does not write it.
     */
    public String cacheStatusConnection;

    /**
     * 命令超时
     */
    public int commandTimeout = 300;
    /**
     * 列名最大尺寸
     */
    public int columnNameMaxSize = -1;

    /**
     * 继续失败
     */
    public boolean continueOnError = true;
    /**
     * 删除已经存在的
     */
    public boolean dropExisting = false;
    /**
     * Set by the IgnorePartialReplicate sub-option; toString writes the bare flag only when true.
     */
    public boolean ignorePartialReplicate = false;
    /**
     * Set by IgnoreUsingStatusTable; written as a bare flag only when true.
     */
    public boolean ignoreUsingStatusTable = false;
    /**
     * 总是合并
     */
    public boolean mergeAlways = false;
    /**
     * 存在异常 必须加载为null 不能保持原状
     */
    public boolean replaceInvalidDatesWithNull = false;
    /**
     * 复制开始日期
     */
    public String replicateStartDate;
    /**
     * 复制结束时间
     */
    public String replicateEndDate;
    /**
     * 复制忽略删除错误
     * <p>
     * ignore delete operation errors 如果id不存在执行delete 操作；但是由于某些原因部分merge的id不存在
     */
    public boolean replicateIgnoreDeletedErrors = false;
    /**
     * 复制间隔单位，默认天
     */
    public String replicateIntervalUnit = "days";
    /**
     * 复制间隔时间 180 天数
     * 增量维护分段复制
     */
    public int replicateInterval = 180;
    /**
     * 存储大写标识
     */
    public boolean storesUpperCaseIdentifiers = false;
    /**
     * 存储小写标识
     */
    public boolean storesLowerCaseIdentifiers = false;
    /**
     * 归档模式 标记为删除删除时不具体操作删除数据
     */
    public boolean skipDeleted = false;
    /**
     * 事务大小 默认没有事务
     */
    public int transactionSize = -1;
    /**
     * 使用临时表临时数据加载
     */
    public boolean useTempTable = true;
    /**
     * 更新模式
     */
    public boolean upgradeOnly = false;
    /**
     * 清空数据表
     * <p>
     * 与{@link #dropExisting} 不同的是保留表结构
     */
    public boolean withTruncate = false;
    /**
     * 存储全球日期时间
     */
    public boolean storeGmtDateTime = false;

    /**
     * 禁用备份
     */
    public boolean disableBackup = false;

    /**
     * -1 means no size was given; toString leaves LongTextSize out while it stays -1.
     */
    public int longTextSize = -1;

    /**
     * Same -1 convention as longTextSize, under the LongBinarySize key.
     */
    public int longBinarySize = -1;

    /**
     * 临时表后缀
     */
    public String tempTableSuffix = "";
    /**
     * 将警告视为错误
     */
    public String[] treatWarningAsError = null;

    /**
     * 表名前缀
     */
    public String tableNamePrefix = "";

    /**
     * Empty means not set; toString writes CustomizedDatetimeFormat only when it is non-empty.
     */
    public String customizedDatetimeFormat = "";

    /**
     * Empty by default and written by toString only when non-empty.
     */
    public String culture = "";
    /**
     * 状态列标识
     */
    public String statusIdentifier = "_id";
    /**
     * 删除行为
     */
    public String deletionBehavior = "";
    /**
     * 使用源架构合并
     */
    public boolean useSourceSchemaInMerge = false;
    /**
     * 增量检查
     */
    public String[] incrementalCheckColumns = null;
    /**
     * 排除项 (Exclusions)
     */
    public String[] exclusions = null;
    public boolean legacyFlag = false;

    /**
     * Top-level option OnModified, read from the property table or the connection string's own
     * keys rather than from the sub-option list.
     */
    public String onModified = null;

    /**
     * Top-level option Mask, resolved the same way as onModified.
     */
    public String mask = null;

    /**
     * Top-level option Folder, resolved the same way as onModified.
     */
    public String folder = null;
    /**
     * 传输模式
     */
    public String transferMode = "";
    /**
     * Kept as the raw trimmed string from the EnableDuplicateProtection sub-option rather than
     * parsed as a boolean; empty means unset.
     */
    public String enableDuplicateProtection = "";

    /**
     * 复制类型 默认 普通
     */
    public String replicationType = "Common";
    /**日志 复制 slot */
    public String logicalReplicationSlot = "";
    /**PostgreSQL保留天数*/
    public int postgreSqlRetentionPeriodDays = 5;

    /**
     * 历史模式
     */
    public boolean historyMode = false;
    /**
     * 历史模式包括 CDC META 元数据
     */
    public boolean includeCdcMeta = true;

    /**
     * 仅限插入
     */
    public boolean insertOnly = false;
    /**
     * 使用当地日期时间
     */
    public boolean useLocalDateTime = false;

    /**
     * Null by default; toString writes DestinationTimeZone only when non-empty.
     */
    public String destinationTimeZone = null;

    /**
     * 合并模式设置源Key
     */
    public String mergeWithSourceKey = "";

    /**
     * Kept as a raw string from CreateWithoutPrimaryKey and written by toString only when
     * non-empty.
     */
    public String createWithoutPrimaryKey = "";

    /**
     * Always written by toString, even at its default of 1.
     */
    public int replicateVersion = 1;

    /**
     * Null unless a collation sub-option is given, in which case toString writes it as Collation.
     */
    public String collation;

    /**
     * 复制快照数据大小，大于等于-1时输出
     */
    public int snapshotSize = 100000;

    /**
     * 从增量检查列加载时，仅涉及精度值
     */
    public int incrementalCheckColumnPrecision = 3;

    /**
     * 删除身份中的Unicode
     */
    public boolean removeUnicodeInIdentity = false;

    /**
     * LoadFolderInsertMode 单表、多表
     */
    public String loadFolderInsertMode = null;

    /**
     * StoresUpperCaseIdentifiers 指定
     *
     */
    public boolean upperCaseIdentifiersSpecified = false;
    /**
     * StoresLowerCaseIdentifiers 指定
     */
    public boolean lowerCaseIdentifiersSpecified = false;

    /**
     * 默认 50000
     */
    public int largeTransactionSize = 50000;
    /**
     * 默认的批量数量 100
     */
    public int smallBatchSize = 100;

    /**
     * 启用主键检查
     *
     */
    public boolean enforcePrimaryKeys = true;
    /**
     * Read from the AutoCommit sub-option; toString does not write it.
     */
    public boolean autoCommit = false;

    /**
     * 将日期转换为时间戳
     */
    public boolean convertDateToDateTime = false;
    /**
     * 时钟同步间隔，加载增量，因时钟差被跳过的偏移量
     */
    public int clockSkewInterval = 1;
    /**
     * 最大最后一个修改时间偏移量 默认300
     */
    public int maxLastModTimeOffset = 300;
    /**
     * 最小最后一个修改时间偏移量
     * <p>
     * 增量维护偏移控制优先级>{@link #clockSkewInterval}
     */
    public int minLastModTimeOffset = 1;

    /**
     * 计算到几分钟
     */
    public int intervalInMinutes() {
        // Lowercasing lets "Days", "DAYS" and "days" match alike; the field must be non-null or
        // this call throws.
        String unit = replicateIntervalUnit.toLowerCase();
        // Stays 0 for an unrecognised unit such as "seconds", so the method then returns 0
        // whatever the interval count is.
        int interval = 0;
        // "min" and "mon" are tested separately because both start with "m"; "minutes" and
        // "months" each match only their own prefix.
        if (unit.startsWith("min")) {
            interval = 1;
        }
        if (unit.startsWith("h")) {
            interval = 60;
        }
        // Default case: unit "days" with replicateInterval 180 gives 1440 * 180 = 259200 minutes.
        if (unit.startsWith("d")) {
            interval = 24 * 60;
        }
        if (unit.startsWith("w")) {
            interval = 24 * 60 * 7;
        }
        if (unit.startsWith("mon")) {
            // A month is counted as 30 days, 43200 minutes.
            interval = 24 * 60 * 30;
        }
        if (unit.startsWith("y")) {
            // A year is counted as 365 days, 525600 minutes; in int arithmetic a yearly interval
            // above 4085 overflows the product.
            interval = 24 * 60 * 365;
        }
        // Factor times count, e.g. "hours" with an interval of 2 gives 60 * 2 = 120.
        return interval * replicateInterval;
    }

    /**
     * Uses "cacheoptions" as the top-level key whose value holds the sub-option list.
     */
    public static CacheOptions parseOptions(String conn, Hashtable<String, String> connectProps, CacheOptions defaultOptions) throws Exception {
        return parseOptions(conn, connectProps, defaultOptions, "cacheoptions");
    }

    /**
     * parse cache options
     *
     * @param conn          connection
     * @param connectProps connectProps
     * @return CacheOptions
     */
    public static CacheOptions parseOptions(String conn, Hashtable<String, String> connectProps, CacheOptions parent, String optionName) throws Exception {
        // Top-level keys from the connection string; parseOptionString keeps the first occurrence
        // of each key.
        Hashtable<String, String> globalProps = new Hashtable<>();
        parseOptionString(conn, globalProps);

        Hashtable<String, String> localProps = new Hashtable<>();
        // The sub-option list is itself a string value under optionName, so it is parsed a second
        // time into its own table; without this key localProps stays empty and every sub-option
        // falls back to the parent.
        if (globalProps.containsKey(optionName)) {
            parseKeyValues(globalProps.get(optionName), localProps);
        }

        // Lookup order for top-level options: the caller's property table wins over the connection
        // string, because lookupValue stops at the first table that holds a key.
        List<Hashtable<String, String>> ranks1 = new ArrayList<>();
        // A null or empty table is left out of the ranking.
        if (connectProps != null && connectProps.size() > 0) {
            ranks1.add(connectProps);
        }
        ranks1.add(globalProps);

        // Lookup order for sub-options: caller's property table first, then the parsed sub-option
        // list; the connection string's top-level keys are not consulted for these.
        List<Hashtable<String, String>> ranks2 = new ArrayList<>();
        if (connectProps != null && connectProps.size() > 0) {
            ranks2.add(connectProps);
        }
        ranks2.add(localProps);

        CacheOptions options = new CacheOptions();
        // Without a parent, the fresh instance serves as its own fallback, so every option not
        // given keeps its field initialiser's default.
        if (parent == null) {
            parent = options;
        }

        options.cacheProvider = getString(ranks1, "cacheprovider", parent.cacheProvider);
        // When cacheprovider resolves to nothing, the cachedriver key is tried instead, with null
        // rather than the parent's value as its fallback.
        if (StringUtil.isEmpty(options.cacheProvider)) {
            options.cacheProvider = getString(ranks1, "cachedriver", null);
        }
        options.cacheConnection = getString(ranks1, "cacheconnection", parent.cacheConnection);
        options.cacheStatusProvider = getString(ranks1, "cachestatusprovider", parent.cacheStatusProvider);
        options.cacheStatusConnection = getString(ranks1, "cachestatusconnection", parent.cacheStatusConnection);

        // sub options
        options.alterSchema = getBoolean(ranks2, "AlterSchema", parent.alterSchema);
        options.autoTruncateStrings = getBoolean(ranks2, "AutoTruncateStrings", parent.autoTruncateStrings);
        options.autoTruncateBinary = getBoolean(ranks2, "AutoTruncateBinary", parent.autoTruncateBinary);
        options.batchSize = getInt(ranks2, "BatchSize", parent.batchSize);
        options.bytesPerCharacter = getInt(ranks2, "BytesPerCharacter", parent.bytesPerCharacter);
        options.columnNameIncludeVowels = getBoolean(ranks2, "ColumnNameIncludeVowels", parent.columnNameIncludeVowels);
        options.commandTimeout = getInt(ranks2, "CommandTimeout", parent.commandTimeout);
        options.columnNameMaxSize = getInt(ranks2, "ColumnNameMaxSize", parent.columnNameMaxSize);
        options.continueOnError = getBoolean(ranks2, "ContinueOnError", parent.continueOnError);
        // Array forms list aliases in priority order; within one table the first alias present
        // wins, so DropTable is read only when DropExisting is absent from that table.
        options.dropExisting = getBoolean(ranks2, new String[]{"DropExisting", "DropTable"}, parent.dropExisting);
        options.ignorePartialReplicate = getBoolean(ranks2, new String[]{"IgnorePartialReplicate"}, parent.ignorePartialReplicate);
        options.ignoreUsingStatusTable = getBoolean(ranks2, new String[]{"IgnoreUsingStatusTable"}, parent.ignoreUsingStatusTable);
        options.mergeAlways = getBoolean(ranks2, new String[]{"MergeAlways"}, parent.mergeAlways);
        options.replaceInvalidDatesWithNull = getBoolean(ranks2, "ReplaceInvalidDatesWithNull", parent.replaceInvalidDatesWithNull);
        options.replicateStartDate = getString(ranks2, "ReplicateStartDate", parent.replicateStartDate);
        options.replicateEndDate = getString(ranks2, "ReplicateEndDate", parent.replicateEndDate);
        options.replicateIgnoreDeletedErrors = getBoolean(ranks2, new String[]{"ReplicateIgnoreDeletedErrors", "IgnoreDeletedErrors"}, parent.replicateIgnoreDeletedErrors);
        options.replicateInterval = getInt(ranks2, new String[]{"ReplicateInterval", "StartInterval"}, parent.replicateInterval);
        // lookupValue is used directly so the unit stays the raw trimmed string that
        // intervalInMinutes later lowercases.
        options.replicateIntervalUnit = lookupValue(ranks2, new String[]{"ReplicateIntervalUnit", "StartIntervalUnit"}, parent.replicateIntervalUnit);

        options.skipDeleted = getBoolean(ranks2, new String[]{"SkipDeleted", "ArchiveMode"}, parent.skipDeleted);
        options.storesUpperCaseIdentifiers = getBoolean(ranks2, new String[]{"StoresUpperCaseIdentifiers", "StoreUpperCaseIdentifiers"}, parent.storesUpperCaseIdentifiers);
        options.storesLowerCaseIdentifiers = getBoolean(ranks2, new String[]{"StoresLowerCaseIdentifiers", "StoreLowerCaseIdentifiers"}, parent.storesLowerCaseIdentifiers);
        options.transactionSize = getInt(ranks2, "TransactionSize", parent.transactionSize);
        options.upgradeOnly = getBoolean(ranks2, new String[]{"UpgradeOnly"}, parent.upgradeOnly);
        options.withTruncate = getBoolean(ranks2, new String[]{"WithTruncate", "TruncateTableData"}, parent.withTruncate);
        options.storeGmtDateTime = getBoolean(ranks2, new String[]{"StoreGMTDateTime"}, parent.storeGmtDateTime);
        options.disableBackup = getBoolean(ranks2, new String[]{"DisableBackup"}, parent.disableBackup);
        options.longTextSize = getInt(ranks2, new String[]{"LongTextSize"}, parent.longTextSize);
        options.longBinarySize = getInt(ranks2, new String[]{"LongBinarySize"}, parent.longBinarySize);
        options.tempTableSuffix = getString(ranks2, "TempTableSuffix", parent.tempTableSuffix);
        options.treatWarningAsError = getStringArray(ranks2, new String[]{"TreatWarningAsError"}, parent.treatWarningAsError);
        options.tableNamePrefix = getString(ranks2, "TableNamePrefix", parent.tableNamePrefix);
        options.customizedDatetimeFormat = getString(ranks2, "CustomizedDatetimeFormat", parent.customizedDatetimeFormat);
        options.culture = getString(ranks2, "Culture", parent.culture);
        options.statusIdentifier = getString(ranks2, "StatusIdentifier", parent.statusIdentifier);
        options.deletionBehavior = getString(ranks2, "DeletionBehavior", parent.deletionBehavior);
        options.useSourceSchemaInMerge = getBoolean(ranks2, new String[]{"UseSourceSchemaInMerge"}, parent.useSourceSchemaInMerge);
        options.incrementalCheckColumns = getStringArray(ranks2, new String[]{"IncrementalCheckColumns"}, parent.incrementalCheckColumns);
        options.exclusions = getStringArray(ranks2, new String[]{"Exclusions"}, parent.exclusions);
        options.maxLastModTimeOffset = getInt(ranks2, "MaxLastModTimeOffset", parent.maxLastModTimeOffset);
        // Both values go into locals because 1 serves as the default and also as "not given" for
        // each of them.
        int skew = getInt(ranks2, "ClockSkewInterval", parent.clockSkewInterval);
        int minLastModTimeOffset = getInt(ranks2, "MinLastModTimeOffset", parent.minLastModTimeOffset);
        if (minLastModTimeOffset != 1) { // 如果指定了最小偏移量，则使用
            options.minLastModTimeOffset = minLastModTimeOffset;
        } else if (skew != 1) { // 如果指定了时钟跳过间隔，则使用
            // Example: ClockSkewInterval=5 with no minimum gives a minimum of 5; an explicit
            // MinLastModTimeOffset=1 cannot override a skew of 5, since 1 reads as not given.
            options.minLastModTimeOffset = skew;
        }
        // 确保最大偏移量不小于最小偏移量
        if (options.minLastModTimeOffset > options.maxLastModTimeOffset) {
            // Example: MinLastModTimeOffset=600 with the default maximum of 300 raises the maximum
            // to 600.
            options.maxLastModTimeOffset = options.minLastModTimeOffset;
        }
        options.mergeWithSourceKey = getString(ranks2, "MergeWithSourceKey", parent.mergeWithSourceKey);
        options.createWithoutPrimaryKey = getString(ranks2, "CreateWithoutPrimaryKey", parent.createWithoutPrimaryKey);
        options.replicateVersion = getInt(ranks2, "ReplicateVersion", parent.replicateVersion);
        options.collation = getString(ranks2, "collation", parent.collation);
        options.snapshotSize = getInt(ranks2, "SnapshotSize", parent.snapshotSize);
        options.incrementalCheckColumnPrecision = getInt(ranks2, "IncrementalCheckColumnPrecision", parent.incrementalCheckColumnPrecision);
        options.removeUnicodeInIdentity = getBoolean(ranks2, "RemoveUnicodeInIdentity", parent.removeUnicodeInIdentity);
        options.loadFolderInsertMode = getString(ranks2, "LoadFolderInsertMode", parent.loadFolderInsertMode);

        // 是否指定大小写标识
        options.upperCaseIdentifiersSpecified = !StringUtil.isEmpty(lookupValue(ranks2, new String[]{"StoresUpperCaseIdentifiers", "StoreUpperCaseIdentifiers"}, null));
        options.lowerCaseIdentifiersSpecified = !StringUtil.isEmpty(lookupValue(ranks2, new String[]{"StoresLowerCaseIdentifiers", "StoreLowerCaseIdentifiers"}, null));
        // 大交易数
        options.largeTransactionSize = getInt(ranks2, "TransactionSize", parent.largeTransactionSize);
        // Same pattern with BatchSize: when the key is absent, smallBatchSize defaults to 100
        // while batchSize defaults to 1000.
        options.smallBatchSize = getInt(ranks2, "BatchSize", parent.smallBatchSize);
        // 临时表
        options.useTempTable = getBoolean(ranks2, new String[]{"UseTempTable"}, parent.useTempTable);
        options.enforcePrimaryKeys = getBoolean(ranks2, "EnforcePrimaryKeys", parent.enforcePrimaryKeys);
        options.autoCommit = getBoolean(ranks2, "AutoCommit", parent.autoCommit);
        options.convertDateToDateTime = getBoolean(ranks2, "ConvertDateToDateTime", parent.convertDateToDateTime);

        // top options
        options.onModified = getString(ranks1, "OnModified", parent.onModified);
        options.mask = getString(ranks1, "Mask", parent.mask);
        options.folder = getString(ranks1, "Folder", parent.folder);

        options.transferMode = getString(ranks2, "TransferMode", parent.transferMode);
        // Raw string lookup, matching the field's string type.
        options.enableDuplicateProtection = lookupValue(ranks2, new String[]{"EnableDuplicateProtection"}, parent.enableDuplicateProtection);

        options.replicationType = getString(ranks2, "ReplicationType", parent.replicationType);
        // These two use fixed defaults rather than the parent's values, so an unset slot always
        // becomes "" and an unset retention period always becomes 5.
        options.logicalReplicationSlot = getString(ranks2, "LogicalReplicationSlot", "");
        options.postgreSqlRetentionPeriodDays = getInt(ranks2, "PostgreSQLRetentionPeriodDays", 5);

        options.destinationTimeZone = getString(ranks2, "DestinationTimeZone", parent.destinationTimeZone);
        options.historyMode = getBoolean(ranks2, "HistoryMode", parent.historyMode);
        options.includeCdcMeta = getBoolean(ranks2, "IncludeCDCMeta", parent.includeCdcMeta);
        options.insertOnly = getBoolean(ranks2, "InsertOnly", parent.insertOnly);
        options.useLocalDateTime = getBoolean(ranks2, "UseLocalDateTime", parent.useLocalDateTime);
        return options;
    }

    @Override
    public String toString() {
        // Only sub-options are written; the cache provider, the connections and the top-level
        // options do not appear.
        StringBuilder builder = new StringBuilder();
        // Flags that default to true are written bare when true and with "=False" when false, so a
        // bare key reads back as true.
        builder.append("ColumnNameIncludeVowels").append(columnNameIncludeVowels ? "" : "=False").append(",");
        builder.append("AlterSchema").append(alterSchema ? "" : "=False").append(",");
        builder.append("BytesPerCharacter").append("=").append(bytesPerCharacter).append(",");
        // Other flags appear as bare keys only when true; parseKeyValues turns a bare key into
        // "true".
        if (skipDeleted) {
            builder.append("SkipDeleted").append(",");
        }
        if (autoTruncateStrings) {
            builder.append("AutoTruncateStrings").append(",");
        }
        if (autoTruncateBinary) {
            builder.append("AutoTruncateBinary").append(",");
        }
        if (withTruncate) {
            // Written under the alias TruncateTableData, which parseOptions accepts for
            // withTruncate.
            builder.append("TruncateTableData").append(",");
        }
        // continueOnError defaults to true, so ContinueOnError appears in the output of a default
        // instance.
        if (continueOnError) {
            builder.append("ContinueOnError").append(",");
        }
        if (replaceInvalidDatesWithNull) {
            builder.append("ReplaceInvalidDatesWithNull").append(",");
        }
        if (dropExisting) {
            builder.append("DropExisting").append(",");
        }
        if (storesUpperCaseIdentifiers) {
            builder.append("StoresUpperCaseIdentifiers").append(",");
        }
        if (storesLowerCaseIdentifiers) {
            builder.append("StoresLowerCaseIdentifiers").append(",");
        }
        // -1 marks these numeric options as unset and keeps them out of the string.
        if (columnNameMaxSize != -1) {
            builder.append("ColumnNameMaxSize").append("=").append(columnNameMaxSize).append(",");
        }
        if (replicateInterval != -1) {
            builder.append("ReplicateInterval").append("=").append(replicateInterval).append(",");
        }
        if (!StringUtil.isEmpty(replicateIntervalUnit)) {
            builder.append("ReplicateIntervalUnit").append("=").append(replicateIntervalUnit).append(",");
        }
        if (transactionSize != -1) {
            builder.append("TransactionSize").append("=").append(transactionSize).append(",");
        }
        if (batchSize != -1) {
            builder.append("BatchSize").append("=").append(batchSize).append(",");
        }
        if (commandTimeout != -1) {
            builder.append("CommandTimeout").append("=").append(commandTimeout).append(",");
        }
        if (convertDateToDateTime) {
            builder.append("ConvertDateToDateTime").append(",");
        }
        if (!StringUtil.isEmpty(replicateStartDate)) {
            builder.append("ReplicateStartDate").append("=").append(replicateStartDate).append(",");
        }
        if (!StringUtil.isEmpty(replicateEndDate)) {
            builder.append("ReplicateEndDate").append("=").append(replicateEndDate).append(",");
        }
        if (storeGmtDateTime) {
            builder.append("StoreGMTDateTime").append(",");
        }
        if (disableBackup) {
            builder.append("DisableBackup").append(",");
        }
        if (longTextSize != -1) {
            builder.append("LongTextSize").append("=").append(longTextSize).append(",");
        }
        if (longBinarySize != -1) {
            builder.append("LongBinarySize").append("=").append(longBinarySize).append(",");
        }
        if (ignorePartialReplicate) {
            builder.append("IgnorePartialReplicate").append(",");
        }
        if (ignoreUsingStatusTable) {
            builder.append("IgnoreUsingStatusTable").append(",");
        }
        if (upgradeOnly) {
            builder.append("UpgradeOnly").append(",");
        }
        if (!StringUtil.isEmpty(tempTableSuffix)) {
            builder.append("TempTableSuffix").append("=").append(tempTableSuffix).append(",");
        }
        if (!StringUtil.isEmpty(tableNamePrefix)) {
            builder.append("TableNamePrefix").append("=").append(tableNamePrefix).append(",");
        }

        if (treatWarningAsError != null) {
            // Items are joined with commas inside double quotes, e.g. {"a","b"} gives
            // TreatWarningAsError="a,b", and an empty array gives TreatWarningAsError="".
            builder.append("TreatWarningAsError").append("=\"");
            for (int i = 0; i < treatWarningAsError.length; i++) {
                // Only the last item goes without a trailing comma.
                if (i == treatWarningAsError.length - 1) {
                    builder.append(treatWarningAsError[i]);
                } else {
                    builder.append(treatWarningAsError[i]).append(",");
                }
            }
            builder.append("\"").append(",");
        }

        if (mergeAlways) {
            // Some flags are written as key=true rather than bare, since Java prints the boolean
            // as "true".
            builder.append("MergeAlways").append("=").append(mergeAlways).append(",");
        }
        if (!StringUtil.isEmpty(customizedDatetimeFormat)) {
            builder.append("CustomizedDatetimeFormat").append("=").append(customizedDatetimeFormat).append(",");
        }
        if (!StringUtil.isEmpty(culture)) {
            builder.append("Culture").append("=").append(culture).append(",");
        }
        if (!StringUtil.isEmpty(statusIdentifier)) {
            builder.append("StatusIdentifier").append("=").append(statusIdentifier).append(",");
        }
        if (!StringUtil.isEmpty(deletionBehavior)) {
            builder.append("DeletionBehavior").append("=").append(deletionBehavior).append(",");
        }
        if (useSourceSchemaInMerge) {
            builder.append("UseSourceSchemaInMerge").append("=").append(useSourceSchemaInMerge).append(",");
        }
        if (incrementalCheckColumns != null) {
            builder.append("IncrementalCheckColumns").append("=\"");
            for (int i = 0; i < incrementalCheckColumns.length; i++) {
                if (i == incrementalCheckColumns.length - 1) {
                    builder.append(incrementalCheckColumns[i]);
                } else {
                    builder.append(incrementalCheckColumns[i]).append(",");
                }
            }
            builder.append("\"").append(",");
        }
        if (!StringUtil.isEmpty(transferMode)) {
            builder.append("TransferMode").append("=").append(transferMode).append(",");
        }
        if (!StringUtil.isEmpty(enableDuplicateProtection)) {
            builder.append("EnableDuplicateProtection").append("=").append(enableDuplicateProtection).append(",");
        }
        if (!StringUtil.isEmpty(replicationType)) {
            builder.append("ReplicationType").append("=").append(replicationType).append(",");
        }
        if (!StringUtil.isEmpty(logicalReplicationSlot)) {
            builder.append("LogicalReplicationSlot").append("=").append(logicalReplicationSlot).append(",");
        }
        // Written unconditionally, like UseTempTable and ReplicateVersion below.
        builder.append("PostgreSQLRetentionPeriodDays").append("=").append(postgreSqlRetentionPeriodDays).append(",");

        // Zero or negative offsets are left out.
        if (maxLastModTimeOffset > 0) {
            builder.append("MaxLastModTimeOffset").append("=").append(maxLastModTimeOffset).append(",");
        }

        if (minLastModTimeOffset > 0) {
            builder.append("MinLastModTimeOffset").append("=").append(minLastModTimeOffset).append(",");
        }

        if (!StringUtil.isEmpty(mergeWithSourceKey)) {
            builder.append("MergeWithSourceKey").append("=").append(mergeWithSourceKey).append(",");
        }
        if (!StringUtil.isEmpty(createWithoutPrimaryKey)) {
            builder.append("CreateWithoutPrimaryKey").append("=").append(createWithoutPrimaryKey).append(",");
        }
        if (historyMode) {
            builder.append("HistoryMode").append("=").append(historyMode).append(",");
        }
        // includeCdcMeta defaults to true, so IncludeCDCMeta=true appears in the output of a
        // default instance.
        if (includeCdcMeta) {
            builder.append("IncludeCDCMeta").append("=").append(includeCdcMeta).append(",");
        }
        if (insertOnly) {
            builder.append("InsertOnly").append("=").append(insertOnly).append(",");
        }
        if (useLocalDateTime) {
            builder.append("UseLocalDateTime").append("=").append(useLocalDateTime).append(",");
        }
        if (!StringUtil.isEmpty(destinationTimeZone)) {
            builder.append("DestinationTimeZone").append("=").append(destinationTimeZone).append(",");
        }
        builder.append("UseTempTable").append("=").append(useTempTable).append(",");

        builder.append("ReplicateVersion").append("=").append(replicateVersion).append(",");
        if (!StringUtil.isEmpty(collation)) {
            // The collation value is written under its option name.
            builder.append("Collation").append("=").append(collation).append(",");
        }
        // The default of 100000 passes this test, so SnapshotSize is written unless it is set
        // below -1.
        if (snapshotSize >= -1) {
            builder.append("SnapshotSize").append("=").append(snapshotSize).append(",");
        }
        // Only a precision other than the default 3 is written.
        if (incrementalCheckColumnPrecision != 3) {
            builder.append("IncrementalCheckColumnPrecision").append("=").append(incrementalCheckColumnPrecision).append(",");
        }
        if (removeUnicodeInIdentity) {
            builder.append("RemoveUnicodeInIdentity").append("=").append(removeUnicodeInIdentity).append(",");
        }
        // SingleTable and an empty mode are both omitted.
        if (!StringUtil.equalsIgnoreCase(loadFolderInsertMode, "SingleTable") && !StringUtil.isEmpty(loadFolderInsertMode)) {
            builder.append("LoadFolderInsertMode").append("=").append(loadFolderInsertMode).append(",");
        }
        // Every entry ends in a comma, so the last one is trimmed; because ColumnNameIncludeVowels
        // is always appended, the builder is never empty here.
        if (builder.toString().endsWith(",")) {
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder.toString();
    }

    /**
     * To parse a connection string from {@code conn} parameter.
     */
    static void parseOptionString(String conn, Hashtable<String, String> options) throws Exception {
        ConnectionStringTokenizer parser = new ConnectionStringTokenizer(conn);
        ConnectionPair pair;
        String type;
        while ((pair = parser.nextPair()) != null) {
            type = pair.type;
            // Pairs without a key are skipped.
            if (type == null) {
                continue;
            }

            // A pair typed "other" carries nested text, which is parsed recursively into the same
            // table.
            if (type.equals("other")) {
                parseOptionString(pair.defaultValue, options);
                continue;
            }
            // The first occurrence wins, including keys found earlier in nested text; a key with
            // no value is stored as "" so containsKey still reports it.
            if (!options.containsKey(type)) {
                options.put(type, pair.defaultValue == null ? "" : pair.defaultValue);
            }
        }
    }

    /**
     * Parses for {@code CacheOptions} value string.
     */
    public static void parseKeyValues(String conn, Hashtable<String, String> options) throws Exception {
        ConnectionStringTokenizer parser = new ConnectionStringTokenizer(conn);
        // Sub-options are comma-separated and may appear as bare keys with no value.
        parser.setSeparator(',');
        parser.setKeyOnly(true);

        ConnectionPair pair;
        String type;
        String value;

        while ((pair = parser.nextPair()) != null) {
            if (pair.type == null) {
                continue;
            }
            // A bare key such as SkipDeleted becomes "true", which getBoolean then reads as set.
            if (pair.defaultValue == null) {
                type = pair.type;
                value = "true";
            } else {
                type = pair.type;
                value = pair.defaultValue;
            }

            // Nested "other" pairs are expanded recursively, as in parseOptionString.
            if (StringUtil.equalsIgnoreCase("other", type)) {
                parseKeyValues(pair.defaultValue, options);
                continue;
            }

            // The first occurrence wins; values are trimmed before they are stored.
            if (!options.containsKey(type)) {
                options.put(type, StringUtil.trimNullSafe(value));
            }
        }
    }

    /**
     * Get boolean with {@code name}.
     */
    private static boolean getBoolean(List<Hashtable<String, String>> hts, String name, boolean def) throws Exception {
        // Wraps the single name in a one-alias array.
        return getBoolean(hts, new String[]{name}, def);
    }

    private static boolean getBoolean(List<Hashtable<String, String>> hts, String[] names, boolean def) throws Exception {
        // A missing or blank value returns the default directly; otherwise StringUtil parses the
        // value with the default as its fallback.
        String value = lookupValue(hts, names, null);
        return value == null ? def : StringUtil.parseBooleanStrict(value, def);
    }

    private static int getInt(List<Hashtable<String, String>> hts, String name, int def) throws Exception {
        return getInt(hts, new String[]{name}, def);
    }

    private static int getInt(List<Hashtable<String, String>> hts, String[] names, int def) throws Exception {
        // Same shape as getBoolean, parsing with StringUtil.parseInt.
        String value = lookupValue(hts, names, null);
        return value == null ? def : StringUtil.parseInt(value, def);
    }

    private static String getString(List<Hashtable<String, String>> hts, String name, String def) throws Exception {
        return lookupValue(hts, new String[]{name}, def);
    }

    /**
     * Walks the tables in rank order and, within each, the names in alias order; names are
     * lowercased before lookup, so only lowercase keys in the tables can match.
     */
    private static String lookupValue(List<Hashtable<String, String>> hts, String[] names, String def) throws Exception {
        String value = null;
        boolean exists = false;
        int count = hts.size();
        for (int i = 0; i < count; i++) {
            Hashtable<String, String> ht = hts.get(i);
            for (String name : names) {
                name = name.toLowerCase();
                if (ht.containsKey(name)) {
                    value = ht.get(name);
                    exists = true;
                    break;
                }
            }
            // The first table holding any alias decides the result, even if its value is blank.
            if (exists) {
                break;
            }
        }

        if (value == null) {
            return def;
        } else {
            // A blank value found in a higher table yields def rather than a lower table's value:
            // a whitespace-only batchsize in connectProps sends BatchSize to the parent's value
            // even when the sub-option list sets it.
            value = value.trim();
            if (value.length() == 0) {
                return def;
            } else {
                return value;
            }
        }
    }

    private static String[] getStringArray(List<Hashtable<String, String>> hts, String[] names, String[] def) throws Exception {
        String s = lookupValue(hts, names, null);
        String[] ar = null;
        if (s != null) {
            // Each item is trimmed, e.g. " a , b " gives {"a", "b"}.
            ar = StringUtil.split(s.trim(), ",");
            for (int i = 0; i < ar.length; i++) {
                ar[i] = ar[i].trim();
            }
        }
        // An absent or blank value keeps the parent's array.
        return ar != null ? ar : def;
    }
}
