package SelveVik;

/**
 * Connection2 implementation with fixed answers for the driver class, formatter and capability
 * flags.
 */
class SqlAnywhereDriverInfo extends Connection2 {
   /**
    * One shared formatter serves every instance.
    */
   private static final SqlNodeVisitor driverInfo = new SqlAnywhereFormatter();
   public static final DatabaseInfo sqlType = SqlAnywhereFormatter.bracketOptions;
   
   @Override
   public String getDriverClass() {
      return "sap.jdbc4.sqlanywhere.IDriver";
   }
   
   @Override
   public SqlNodeVisitor getDriverInfo() {
      return driverInfo;
   }
   
   @Override
   public DatabaseInfo getSqlType() {
      return sqlType;
   }
   
   @Override
   public boolean hasExtendedInfo() {
      return false;
   }
   
   @Override
   public boolean isReadOnly() {
      return false;
   }
   
   @Override
   public boolean isLegacy() {
      return false;
   }
   
   /**
    * Returns a fresh instance each call; this class holds no per-instance state.
    */
   @Override
   public Connection2 createInstance() {
      return new SqlAnywhereDriverInfo();
   }
}
