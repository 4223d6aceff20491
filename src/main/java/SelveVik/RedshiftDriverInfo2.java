package SelveVik;

/**
 * Redshift driver entry that fixes the driver class name and shares one static SQL visitor across
 * all instances.
 */
class RedshiftDriverInfo2 extends RedshiftDriverInfo {
   private static final SqlNodeVisitor VISITOR = new RedshiftColumnBuilder();

   public RedshiftDriverInfo2() {
      super.setDriverName("cdata.jdbc.redshift.RedshiftDriver");
   }

   @Override
   public String getDriverClassName() {
      // Always returns the fixed name, whatever was set through the setter.
      return "cdata.jdbc.redshift.RedshiftDriver";
   }

   @Override
   public SqlValue createDialect() {
      return new RedshiftDriverInfo2();
   }

   @Override
   public SqlNodeVisitor getTypeMapping() {
      return VISITOR;
   }
}
