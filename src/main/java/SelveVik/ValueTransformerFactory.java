/*
 * Chooses a value transformer. A binary target fed from VARCHAR gets a BinaryStringTransformer
 * built with the converter. Every other pair of types gets the single shared static transformer.
 */
package SelveVik;

import java.sql.Types;

class ValueTransformerFactory {
  public static ValueTransformer transformer = new IdentityTransformer();

  public static ValueTransformer createParser(int
      targetType, int sourceType, DatabaseValueConverter params) throws Exception {
    switch (targetType) {

      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        if (sourceType == Types.VARCHAR) {
          return new BinaryStringTransformer(params);
        }
        else {
          return transformer;
        }
      default:
        return transformer;
    }
  }

}
