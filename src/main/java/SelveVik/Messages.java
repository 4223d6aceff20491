/*
 * Defines the category tags that prefix log lines and formats each line's bracketed header. Each
 * shared constant pairs a category with an optional subcategory and records its dotted upper-case
 * name in a static list that allNames returns. Aliases such as GENERAL reuse an existing instance
 * and add no name. Setters never change a shared constant: the first setter call returns a copy,
 * and later calls on that copy change it in place, so callers chain them and keep the result.
 * appendTo writes the thread, source and transaction fields, the category block and any suffix
 * into a builder.
 */
package SelveVik;

import java.util.ArrayList;

public class Messages implements TextAppender {

    /**
     * Declared before the constants so the list exists when their constructors add to it; moved
     * below them, it would still be null while class initialization runs those constructors.
     */
    private static final ArrayList<String> registeredNames = new ArrayList<String>();

    /**
     * Registers INFO; with no subcategory, appendTo writes [INFO] or [INFO: detail].
     */
    public static final Messages INFO = new Messages("INFO");

    /**
     * Registers INFO.CONNEC, built from the trimmed, upper-cased category and subcategory joined
     * by a dot.
     */
    public static final Messages INFO_CONNEC = new Messages("INFO", "Connec");

    public static final Messages INFO_MESSAG = new Messages("INFO", "Messag");

    public static final Messages EXEC = new Messages("EXEC");

    public static final Messages EXEC_MESSAG = new Messages("EXEC", "Messag");

    public static final Messages EXEC_NORMLZ = new Messages("EXEC", "Normlz");

    public static final Messages EXEC_ORIGIN = new Messages("EXEC", "Origin");

    /**
     * Padded to six characters so the header lines up when no detail is given; the name still
     * comes out as EXEC.PAGE because trailing spaces are trimmed first.
     */
    public static final Messages EXEC_PAGE = new Messages("EXEC", "Page  ");

    public static final Messages EXEC_PARSED = new Messages("EXEC", "Parsed");

    public static final Messages HTTP = new Messages("HTTP");

    public static final Messages HTTP_KERB = new Messages("HTTP", "KERB  ");

    public static final Messages HTTP_MESSAG = new Messages("HTTP", "Messag");

    public static final Messages HTTP_UNPACK = new Messages("HTTP", "Unpack");

    public static final Messages HTTP_RES = new Messages("HTTP", "Res   ");

    public static final Messages HTTP_REQ = new Messages("HTTP", "Req   ");

    public static final Messages WSDL = new Messages("WSDL");

    /**
     * The trailing space pads the category in the header; the registered name is SSL.
     */
    public static final Messages SSL = new Messages("SSL ");
    /**
     * Alias of the same instance, so it formats the same way and adds no second name.
     */
    public static final Messages SSL_LOG = SSL;

    public static final Messages SSL_CERTIF = new Messages("SSL ", "Certif");

    public static final Messages AUTH = new Messages("AUTH");

    public static final Messages AUTH_MESSAG = new Messages("AUTH", "Messag");

    public static final Messages AUTH_OAUTH = new Messages("AUTH", "OAUTH ");

    public static final Messages AUTH_KRBROS = new Messages("AUTH", "KRBROS");

    public static final Messages SQL = new Messages("SQL ");

    public static final Messages SQL_BULK = new Messages("SQL ", "Bulk  ");

    public static final Messages SQL_CACHE = new Messages("SQL ", "Cache ");

    public static final Messages SQL_MESSAG = new Messages("SQL ", "Messag");

    public static final Messages SQL_RESSET = new Messages("SQL ", "ResSet");

    public static final Messages SQL_TRANSC = new Messages("SQL ", "Transc");

    public static final Messages META = new Messages("META");

    public static final Messages META_CACHE = new Messages("META", "Cache ");

    public static final Messages META_SCHEMA = new Messages("META", "Schema");

    public static final Messages META_MEMSTO = new Messages("META", "MemSto");

    public static final Messages META_STORAG = new Messages("META", "Storag");

    public static final Messages FUNC = new Messages("FUNC");

    public static final Messages FUNC_ERRMSG = new Messages("FUNC", "Errmsg");

    public static final Messages TCP = new Messages("TCP ");

    public static final Messages TCP_SEND = new Messages("TCP ", "Send  ");

    public static final Messages TCP_RECEIV = new Messages("TCP ", "Receiv");

    public static final Messages FTP = new Messages("FTP ");

    public static final Messages FTP_INFO = new Messages("FTP ", "Info");

    public static final Messages FTP_CLIENT = new Messages("FTP ", "Client");

    public static final Messages FTP_SERVER = new Messages("FTP ", "Server");

    public static final Messages SFTP = new Messages("SFTP");

    public static final Messages SFTP_INFO = new Messages("SFTP", "INFO");

