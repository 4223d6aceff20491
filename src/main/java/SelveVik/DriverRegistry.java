/*
 * Resolves a case-insensitive product alias to a cursor over that product's connection property
 * source. The alias is found by its position in ALIASES. The key at the same position in
 * DRIVER_KEYS picks a singleton source in resolveDriver, and lookup wraps that source in a
 * StringBatchCursor. An unknown alias yields null.
 */
package SelveVik;

/**
 * Maps product aliases to their connection property sources.
 */
public class DriverRegistry {

  /**
   * Parallel to DRIVER_KEYS: entry i of one pairs with entry i of the other, so both arrays must
   * keep the same order and length. Several aliases may share a key; cloudhub and synccloud both
   * map to datahubh.
   */
  public static final String ALIASES[] = {
      "jdbc",
      "cloudhub",
      "apiserver",
      "enterprisehub",
      "sync",
      "arcesb",
      "tableau",
      "odbc",
      "informatica",
      "alation",
      "asteria",
      "py",
      "synccloud",
      "mcp",
      "trino",
      "jitterbit"
  };

  private static final String DRIVER_KEYS[] = {
      "jdbc",
      "datahubh",
      "odatah",
      "enthubh",
      "synch",
      "connector",
      "tableau",
      "odbc",
      "informatica",
      "alation",
      "asteria",
      "py",
      "datahubh",
      "mcp",
      "trino",
      "jitterbit"
  };

  /**
   * Scans linearly and stops at the first match. A null driver matches nothing, because
   * equalsIgnoreCase(null) is false. For example, "ODBC" matches index 7, whose key odbc resolves
   * to ConnectionProperties.instance.
   */
  public static StringBatchCursor lookup(String driver) {

    int driverIndex = -1;

    for (int i = 0; i < ALIASES.length; i++) {
      if (ALIASES[i].equalsIgnoreCase(driver)) {
        driverIndex = i;
        break;
      }
    }

    if (driverIndex == -1) {
      return null;
    }

    PropertyInfoSource pi = resolveDriver(DRIVER_KEYS[driverIndex]);

    if (pi == null) {
      return null;
    }

    return new StringBatchCursor(pi);
  }

  private static PropertyInfoSource resolveDriver(String driver) {

    if ("jdbc".equalsIgnoreCase(driver)) {
      return ConnectionPropertyDescriptors.instance;
    } else if ("datahubh".equalsIgnoreCase(driver)) {
      return DbfConnectionSettings.instance;
    } else if ("odatah".equalsIgnoreCase(driver)) {
      return ConnectionPropertyList.instance;
    } else if ("enthubh".equalsIgnoreCase(driver)) {
      return XBaseProperties.INSTANCE;
    } else if ("synch".equalsIgnoreCase(driver)) {
      return ProviderPropertyInfo.instance;
    } else if ("connector".equalsIgnoreCase(driver)) {
      return ConnectionPropertyDefinitions.instance;
    } else if ("tableau".equalsIgnoreCase(driver)) {
      return TableauPropertyMetadata.INSTANCE;
    } else if ("odbc".equalsIgnoreCase(driver)) {
      return ConnectionProperties.instance;
    } else if ("informatica".equalsIgnoreCase(driver)) {
      return InformaticaConnectionProperties.INSTANCE;
    } else if ("alation".equalsIgnoreCase(driver)) {
      return ConnectionPropertyMetadata.instance;
    } else if ("asteria".equalsIgnoreCase(driver)) {
      return ConnectionPropertyCatalog.instance;
    } else if ("py".equalsIgnoreCase(driver)) {
      return PropertyDefinitions.INSTANCE;
    } else if ("datahubh".equalsIgnoreCase(driver)) {
      return DbfConnectionSettings.instance;
    } else if ("mcp".equalsIgnoreCase(driver)) {
      return ProviderPropertyMetadata.INSTANCE;
    } else if ("trino".equalsIgnoreCase(driver)) {
      return XbaseConnectionProperties.INSTANCE;
    } else if ("jitterbit".equalsIgnoreCase(driver)) {
      return JitterbitConnectionProperties.INSTANCE;
    } else {
      return null;
    }
  }

  /**
   * Return the name of the default driver.
   *
   * @return the default driver name
   */
  public static String defaultName() {
    // The default is whichever alias sits first in ALIASES, currently jdbc, so reordering that
    // array changes it.
    return ALIASES[0];
  }
}
