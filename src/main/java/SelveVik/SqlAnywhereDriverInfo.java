/*
 * Answers every dialect query from fixed values. The formatter and dialect info are static fields
 * shared by all instances, every capability query returns false, and createDialect returns a new
 * instance of this same class.
 */
package SelveVik;

/**
 * SqlValue implementation with fixed answers for the driver class, formatter and capability
 * flags.
 */
class SqlAnywhereDriverInfo extends SqlValue {
   /**
    * One formatter instance is created when the class loads and is returned to every caller of
    * getTypeMapping.
    */
   private static final SqlNodeVisitor driverInfo = new SqlAnywhereFormatter();
   public static final DatabaseInfo sqlType = SqlAnywhereFormatter.bracketOptions;
   
   @Override
   public String getDriverClassName() {
      return "sap.jdbc4.sqlanywhere.IDriver";
   }
   
   @Override
   public SqlNodeVisitor getTypeMapping() {
      return driverInfo;
   }
   
   @Override
   public DatabaseInfo getDialectKind() {
      return sqlType;
   }
   
   @Override
   public boolean supportsLimitOffset() {
      return false;
   }
   
   @Override
   public boolean supportsSequences() {
      return false;
   }
   
   @Override
   public boolean supportsCatalogs() {
      return false;
   }
   
   @Override
   public SqlValue createDialect() {
      return new SqlAnywhereDriverInfo();
   }
}
