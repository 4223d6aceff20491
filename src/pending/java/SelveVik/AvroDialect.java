package SelveVik;

public class AvroDialect extends DatabaseDialect {
   public AvroDialect(MetadataSource3 source) {
      super(source);
   }

   public static boolean isAvroDriver(String driver) {
      return !Utilities.isEmpty(driver) && (Utilities.equalsIgnoreCaseDefault(driver, "avro") || Utilities.equalsIgnoreCaseDefault(driver, "cdata.jdbc.avro.AvroDriver"));
   }

   @Override
   public ConnectionOptions2 getSettings() {
      ConnectionOptions2 settings = super.getSettings();
      settings.avro = true;
      return settings;
   }
}
