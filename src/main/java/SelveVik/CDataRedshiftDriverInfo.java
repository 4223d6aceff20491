/*
 * Describes a Redshift driver variant: the constructor and getDriverClassName both use the class
 * name cdata.jdbc.redshift.RedshiftDriver, createDialect returns a fresh instance of this class,
 * and every instance shares one static RedshiftColumnBuilder as its type mapping.
 */
package SelveVik;

class CDataRedshiftDriverInfo extends RedshiftDriverInfo {
   private static final SqlNodeVisitor VISITOR = new RedshiftColumnBuilder();

   public CDataRedshiftDriverInfo() {
      super.setDriverName("cdata.jdbc.redshift.RedshiftDriver");
   }

   @Override
   public String getDriverClassName() {
      return "cdata.jdbc.redshift.RedshiftDriver";
   }

   @Override
   public SqlValue createDialect() {
      return new CDataRedshiftDriverInfo();
   }

   @Override
   public SqlNodeVisitor getTypeMapping() {
      return VISITOR;
   }
}