    public static final Messages SFTP_TO_SERVER = new Messages("SFTP", "TO_SERVER");

    public static final Messages SFTP_FROM_SERVER = new Messages("SFTP", "FROM_SERVER");

    public static final Messages POP = new Messages("POP ");

    public static final Messages POP_CLIENT = new Messages("POP ", "Client");

    public static final Messages POP_SERVER = new Messages("POP ", "Server");

    public static final Messages POP_STATUS = new Messages("POP ", "Status");

    public static final Messages SMTP = new Messages("SMTP ");

    public static final Messages SMTP_CLIENT = new Messages("SMTP ", "Client");

    public static final Messages SMTP_SERVER = new Messages("SMTP ", "Server");

    public static final Messages SMTP_STATUS = new Messages("SMTP ", "Status");

    public static final Messages ODBC = new Messages("ODBC");

    public static final Messages ODBC_DEBUG = new Messages("ODBC", "DEBUG");

    public static final Messages CORE = new Messages("CORE");

    public static final Messages CORE_TLCLNT = new Messages("CORE", "TLCLNT");

    public static final Messages DEMN = new Messages("DEMN");

    public static final Messages STRG = new Messages("STRG");

    public static final Messages CLJB = new Messages("CLJB");

    public static final Messages CLJB_COMMIT = new Messages("CLJB", "COMMIT");

    public static final Messages SRCE = new Messages("SRCE");

    public static final Messages KFKA = new Messages("KFKA");

    public static final Messages TRFT = new Messages("TRFT");

    public static final Messages DRDA = new Messages("DRDA");

    public static final Messages MNGO = new Messages("MNGO");

    public static final Messages CBAS = new Messages("CBAS");

    public static final Messages IMAP = new Messages("IMAP");

    public static final Messages HIVE = new Messages("HIVE");

    public static final Messages REAL = new Messages("REAL");

    public static final Messages ZOKP = new Messages("ZOKP");

    public static final Messages SSIS = new Messages("SSIS");

    public static final Messages SSIS_LOOKUP = new Messages("SSIS", "LOOKUP");

    public static final Messages SSIS_SOURCE = new Messages("SSIS", "SOURCE");

    public static final Messages SSIS_DESTNA = new Messages("SSIS", "DESTNA");

    public static final Messages SSIS_EXECUT = new Messages("SSIS", "EXECUT");

    public static final Messages TPJE = new Messages("TPJE");

    public static final Messages TPJE_TRACE = new Messages("TPJE", "TRACE ");

    // Names the connection's log calls use; the same categories as LogCategory.GENERAL,
    // CONNECTION and CLOUD_STORAGE.
    public static final Messages GENERAL = INFO;

    /**
     * Shares INFO's instance, so error lines get the INFO tag, and setter calls copy from INFO.
     */
    public static final Messages ERROR = INFO;

    // The script provider's names for its warning, exception and source-error lines.
    public static final Messages WARNING = INFO;

    public static final Messages EXCEPTION = INFO;

    public static final Messages DEFAULT_SOURCE = INFO;

    // The paged cursors' name for the category of their page log lines.
    public static final Messages PAGING = EXEC_PAGE;

    /**
     * Same instance as INFO_CONNEC, written as [INFO|Connec].
     */
    public static final Messages CONNECTION = INFO_CONNEC;

    /**
     * Same instance as STRG, which has no subcategory.
     */
    public static final Messages CLOUD_STORAGE = STRG;

    // The batch executor's name for the category of LogCategory.BATCH.
    public static final Messages BATCH = SQL_BULK;

    // The same category under the names of GeneralBatchExecutor and BulkRowsManager.
    public static final Messages LOG_SOURCE = SQL_BULK;

    /**
     * The bulk aliases are one instance, so they share both their output and the registered name
     * SQL.BULK.
     */
    public static final Messages LOG_TAG = SQL_BULK;

    // The category of the cache-reset and cache-check log lines, as CreateTableCommand logs them.
    public static final Messages LOG_CATEGORY = INFO;

    // Metadata errors that ReportMetadataExceptions leaves unreported, and deprecated settings.
    public static final Messages SUPPRESSED_ERROR = META;

    public static final Messages DEPRECATED_PROPERTY = INFO;

    // IgnoredQueryStatement's category for skipped queries, FilteredRowSet's for dropped pseudo
    // columns, and SessionCache's for a failed cleanup action.
    public static final Messages CATEGORY = EXEC;

    /**
     * Result-set tag, written as [SQL |ResSet] when no detail is given.
     */
    public static final Messages DEFAULT_CATEGORY = SQL_RESSET;

    public static final Messages CLEANUP_FAILED = INFO;

    // The user defined view writer's category: views are metadata.
    public static final Messages VIEW_WRITER = META;

    /**
     * Fixed per tag; copies keep them, and the setters vary only the per-line fields below.
     */
    protected final String category;

