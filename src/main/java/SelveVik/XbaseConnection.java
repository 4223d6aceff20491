/*
 * Manages an xBase connection over the directory of table files named by the DataSource setting.
 * Settings read at construction choose recognized extensions, the code page and naming flags.
 * connect() validates the code page and creates the data-source factory, which openDataSource,
 * openTable and the metadata calls rely on. getTables scans the directory and builds a Table for
 * each recognized file through getTableInfo, which opens the file to read its dialect and caches
 * the result; openTable consults that listing to map internal names back to file names.
 */
package SelveVik;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class XbaseConnection {
  private ConnectionView properties;
  private ColumnLookup dataSourceFactory;
  /**
   * Upper-case extensions including the dot, mapped to PRESENT and used as a set that decides
   * which files are tables.
   */
  private Hashtable<String, Object> extensions = new Hashtable();
  /**
   * Table metadata from getTableInfo, keyed by the upper-cased DataSource path plus file name;
   * entries are never removed.
   */
  private Hashtable<String, Table> tableCache = new Hashtable();
  private String userConnection;
  private ConnectionLogger logger;
  private String codePage = Charsets.DEFAULT.name();
  private boolean emptyStringIsNull = false;
  private boolean excludeFileExtensions = false;

  private static final Object PRESENT = new Object();

  public XbaseConnection(ConnectionView meta) {
    properties = meta;

    readSettings(meta);
    applySettings(meta);
  }

  private void readSettings(ConnectionView meta) {
    userConnection = meta.resolveName("_userconnection");
    logger = meta.getConnectionLogger();
  }

  /**
   * Writes only when a logger exists and accepts the level for this sender, tagging the sender
   * with the user connection; any exception from logging is swallowed so it cannot break the
   * caller.
   */
  public void log(int level, TextAppender sender, String message, Object... args) {
    try {
        ConnectionLogger currentLogger = logger;
        if(currentLogger != null && currentLogger.isLoggable(level, sender)) {
            TextAppender taggedSender = sender;
            if (taggedSender != null)
                taggedSender = taggedSender.sourceTag(userConnection);
            currentLogger.logMessage(level, taggedSender, message, args);
        }
    } catch (Exception ignored) {
    }
  }

  private void applySettings(ConnectionView meta) {
    // ".DBF" is always recognized, whatever INCLUDEFILES says.
    extensions.put(StringUtil.toUpperCaseInvariant(".dbf"), PRESENT);

    for (String name : meta.listSettingNames()) {
      String value = meta.resolveName(name);
        // Settings with null or empty values are skipped, so their defaults stay.
        if (value != null && value.length() != 0) {
            if (name.equalsIgnoreCase("INCLUDEFILES"))
                addExtensions(value);
            if (name.equalsIgnoreCase("CODEPAGE"))
                codePage = value;
            if (name.equalsIgnoreCase("EMPTYSTRINGISNULL"))
                emptyStringIsNull = ((DatabaseMetaDataImpl) meta).getBooleanSetting("EMPTYSTRINGISNULL", false);
            if (name.equalsIgnoreCase("EXCLUDEFILEEXTENSIONS"))
                excludeFileExtensions = ((DatabaseMetaDataImpl) meta).getBooleanSetting("EXCLUDEFILEEXTENSIONS", false);
            if (name.equalsIgnoreCase("SETEXACTON"))
                TypeConstants.register(isSetExactOn(meta));
        }
    }
  }

  public static boolean isSetExactOn(ConnectionView meta) {
    try {
      // Returns false for any other ConnectionView type or when reading the setting throws.
      return (meta instanceof DatabaseMetaDataImpl &&
              ((DatabaseMetaDataImpl)meta).getBooleanSetting("SETEXACTON", false));
    }
    catch (Exception ignored) {
      return false;
    }
  }

  public static File checkDataSource(String path) throws Exception {
    return DbfDataSource.checkDataSource(path);
  }

  private void checkEncoding() throws Exception {
    try {
      "".getBytes(codePage);
      log(4, Messages.SRCE, "Text fields encoding: {0}", new Object[]{
              codePage
      });
    }
    catch (Exception exception) {
        if (exception instanceof UnsupportedEncodingException)
            throw SqlExceptions.newChain(new ErrorDetails("Unsupported encoding: " + codePage));
    }
  }

  private void addExtensions(String list) {
    String[] split = StringUtil.split(list, true, ",");
    if (split == null)
      return;
    for (String extension : split) {       
      // Adds a missing leading dot and upper-cases: "ntx" and ".Ntx" both become ".NTX"; an empty
      // item stays "" and is added as is.
      boolean flag = new Boolean((extension.length() > 0 && extension.charAt(0) != '.'));
      extension = StringUtil.toUpperCaseInvariant((flag ? "." + extension : extension));
      extensions.put(extension, PRESENT);
    }
    
    StringBuilder value = new StringBuilder();
    // Logs the whole set, not just the new items, with each followed by ", ".
    for(String extension : extensions.keySet()) {
        value.append(extension).append(", ");
    }
    
    log(4, Messages.SRCE, "File extensions to recognize Dbf tables: {0}", new Object[]{
      value.toString()
    });
  }

  void connect() throws Exception {
      // The code page is checked first, so an unsupported one fails before any factory exists; the
      // factory is created only once, so a second connect keeps it.
      checkEncoding();
      if (dataSourceFactory == null)
          dataSourceFactory = PathRegistry.create(codePage, emptyStringIsNull);
  }

  void disconnect() throws Exception {
      if (dataSourceFactory != null) {
          dataSourceFactory.close();
      }
      // With the factory gone, checkConnected fails until connect runs again.
      dataSourceFactory = null;
  }

  void checkConnected() throws Exception {
    if(dataSourceFactory == null)
        throw SqlExceptions.newChain(new ErrorDetails("xBase connection is not set"));
    // A factory alone is not enough: the DataSource setting must also pass StringUtil.exists.
    if (!StringUtil.exists(properties.resolveName("DataSource")))
        throw SqlExceptions.newChain(new ErrorDetails("Not existing data source"));
  }

  SessionHandle openDataSource(String path) throws Exception {
    try {
        // A null path falls back to ".\\"; any failure is logged and rethrown wrapped as "Cannot
        // access database".
        SessionHandle dataSource = dataSourceFactory.openDataSource((path == null ? ".\\" : path));
        log(2, Messages.SRCE, "Opened DataSource: {0} [id={1}]", new Object[]{
                path, dataSource.getTimestamp()
        });

        return dataSource;
    }
    catch (Exception exception) {
        log(2, Messages.SRCE, "Cannot access to DataSource: ", new Object[]{
          path
        });
        throw SqlExceptions
                .wrapException(new ErrorDetails("Cannot access database"), exception);
    }
  }

  void closeDataSource(SessionHandle dataSource) {
      if (dataSource != null) {
          log(5, Messages.SRCE, "Closing DataSource: {0}", new Object[]{
                  dataSource.getPath()
          });
          dataSource.release();
          dataSource = null;
      }
  }

  DbfTableCursor openTable(SessionHandle dataSource, String tableName, boolean isReadOnly) throws Exception {
    log(5, Messages.SRCE, "Opening table: {0}", new Object[]{ tableName });
    // A name without extension that getTables lists as a table's internal name ("people_dbf")
    // opens the file its metadata names: the name's stem with the table's EXT. File names, as
    // getTableInfo opens, are taken as they are.
    if (PathRegistry.getExtension(tableName) == null) {
        for (Table info : getTables(null, null, null)) {
            String ext = info.getProperty("EXT");
            if (ext != null && tableName.equalsIgnoreCase(info.getProperty("InternalTableName")))
                tableName = tableName.substring(0, tableName.length() - ext.length()) + ext;
        }
    }

    DbfTableCursor table = dataSource.openTable(tableName, isReadOnly);

    // The status byte is taken as the dialect, used only to name it in the log.
    String dialect = dialectName(table.getStatus());
    log(2, Messages.SRCE, "Opened table: {0} of type '{1}'", new Object[]{
      table.getName(), dialect
    });

    return table;
  }

  void closeTable(DbfTableCursor table) {
      if (table != null) {
          log(2, Messages.SRCE, "Closed table: {0}", new Object[]{
                  table.getName()
          });
          table.release();

          table = null;
      }
  }

  public Table[] getTables(String catalog, String schema, String type) throws Exception {
    Hashtable<String, Table> tables = new Hashtable();
    String originalPath = properties.resolveName("DataSource");
    // Throws a terminal METADATA error if the DataSource path is missing or unreadable; a null
    // listing is treated as an empty directory.
    File pathInfo = checkDataSource(originalPath);

    String[] fileNames = pathInfo.list();
    if (fileNames == null) {
        fileNames = new String[0];
    }
    for (String tableName : fileNames) {
      String parentPath = pathInfo.getAbsolutePath();
      // A separator is added only when the absolute path lacks one, so "/data" and "/data/" give
      // the same file paths.
      if (parentPath.length() > 0) {
        String last = parentPath.substring(parentPath.length() - 1);
          if (!last.equals(File.separator) && !last.equals("/"))
            parentPath = parentPath + File.separator;
        }
        File fileInfo = new File(parentPath + tableName);
        if (fileInfo.isFile()) {
            String name = fileInfo.getName();
            // Only regular files with a registered extension count; a file that fails to load as a
            // table is left out silently, and upper-cased keys collapse case-only duplicates into
            // one entry in unspecified order.
            if (isTableFile(name)) {
                try {
                    Table table = getTableInfo(originalPath, name);
                    tables.put(name.toUpperCase(), table);
                } catch (Exception ignored) {
                }
            }
        }
    }
    Table[] resultTables = tables.values().toArray(new Table[tables.size()]);
    return resultTables;
  }

  private Table getTableInfo(String path, String fileName) throws Exception {
      String originalPath = properties.resolveName("DataSource");
      // The key comes from the DataSource setting: "people.dbf" under "data" gives "DATA" +
      // separator + "PEOPLE.DBF".
      String tableKey = joinPath(originalPath, fileName).toUpperCase();

      if (tableCache.containsKey(tableKey)) {
        Table result = tableCache.get(tableKey);
        return result;
      }
    String dialectName = null;
    // Flat list of alternating keys and values.
    List<String> metadata = new ArrayList();
    String ext = getExtension(fileName);
    if (ext != null) {
        metadata.add("EXT");
        metadata.add(ext);
    }
    String internalName = toInternalName(fileName);
    // toInternalName never returns null, so this entry is always added.
    if (internalName != null) {
        metadata.add("InternalTableName");
        metadata.add(internalName);
    }
    String catalog = properties.getCatalog();
    String schema = properties.getSchema();
    SessionHandle dataSource = null;
    DbfTableCursor table = null;
    try {
        dataSource = openDataSource(originalPath);
        // Opened only to read the dialect byte; the data source is closed in finally either way,
        // and the table is marked neither updateable, insertable nor deletable.
        table = openTable(dataSource, fileName, false);
        byte dialect = table.getStatus();

        metadata.add("DIALECT");
        metadata.add(String.valueOf(dialect));
        metadata.add("IsUpdateable");
        metadata.add("False");
        metadata.add("IsInsertable");
        metadata.add("False");
        metadata.add("IsDeletable");
        metadata.add("False");

        dialectName = dialectName(dialect);
    } catch (Exception ex) {
        // A failure is not cached, so the next listing tries this file again.
        throw SqlExceptions.wrapException(new ErrorDetails("Cannot initialize table's properties."), ex);
    } finally {
        closeDataSource(dataSource);
    }
    // With EXCLUDEFILEEXTENSIONS set, "people.dbf" is listed as "people_dbf", the internal name
    // that openTable maps back.
    String name = (!excludeFileExtensions || internalName == null) ? fileName : internalName;
    Table result = new Table(catalog, schema, name, "TABLE", null, dialectName, false, metadata);

    tableCache.put(tableKey, result);
    return result;
  }

  /**
   * Takes the signed header byte, so -117, -125 and -11 are 0x8B, 0x83 and 0xF5; any byte not
   * listed gives "xBase".
   */
  private String dialectName(byte dialect) {
    String name = "xBase";
    switch (dialect) {
        case 2: {
            name = "FoxBase";
            break;
        }
        case 3: {
            name = "xBase/Clipper file without memo file";
            break;
        }
        case -117: {
            name = "dBaseIV with memo file";
            break;
        }
        case -125: {
            name = "xBase/Clipper file with memo file";
            break;
        }
        case -11: {
            name = "FoxPro with memo file";
            break;
        }
        case 48: {
            name = "Visual FoxPro";
            break;
        }
        case 49: {
            name = "Visual FoxPro with Autoincrement field";
        }
    }
    return name;
  }

  private String joinPath(String path, String fileName) {
      String separator = String.valueOf(File.separatorChar);
      // Always inserts a separator, even when path already ends with one.
      return path + separator + fileName;
  }

  private String getExtension(String fileName) {
    String ext = PathRegistry.getExtension(fileName);
    return ext;
  }

  public static String toInternalName(String fileName) {
      // Replaces every dot, so "a.b.dbf" becomes "a_b_dbf"; null gives "".
      return (fileName == null) ? "" : fileName.replace(".", "_");
  }

  private boolean isTableFile(String fileName) {
      String ext = getExtension(fileName);

      // Files without an extension are never tables, and the lookup ignores case.
      return (ext != null) && extensions.containsKey(StringUtil.toUpperCaseInvariant(ext));
  }

  public ColumnDescriptor[] getColumns(String tableName) throws Exception {
    SessionHandle dataSource = null;
    DbfTableCursor table = null;
    ColumnDescriptor[] metadata = null;
    try {
        dataSource = openDataSource(properties.resolveName("DataSource"));
        // Opened with isReadOnly true; columns are numbered from 0 in header order, and tableName
        // is passed as both table names.
        table = openTable(dataSource, tableName, true);
        TableRow header = table.getRow();
        metadata = new ColumnDescriptor[header.size2()];

        int index = 0;
        String catalog = properties.getCatalog();
        String schema = properties.getSchema();
        for(Dimensions field : header) {
            metadata[index] = DataSourceTableReader.createColumnMetadata(catalog, schema, field, index, field.getName(), tableName, tableName);
            ++index;
        }
    } catch (Exception exception) {
        throw SqlExceptions
                .wrapException(new ErrorDetails(ErrorCategory.METADATA, "Cannot read columns' metadata."), exception);
    } finally {
        // The data source is closed on success and failure alike; any error is rethrown as a
        // METADATA error.
        closeDataSource(dataSource);
    }
    return metadata;
  }

  public String getCatalog() {
      return properties.getCatalog();
  }

  public String getSchema() {
      return properties.getSchema();
  }

  public String getProperty(String name) {
      return properties.resolveName(name);
  }
}
