/*
 * Wraps StandardDriver for drivers named by isAvroDriver, and turns on familyDriver in the
 * settings it inherits.
 */
package SelveVik;

public class AvroDialect extends StandardDriver {
   public AvroDialect(ConnectionView source) {
      super(source);
   }

   public static boolean isAvroDriver(String driver) {
      // Empty input is rejected before it is compared with the two accepted names.
      return !StringUtil.isEmpty(driver) && (StringUtil.equalsIgnoreCaseDefault(driver, "avro") || StringUtil.equalsIgnoreCaseDefault(driver, "cdata.jdbc.avro.AvroDriver"));
   }

   @Override
   public DataAccessCapabilities getSettings() {
      DataAccessCapabilities settings = super.getSettings();
      settings.familyDriver = true;
      return settings;
   }
}
