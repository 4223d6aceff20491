package SelveVik;

/**
 * Redshift driver entry that fixes the driver class name and shares one static SQL visitor across
 * all instances.
 */
class RedshiftDriverInfo2 extends RedshiftDriverInfo {
   private static final SqlNodeVisitor VISITOR = new RedshiftSqlVisitor();

   public RedshiftDriverInfo2() {
      super.setDriverClassName("cdata.jdbc.redshift.RedshiftDriver");
   }

   @Override
   public String getDriverClassName() {
      // Always returns the fixed name, whatever was set through the setter.
      return "cdata.jdbc.redshift.RedshiftDriver";
   }

   @Override
   public Connection2 newInstance() {
      return new RedshiftDriverInfo2();
   }

   @Override
   public SqlNodeVisitor getVisitor() {
      return VISITOR;
   }
}
