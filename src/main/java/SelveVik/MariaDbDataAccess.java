/*
 * Adapts a MySQL-style data context for MariaDB. The constructor loads the MariaDB driver class by
 * name and installs a context labelled "MariaDB". Data types and query processing are delegated to
 * that context. Settings add MariaDB flags to the inherited ones, and building a connection string
 * is refused with an exception.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Vector;

/**
 * MariaDB 数据连接中间类
 *
 */
public class MariaDbDataAccess extends AbstractDbDataAccess {

    private MySQLDataContext dataContext;

    public MariaDbDataAccess(ConnectionView connectionInfo2) {
        super(connectionInfo2);
        if (dataContext == null) {
            SqlValue cDriver;
            try {
                cDriver = SqlValue.createForName("cdata.jdbc.mariadb.MariaDBDriver");
            } catch (Exception e) {
                // Driver loading failures are wrapped in an unchecked exception, because the
                // constructor declares no checked exceptions.
                throw new RuntimeException("[MariaDB] Creating CDATAMariaDBDataAccess is failed.", e);
            }
            dataContext = new MySQLDataContext(connectionInfo2, "MariaDB", cDriver);
            setDataAccess(dataContext);
        }
    }

    @Override
    public DataAccessCapabilities getSettings() {
        // The inherited capabilities field is overwritten and then flagged, so callers holding
        // that object also see both flags set.
        capabilities = super.getSettings();
        capabilities.familyDriver = true;
        capabilities.mariaDbMode = true;
        return capabilities;
    }

    @Override
    public String getDbName() {
        return "MariaDB";
    }

    @Override
    protected SqlValue createDriver(String connectionString, String driverClassName, HashMap<String , String> additionalInfo) throws Exception {
        return SqlValue.createForName("cdata.jdbc.mariadb.MariaDBDriver");
    }

    @Override
    protected Vector createDataTypes() throws Exception {
        // The MariaDB server takes the MySQL context's type table.
        return dataContext.getDataTypes();
    }

    @Override
    protected SchemaQualifyingRewriter createQueryProcessor() {
        return dataContext.createQueryProcessor();
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> connectionStringInfos) throws Exception {
        throw new FunctionException("MariaDB", "The CDatMariaDB could not invoked this method.");
    }

    /**
     * 是否是 MariaDb 驱动
     * @param driver 驱动名称或驱动类名
     */
    public static boolean isMariaDbDriver(String driver) {
        // An empty name gives false; otherwise the name must match either "mariadb" or the driver
        // class name loaded in the constructor.
        return !StringUtil.isEmpty(driver) && (StringUtil.equalsIgnoreCaseDefault(driver, "mariadb") || StringUtil.equalsIgnoreCaseDefault(driver, "cdata.jdbc.mariadb.MariaDBDriver"));
    }
}