    protected final String subcategory;

    /**
     * Per-line context set through the setters; appendTo fills in defaults where a value is null
     * or empty.
     */
    protected String threadId;

    protected String sourceTag;

    protected String transactionId;

    protected String detail;

    protected String suffix;

    /**
     * True only for copies made by copy(), which may then be changed in place.
     */
    private boolean derived;

    private String name;

    private Messages(String category) {
        this(category, (String)null);
    }

    private Messages(String category, String subcategory) {
        this(category, subcategory, true);
    }

    /**
     * register is false only for copies, so allNames lists each constant once however many copies
     * are made.
     */
    private Messages(String category, String subcategory, boolean register) {
        this.category = category;
        this.subcategory = subcategory;
        this.derived = false;
        // Example: ("SSL ", "Certif") gives SSL.CERTIF, and a null subcategory leaves just SSL.
        this.name = StringUtil.toUpperCase(StringUtil.trimTrailing(category)) + (subcategory != null ? "." + StringUtil.toUpperCase(StringUtil.trimTrailing(subcategory)) : "");
        if (register) {
            registeredNames.add(this.name);
        }

    }

    @Override
    public String getName() {
        return this.name;
    }

    public static String[] allNames() {
        // Names come out in the declaration order of the registering constants.
        return StringUtil.toArray(registeredNames);
    }

    @Override
    public TextAppender threadId(String threadId) {
        // Callers must keep the returned object: on a shared constant the value lands on a new
        // copy and the constant is untouched.
        Messages copy = this.copy();
        copy.threadId = threadId;
        return copy;
    }

    @Override
    public TextAppender sourceTag(String sourceTag) {
        Messages copy = this.copy();
        copy.sourceTag = sourceTag;
        return copy;
    }

    @Override
    public TextAppender transactionId(long transactionId) {
        Messages copy = this.copy();
        // Stored as text so the header can pad it like the other fields.
        copy.transactionId = StringUtil.formatLong(transactionId);
        return copy;
    }

    @Override
    public TextAppender detail(String detail) {
        Messages copy = this.copy();
        copy.detail = detail;
        return copy;
    }

    @Override
    public TextAppender suffix(String suffix) {
        Messages copy = this.copy();
        copy.suffix = suffix;
        return copy;
    }

    @Override
    public String getSourceTag() {
        return this.sourceTag;
    }

    @Override
    public String getThreadId() {
        return this.threadId;
    }

    @Override
    public String getTransactionId() {
        return this.transactionId;
    }

    @Override
    public void appendTo(StringBuilder builder) {
        // A null builder makes the call do nothing.
        if (builder != null) {
            // Defaults are written back into this object's fields, so a second call sees the
            // already padded values.
            if (this.threadId == null || this.threadId.length() == 0) {
                this.threadId = "0";
            }

            if (this.sourceTag == null || this.sourceTag.length() == 0) {
                this.sourceTag = " ";
            }

            if (this.transactionId == null || this.transactionId.length() == 0) {
                this.transactionId = "T-Id";
            }

            // Each bracketed field is brought to five characters, so the header columns line up.
            this.sourceTag = StringUtil.padOrTruncate(this.sourceTag, 5, true);
            this.threadId = StringUtil.padOrTruncate(this.threadId, 5, true);
            this.transactionId = StringUtil.padOrTruncate(this.transactionId, 5, true);
            // Writes [source|thread|transaction] and then a tab, before the category block.
            builder.append("[").append(this.sourceTag).append("|").append(this.threadId).append("|").append(this.transactionId).append("]\t");
            // With both parts and a detail, the subcategory is trimmed: EXEC_PAGE with detail 3
            // gives [EXEC|Page: 3]. Without a detail the padding stays, giving [EXEC|Page  ].
            if (this.category != null && this.subcategory != null) {
                builder.append("[").append(this.category).append("|");
                if (this.detail != null) {
                    builder.append(this.subcategory.trim()).append(": ").append(this.detail);
                } else {
                    builder.append(this.subcategory);
                }

                builder.append("] ");
            } else if (this.category != null) {
                builder.append("[").append(this.category);
                if (this.detail != null) {
                    builder.append(": ").append(this.detail);
                }

                builder.append("] ");
            }

            // The suffix follows the blocks with one trailing space.
            if (this.suffix != null) {
                builder.append(this.suffix).append(" ");
            }

        }
    }

    // Shared constants are never modified; the first setter call makes an unregistered copy.
    private Messages copy() {
        // Chained setter calls on a copy reuse it rather than copying again.
        if (this.derived) {
            return this;
        } else {
            Messages copy = new Messages(this.category, this.subcategory, false);
            copy.threadId = this.threadId;
            copy.sourceTag = this.sourceTag;
            copy.detail = this.detail;
            copy.suffix = this.suffix;
            copy.derived = true;
            return copy;
        }
    }
}
