/*
 * Builds Location descriptors (type code, column size, precision, scale) for java.sql.Types codes
 * and a few extra numeric codes, and keeps one reusable Location per type. A provider built with a
 * null connection fills all 21 type fields with built-in defaults and is meant to be stored in the
 * static defaultInstance. A provider built from a connection instead reads size limits and
 * defaults from connection properties and leaves its type fields null until the first matching
 * request fills each one. createType throws when a required attribute is -1 (meaning unspecified),
 * while createTypeLenient fills gaps from getDefaultPrecision, getDefaultScale and
 * getDefaultColumnSize. When nothing is specified, both return defaultInstance objects, and both
 * reuse the cached Location whenever a request matches it.
 */
package SelveVik;

import java.sql.Types;

/**
 * Subclasses supply getDefaultPrecision and getDefaultScale, and every other default is derived
 * from those two methods or from the tables and properties in this class.
 */
public abstract class TypeSizeProvider extends AbstractOpFactory {
   /**
    * Per-instance cache, one Location per type: a request whose attributes equal the cached ones
    * gets this object back, and any other request gets a fresh Location while the cached one stays
    * unchanged.
    */
   private Location tinyIntType;
   private Location unsignedSmallIntType;
   private Location smallIntType;
   private Location unsignedIntType;
   private Location integerType;
   private Location unsignedBigIntType;
   private Location bigIntType;
   private Location unsignedNumericType;
   private Location floatType;
   private Location doubleType;
   private Location decimalType;
   private Location numericType;
   private Location booleanType;
   private Location timeType;
   private Location dateType;
   private Location timestampType;
   private Location varcharType;
   private Location charType;
   private Location varchar255Type;
   private Location char255Type;
   private Location binaryType;
   /**
    * Shared provider whose type fields are all populated, because it is expected to be built with
    * a null connection. It must be assigned before any createType, getPrecision or getScale call,
    * since those methods dereference it directly.
    */
   public static TypeSizeProvider defaultInstance;
   /**
    * Set by the constructor when the ignoretypes property names UUID or uniqueidentifier, and read
    * only by the case 66647 branch of createType.
    */
   private boolean ignoreUuid = false;
   /**
    * Throughout these limits, -1 means "not configured" and turns off the matching clamp or
    * override. On a connection-backed provider most of them come from readIntProperty, which
    * yields -1 for a missing or unparsable property.
    */
   protected int defaultColumnSize;
   protected int maxColumnSize;
   protected int defaultBinarySize;
   protected int maxBinarySize;
   protected int booleanColumnSize;
   protected int datetimeColumnSize;
   protected int defaultTimestampScale;
   protected int dateColumnSize;
   protected int timeColumnSize;
   protected int defaultDecimalPrecision;
   protected int defaultDecimalScale;
   protected int minimumDecimalScale;
   protected int defaultDecimalDisplaySize;
   protected int maxPrecision;
   protected int maxKeyColumnSize;

   /**
    * Reads limits only when a connection is given. The else branch is the only place the type
    * fields are pre-filled, so only a null-connection instance has non-null defaults in every type
    * field.
    */
   protected TypeSizeProvider(CacheConnectionBase connection) {
      if (connection != null) {
         this.maxColumnSize = this.readIntProperty(connection, "MaximumColumnSize");
         // A configured maximum of 0 is treated like an absent one: it becomes -1, so later checks
         // skip the cap instead of clamping every column to zero.
         if (this.maxColumnSize == 0) {
            this.maxColumnSize = -1;
         }

         this.defaultColumnSize = this.readIntProperty(connection, "defaultcolumnsize");
         // Keeps the default within the maximum, for example defaultcolumnsize 4000 with
         // MaximumColumnSize 2000 leaves defaultColumnSize at 2000. When the maximum is -1, the
         // default is kept as read.
         if (this.maxColumnSize != -1 && this.maxColumnSize < this.defaultColumnSize) {
            this.defaultColumnSize = this.maxColumnSize;
         }

         this.maxBinarySize = this.readIntProperty(connection, "maxbinarysize");
         this.defaultBinarySize = this.readIntProperty(connection, "defaultbinarysize");
         // Same rule for binary columns: with maxbinarysize 1000 and defaultbinarysize 8000,
         // defaultBinarySize becomes 1000.
         if (this.maxBinarySize != -1 && this.maxBinarySize < this.defaultBinarySize) {
            this.defaultBinarySize = this.maxBinarySize;
         }

         this.defaultDecimalPrecision = this.readIntProperty(connection, "defaultdecimalprecision");
         this.defaultDecimalScale = this.readIntProperty(connection, "defaultdecimalscale");
         // Unlike readIntProperty, this reader falls back to 6 for minimumDecimalScale when the
         // property does not supply a value, so the scale floor used during precision trimming is
         // normally set.
         this.minimumDecimalScale = this.readIntPropertyOrDefault(connection, "minimumdecimalscale", 6);
         this.defaultDecimalDisplaySize = this.readIntProperty(connection, "defaultdecimaldisplaysize");
         // maxPrecision falls back to 38, so precision capping is active unless a value that
         // parses to -1 is configured.
         this.maxPrecision = this.readIntPropertyOrDefault(connection, "maxprecision", 38);
         this.defaultTimestampScale = this.readIntProperty(connection, "defaulttimestampscale");
         this.datetimeColumnSize = this.readIntProperty(connection, "datetimecolumnsize");
         this.dateColumnSize = this.readIntProperty(connection, "datecolumnsize");
         this.timeColumnSize = this.readIntProperty(connection, "timecolumnsize");
         this.booleanColumnSize = this.readIntProperty(connection, "booleancolumnsize");
         this.maxKeyColumnSize = this.readIntProperty(connection, "MaxKeyColumnSize");
         // When the string property is absent or invalid, the key size comes from the typed driver
         // property, with -1 still meaning unset. getMaxKeyColumnSize then maps -1 to 255.
         if (this.maxKeyColumnSize == -1) {
            this.maxKeyColumnSize = connection.getIntProperty(DriverProperty.MaxKeyColumnSize, -1);
         }

         String ignoredTypes = connection.getProperty("ignoretypes");
         // For the property value "XML,UUID", the split gives two names; the second matches
         // case-insensitively, so ignoreUuid becomes true. The return only leaves the constructor
         // early, and nothing follows the loop.
         if (!StringUtil.isEmpty(ignoredTypes)) {
            String[] typeNames = StringUtil.split(ignoredTypes, ',');

            for(int index = 0; index < typeNames.length; ++index) {
               if (StringUtil.equalsIgnoreCase(typeNames[index], "UUID") || StringUtil.equalsIgnoreCase(typeNames[index], "uniqueidentifier")) {
                  this.ignoreUuid = true;
                  return;
               }
            }
         }
      } else {
         // without a connection the built-in default types are created
         this.tinyIntType = new Location(Types.TINYINT, 1, this.getDefaultPrecision(Types.TINYINT), 0);
         // These calls run the subclass overrides of getDefaultPrecision and getDefaultScale while
         // the superclass constructor is still running, so the overrides must not depend on fields
         // of the subclass instance.
         this.smallIntType = new Location(Types.SMALLINT, 2, this.getDefaultPrecision(Types.SMALLINT), 0);
         this.integerType = new Location(Types.INTEGER, 4, this.getDefaultPrecision(Types.INTEGER), 0);
         this.bigIntType = new Location(Types.BIGINT, 8, this.getDefaultPrecision(Types.BIGINT), 0);
         this.floatType = new Location(Types.FLOAT, 4, this.getDefaultPrecision(Types.FLOAT), 0);
         this.doubleType = new Location(Types.DOUBLE, 8, this.getDefaultPrecision(Types.DOUBLE), 0);
         // DECIMAL and NUMERIC take both their precision and their scale from the subclass,
         // whereas the integer types use a fixed scale of 0.
         this.decimalType = new Location(Types.DECIMAL, 17, this.getDefaultPrecision(Types.DECIMAL), this.getDefaultScale(Types.DECIMAL));
         this.numericType = new Location(Types.NUMERIC, 17, this.getDefaultPrecision(Types.NUMERIC), this.getDefaultScale(Types.NUMERIC));
         this.booleanType = new Location(Types.BOOLEAN, 1, this.getDefaultPrecision(Types.BOOLEAN), 0);
         // TIME and TIMESTAMP carry a scale, for fractional seconds, but a precision of 0; DATE
         // has both set to 0.
         this.timeType = new Location(Types.TIME, 5, 0, this.getDefaultScale(Types.TIME));
         this.dateType = new Location(Types.DATE, 3, 0, 0);
         this.timestampType = new Location(Types.TIMESTAMP, 8, 0, this.getDefaultScale(Types.TIMESTAMP));
         this.varcharType = new Location(Types.VARCHAR, 2000, 0, 0);
         this.charType = new Location(Types.CHAR, 2000, 0, 0);
         // The 255-wide CHAR and VARCHAR entries are the ones the forKey paths hand out when the
         // key size limit equals their column size.
         this.varchar255Type = new Location(Types.VARCHAR, 255, 0, 0);
         this.char255Type = new Location(Types.CHAR, 255, 0, 0);
         this.binaryType = new Location(Types.BINARY, 2000, 0, 0);
         // The codes 5000 to 5003 are not java.sql.Types constants. They get column sizes 2, 4, 8
         // and 17, matching the getDefaultColumnSize table.
         this.unsignedSmallIntType = new Location(5000, 2, this.getDefaultPrecision(5000), 0);
         this.unsignedIntType = new Location(5001, 4, this.getDefaultPrecision(5001), 0);
         this.unsignedBigIntType = new Location(5002, 8, this.getDefaultPrecision(5002), 0);
         this.unsignedNumericType = new Location(5003, 17, this.getDefaultPrecision(5003), 0);
      }

   }

   /**
    * Convenience overload that is never for a key column; it forwards to the Object-based variant
    * with forKey false.
    */
   @Override
   public Location createType(int type, Object columnSize, Object precision, Object scale) throws Exception {
      return this.createType(type, columnSize, precision, scale, false);
   }

   /**
    * Converts each boxed or string argument with toInteger, so null becomes -1 (unspecified)
    * before the strict int version runs. Unsupported argument types throw.
    */
   @Override
   public Location createType(int type, Object columnSizeValue, Object precisionValue, Object scaleValue, boolean forKey) throws Exception {
      int columnSize = toInteger(columnSizeValue);
      int precision = toInteger(precisionValue);
      int scale = toInteger(scaleValue);
      return this.createType(type, columnSize, precision, scale, forKey);
   }

   /**
    * Int overload with forKey false; same strict rules as the five-argument version.
    */
   @Override
   public Location createType(int type, int columnSize, int precision, int scale) throws Exception {
      return this.createType(type, columnSize, precision, scale, false);
   }

   /**
    * Strict path: for each type, the attributes that define it must be given, or one of the
    * require helpers throws. A call with all relevant attributes -1 returns the shared default.
    * Other calls are capped by the configured limits and then matched against this instance's
    * cached Location.
    */
   public Location createType(int type, int columnSize, int precision, int scale, boolean forKey) throws Exception {
      Location defaultType;
      switch(type) {
      case Types.TINYINT:
         // Nothing specified, so the defaultInstance object is returned as is, without any check
         // against this provider's limits.
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.tinyIntType;
         } else {
            // A column size alone is not enough: precision -1 throws here, while a missing column
            // size is filled from the table, for example 1 for TINYINT.
            requirePrecision(precision, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            // The first explicit TINYINT request fixes the cached object. A later request with a
            // different size or precision gets a new Location, and the cache is not replaced.
            if (this.tinyIntType == null) {
               this.tinyIntType = new Location(type, columnSize, precision, 0);
            }

            return this.tinyIntType.columnSize == columnSize && this.tinyIntType.precision == precision ? this.tinyIntType : new Location(type, columnSize, precision, 0);
         }
      case Types.BIGINT:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.bigIntType;
         } else {
            requirePrecision(precision, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.bigIntType == null) {
               this.bigIntType = new Location(type, columnSize, precision, 0);
            }

            return this.bigIntType.columnSize == columnSize && this.bigIntType.precision == precision ? this.bigIntType : new Location(type, columnSize, precision, 0);
         }
      case Types.BINARY:
         if (columnSize == -1) {
            // With no size given, the configured default wins but is capped: defaultbinarysize
            // 8000 with maxbinarysize 4000 yields a new BINARY(4000). That object is not cached.
            if (this.defaultBinarySize != -1) {
               columnSize = this.defaultBinarySize;
               if (this.maxBinarySize != -1 && columnSize > this.maxBinarySize) {
                  columnSize = this.maxBinarySize;
               }

               return new Location(type, columnSize, 0, 0);
            } else {
               // With no configured default, the shared BINARY(2000) is used unless the maximum is
               // smaller; for example, maxbinarysize 1000 returns a fresh BINARY(1000).
               if (this.maxBinarySize != -1 && defaultInstance.binaryType.columnSize > this.maxBinarySize) {
                  return new Location(type, this.maxBinarySize, 0, 0);
               }

               return defaultInstance.binaryType;
            }
         }

         // An explicit binary size is required at this point, and a size above maxBinarySize is
         // lowered before the cache lookup, so BINARY(5000) under a 4000 cap is treated as
         // BINARY(4000).
         requireColumnSize(columnSize, type);
         if (this.maxBinarySize != -1 && this.maxBinarySize < columnSize) {
            columnSize = this.maxBinarySize;
         }

         if (this.binaryType == null) {
            this.binaryType = new Location(type, columnSize, 0, 0);
         }

         return this.binaryType.columnSize == columnSize ? this.binaryType : new Location(type, columnSize, 0, 0);
      case Types.CHAR:
      case Types.VARCHAR:
         // Computed once for both CHAR and VARCHAR; when MaxKeyColumnSize is unset, it is 255.
         int keySize = this.getMaxKeyColumnSize();
         if (columnSize == -1) {
            // A configured default column size always produces an object from this branch, and it
            // is capped by maxColumnSize first.
            if (this.defaultColumnSize != -1) {
               int size = this.defaultColumnSize;
               if (this.maxColumnSize != -1 && size > this.maxColumnSize) {
                  size = this.maxColumnSize;
               }

               if (forKey) {
                  // Key columns cannot exceed keySize. For example, default 2000 with keySize 255
                  // gives VARCHAR(255) through the shared defaultInstance varchar255Type; with
                  // keySize 900 it gives a new VARCHAR(900). (12 and 1 are Types.VARCHAR and
                  // Types.CHAR.)
                  if (size > keySize) {
                     if (type == 12 && defaultInstance.varchar255Type.columnSize == keySize) {
                        return defaultInstance.varchar255Type;
                     }

                     if (type == 1 && defaultInstance.char255Type.columnSize == keySize) {
                        return defaultInstance.char255Type;
                     }

                     return new Location(type, keySize, 0, 0);
                  }

                  // The default already fits within the key size, so it is used unchanged.
                  return new Location(type, size, 0, 0);
               }

               return new Location(type, size, 0, 0);
            } else {
               // No configured default and a key column: the size comes from maxKeyColumnSize, or
               // from the shared 255-wide VARCHAR when that is unset, and is then capped by
               // maxColumnSize.
               if (forKey) {
                  // both CHAR and VARCHAR fall back to the VARCHAR key size
                  columnSize = this.maxKeyColumnSize == -1 ? defaultInstance.varchar255Type.columnSize : this.maxKeyColumnSize;

                  if (this.maxColumnSize != -1 && columnSize > this.maxColumnSize) {
                     columnSize = this.maxColumnSize;
                  }

                  // When the result equals the shared 255 width, the defaultInstance object is
                  // reused instead of allocating a new one.
                  if (type == 12 && columnSize == defaultInstance.varchar255Type.columnSize) {
                     return defaultInstance.varchar255Type;
                  }

                  if (type == 1 && columnSize == defaultInstance.char255Type.columnSize) {
                     return defaultInstance.char255Type;
                  }

                  return new Location(type, columnSize, 0, 0);
               }

               // Non-key column with no configured default: the shared 2000-wide objects are
               // returned unless maxColumnSize is smaller. For example, a limit of 1000 yields a
               // fresh VARCHAR(1000).
               if (type == 12) {
                  if (this.maxColumnSize != -1 && defaultInstance.varcharType.columnSize > this.maxColumnSize) {
                     return new Location(type, this.maxColumnSize, 0, 0);
                  }

                  return defaultInstance.varcharType;
               }

               if (this.maxColumnSize != -1 && defaultInstance.charType.columnSize > this.maxColumnSize) {
                  return new Location(type, this.maxColumnSize, 0, 0);
               }

               return defaultInstance.charType;
            }
         } else {
            // Explicit sizes are capped in order: first maxColumnSize, then keySize for key
            // columns. For example, VARCHAR(5000) for a key, with limit 4000 and keySize 255,
            // becomes 255.
            requireColumnSize(columnSize, type);
            if (this.maxColumnSize != -1 && this.maxColumnSize < columnSize) {
               columnSize = this.maxColumnSize;
            }

            if (forKey) {
               if (columnSize > keySize) {
                  columnSize = keySize;
               }

               // Key columns are cached in varchar255Type and char255Type, while non-key columns
               // use varcharType and charType. On a connection-backed instance these fields hold
               // whatever size was requested first.
               if (type == 12) {
                  if (this.varchar255Type == null) {
                     this.varchar255Type = new Location(type, columnSize, 0, 0);
                  }

                  return this.varchar255Type.columnSize == columnSize ? this.varchar255Type : new Location(type, columnSize, 0, 0);
               }

               if (this.char255Type == null) {
                  this.char255Type = new Location(type, columnSize, 0, 0);
               }

               return this.char255Type.columnSize == columnSize ? this.char255Type : new Location(type, columnSize, 0, 0);
            }

            if (type == 12) {
               if (this.varcharType == null) {
                  this.varcharType = new Location(type, columnSize, 0, 0);
               }

               return this.varcharType.columnSize == columnSize ? this.varcharType : new Location(type, columnSize, 0, 0);
            }

            if (this.charType == null) {
               this.charType = new Location(type, columnSize, 0, 0);
            }

            return this.charType.columnSize == columnSize ? this.charType : new Location(type, columnSize, 0, 0);
         }
      case Types.NUMERIC:
         // All three attributes unspecified: start from the shared NUMERIC and apply configured
         // overrides. Any override changes at least one local from -1, which moves the call off
         // the shared object.
         if (columnSize == -1 && precision == -1 && scale == -1) {
            defaultType = defaultInstance.numericType;
            // An override equal to the default type's precision leaves precision at -1, because it
            // would change nothing.
            if (this.defaultDecimalPrecision > -1 && defaultType.precision != this.defaultDecimalPrecision) {
               precision = this.defaultDecimalPrecision;
            }

            if (this.defaultDecimalScale > -1 && defaultType.scale != this.defaultDecimalScale) {
               scale = this.defaultDecimalScale;
            }

            // This check runs after the configured-precision override and replaces it. For
            // example, if the default type had precision 40 with maxPrecision 38 and
            // defaultdecimalprecision 20, the result is 38, not 20.
            if (this.maxPrecision != -1 && defaultType.precision > this.maxPrecision) {
               precision = this.maxPrecision;
            }

            // No override applied, so the shared default NUMERIC is returned without building a
            // new object.
            if (columnSize == -1 && precision == -1 && scale == -1) {
               return defaultType;
            }

            // Some override applied: any attribute still -1 is filled from the defaults (2 is
            // Types.NUMERIC). For example, defaultdecimalprecision 18 with no scale override gives
            // precision 18 and a subclass default scale.
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(2);
            }

            if (precision == -1) {
               precision = this.getDefaultPrecision(Types.NUMERIC);
            }

            if (scale == -1) {
               scale = this.getDefaultScale(2);
            }
         }

         // Explicit callers must give both precision and scale. Precision is checked first, so a
         // call missing both reports the precision error.
         requirePrecisionAndScale(precision, scale, type);
         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         // Precision above the cap is lowered, and digits are removed from the scale but not below
         // minimumDecimalScale. For example, with maxPrecision 38 and minimum 6, precision 40 and
         // scale 10 become 38 and 8, and scale 7 becomes 6. A scale of 4 stays 4 because it is not
         // above the minimum.
         if (this.maxPrecision != -1 && precision > this.maxPrecision) {
            int excess = precision - this.maxPrecision;
            precision = this.maxPrecision;
            if (scale > this.minimumDecimalScale) {
               scale -= excess;
               if (scale < this.minimumDecimalScale) {
                  scale = this.minimumDecimalScale;
               }
            }
         }

         // Scale may not exceed the type's maximum precision. For decimalType that maximum is the
         // configured maxPrecision when set; otherwise it comes from getDefaultPrecision.
         if (scale > this.getMaxPrecision(type)) {
            scale = this.getMaxPrecision(type);
         }

         // Only after all clamping is the result compared with or stored in the cache, so the
         // cached NUMERIC always holds limited values.
         if (this.numericType == null) {
            this.numericType = new Location(type, columnSize, precision, scale);
         }

         return this.numericType.columnSize == columnSize && this.numericType.precision == precision && this.numericType.scale == scale ? this.numericType : new Location(type, columnSize, precision, scale);
      case Types.DECIMAL:
         // Same steps as NUMERIC, but against the decimal defaults and the decimalType cache; the
         // literal 3 passed below is Types.DECIMAL.
         if (columnSize == -1 && precision == -1 && scale == -1) {
            defaultType = defaultInstance.decimalType;
            if (this.defaultDecimalPrecision > -1 && defaultType.precision != this.defaultDecimalPrecision) {
               precision = this.defaultDecimalPrecision;
            }

            if (this.defaultDecimalScale > -1 && defaultType.scale != this.defaultDecimalScale) {
               scale = this.defaultDecimalScale;
            }

            if (this.maxPrecision != -1 && defaultType.precision > this.maxPrecision) {
               precision = this.maxPrecision;
            }

            if (columnSize == -1 && precision == -1 && scale == -1) {
               return defaultType;
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(3);
            }

            if (precision == -1) {
               precision = this.getDefaultPrecision(Types.DECIMAL);
            }

            if (scale == -1) {
               scale = this.getDefaultScale(3);
            }
         }

         requirePrecisionAndScale(precision, scale, type);
         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (this.maxPrecision != -1 && precision > this.maxPrecision) {
            int excess = precision - this.maxPrecision;
            precision = this.maxPrecision;
            if (scale > this.minimumDecimalScale) {
               scale -= excess;
               if (scale < this.minimumDecimalScale) {
                  scale = this.minimumDecimalScale;
               }
            }
         }

         // For DECIMAL, getMaxPrecision returns maxPrecision when that is set, so the scale is
         // bounded by the same cap that was just applied to precision.
         if (scale > this.getMaxPrecision(type)) {
            scale = this.getMaxPrecision(type);
         }

         if (this.decimalType == null) {
            this.decimalType = new Location(type, columnSize, precision, scale);
         }

         return this.decimalType.columnSize == columnSize && this.decimalType.precision == precision && this.decimalType.scale == scale ? this.decimalType : new Location(type, columnSize, precision, scale);
      case Types.INTEGER:
         // INTEGER follows the TINYINT pattern: precision is mandatory once anything is given, and
         // a missing column size defaults to 4.
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.integerType;
         } else {
            requirePrecision(precision, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.integerType == null) {
               this.integerType = new Location(type, columnSize, precision, 0);
            }

            return this.integerType.columnSize == columnSize && this.integerType.precision == precision ? this.integerType : new Location(type, columnSize, precision, 0);
         }
      case Types.SMALLINT:
         // SMALLINT follows the same strict pattern, with a default column size of 2.
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.smallIntType;
         } else {
            requirePrecision(precision, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.smallIntType == null) {
               this.smallIntType = new Location(type, columnSize, precision, 0);
            }

            return this.smallIntType.columnSize == columnSize && this.smallIntType.precision == precision ? this.smallIntType : new Location(type, columnSize, precision, 0);
         }
      case Types.FLOAT:
         // The shared FLOAT is returned only when its precision is within maxPrecision. Otherwise
         // the call continues with the default column size and the capped precision, and so builds
         // or matches a cached object.
         if (columnSize == -1 && precision == -1) {
            defaultType = defaultInstance.floatType;
            if (this.maxPrecision != -1 && defaultType.precision > this.maxPrecision) {
               columnSize = defaultType.columnSize;
               precision = this.maxPrecision;
            } else {
               return defaultType;
            }
         }

         requirePrecision(precision, type);
         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         // Explicit precision is capped with no other adjustment, because FLOAT and DOUBLE carry
         // scale 0.
         if (this.maxPrecision != -1 && precision > this.maxPrecision) {
            precision = this.maxPrecision;
         }

         if (this.floatType == null) {
            this.floatType = new Location(type, columnSize, precision, 0);
         }

         return this.floatType.columnSize == columnSize && this.floatType.precision == precision ? this.floatType : new Location(type, columnSize, precision, 0);
      case Types.DOUBLE:
         // DOUBLE mirrors FLOAT, but the condition is inverted to return early: the shared default
         // is kept when no cap is configured or when its precision fits.
         if (columnSize == -1 && precision == -1) {
            defaultType = defaultInstance.doubleType;
            if (this.maxPrecision == -1 || defaultType.precision <= this.maxPrecision) {
               return defaultType;
            }

            columnSize = defaultType.columnSize;
            precision = this.maxPrecision;
         }

         requirePrecision(precision, type);
         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (this.maxPrecision != -1 && precision > this.maxPrecision) {
            precision = this.maxPrecision;
         }

         if (this.doubleType == null) {
            this.doubleType = new Location(type, columnSize, precision, 0);
         }

         return this.doubleType.columnSize == columnSize && this.doubleType.precision == precision ? this.doubleType : new Location(type, columnSize, precision, 0);
      case Types.BOOLEAN:
         // BOOLEAN requires a column size rather than a precision; a missing precision comes from
         // the subclass default.
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.booleanType;
         } else {
            requireColumnSize(columnSize, type);
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (this.booleanType == null) {
               this.booleanType = new Location(type, columnSize, precision, 0);
            }

            return this.booleanType.columnSize == columnSize && this.booleanType.precision == precision ? this.booleanType : new Location(type, columnSize, precision, 0);
         }
      case Types.DATE:
         // DATE is keyed on column size and scale. Column size is mandatory, and scale defaults
         // from the subclass when -1.
         if (columnSize == -1 && scale == -1) {
            return defaultInstance.dateType;
         } else {
            requireColumnSize(columnSize, type);
            if (scale == -1) {
               scale = this.getDefaultScale(type);
            }

            if (this.dateType == null) {
               this.dateType = new Location(type, columnSize, 0, scale);
            }

            return this.dateType.columnSize == columnSize && this.dateType.scale == scale ? this.dateType : new Location(type, columnSize, 0, scale);
         }
      case Types.TIME:
         // TIME requires a scale, and its column size defaults to 5.
         if (columnSize == -1 && scale == -1) {
            return defaultInstance.timeType;
         } else {
            requireScale(scale, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.timeType == null) {
               this.timeType = new Location(type, columnSize, 0, scale);
            }

            return this.timeType.columnSize == columnSize && this.timeType.scale == scale ? this.timeType : new Location(type, columnSize, 0, scale);
         }
      case Types.TIMESTAMP:
         // A configured defaulttimestampscale overrides the shared TIMESTAMP's scale and keeps its
         // column size. For example, scale 3 yields TIMESTAMP with size 8 and scale 3, through the
         // cache.
         if (columnSize == -1 && scale == -1) {
            defaultType = defaultInstance.timestampType;
            if (this.defaultTimestampScale > -1) {
               columnSize = defaultType.columnSize;
               scale = this.defaultTimestampScale;
            } else {
               return defaultInstance.timestampType;
            }
         }

         // Explicit TIMESTAMP requests must give a scale; the column size defaults to 8.
         requireScale(scale, type);
         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (this.timestampType == null) {
            this.timestampType = new Location(type, columnSize, 0, scale);
         }

         return this.timestampType.columnSize == columnSize && this.timestampType.scale == scale ? this.timestampType : new Location(type, columnSize, 0, scale);
      case 5000:
         // Codes 5000 to 5003 follow the integer pattern, each with its own cache field and the
         // column sizes from getDefaultColumnSize.
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.unsignedSmallIntType;
         } else {
            requirePrecision(precision, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.unsignedSmallIntType == null) {
               this.unsignedSmallIntType = new Location(type, columnSize, precision, 0);
            }

            return this.unsignedSmallIntType.columnSize == columnSize && this.unsignedSmallIntType.precision == precision ? this.unsignedSmallIntType : new Location(type, columnSize, precision, 0);
         }
      case 5001:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.unsignedIntType;
         } else {
            requirePrecision(precision, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.unsignedIntType == null) {
               this.unsignedIntType = new Location(type, columnSize, precision, 0);
            }

            return this.unsignedIntType.columnSize == columnSize && this.unsignedIntType.precision == precision ? this.unsignedIntType : new Location(type, columnSize, precision, 0);
         }
      case 5002:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.unsignedBigIntType;
         } else {
            requirePrecision(precision, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.unsignedBigIntType == null) {
               this.unsignedBigIntType = new Location(type, columnSize, precision, 0);
            }

            return this.unsignedBigIntType.columnSize == columnSize && this.unsignedBigIntType.precision == precision ? this.unsignedBigIntType : new Location(type, columnSize, precision, 0);
         }
      case 5003:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.unsignedNumericType;
         } else {
            requirePrecision(precision, type);
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.unsignedNumericType == null) {
               this.unsignedNumericType = new Location(type, columnSize, precision, 0);
            }

            return this.unsignedNumericType.columnSize == columnSize && this.unsignedNumericType.precision == precision ? this.unsignedNumericType : new Location(type, columnSize, precision, 0);
         }
      case 66647:
         // UUID columns become VARCHAR(32) when the type is configured as ignored
         if (this.ignoreUuid) {
            Location uuidType = new Location(Types.VARCHAR, 32, 0, 0);
            return uuidType;
         }

         // When ignoreUuid is false, this code is not cached: each missing attribute is filled
         // from the three default lookups and a new Location is built every call.
         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (precision == -1) {
            precision = this.getDefaultPrecision(type);
         }

         if (scale == -1) {
            scale = this.getDefaultScale(type);
         }

         return new Location(type, columnSize, precision, scale);
      default:
         // Any other type code is accepted without validation: missing values are filled from the
         // defaults, the column size becoming 2000, and a new uncached Location is returned.
         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (precision == -1) {
            precision = this.getDefaultPrecision(type);
         }

         if (scale == -1) {
            scale = this.getDefaultScale(type);
         }

         return new Location(type, columnSize, precision, scale);
      }
   }

   /**
    * Lenient counterpart of createType. It converts the arguments with toInteger, and where the
    * strict path would throw for a missing attribute it fills that attribute from
    * getDefaultPrecision, getDefaultScale or getDefaultColumnSize. Caching and the return of
    * shared defaults follow the same pattern.
    */
   @Override
   public Location createTypeLenient(int type, Object columnSizeValue, Object precisionValue, Object scaleValue, boolean forKey) throws Exception {
      int columnSize = toInteger(columnSizeValue);
      int precision = toInteger(precisionValue);
      int scale = toInteger(scaleValue);
      Location defaultType;
      switch(type) {
      case Types.TINYINT:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.tinyIntType;
         } else {
            // Where the strict version throws, precision is taken from the subclass default; a
            // missing column size still comes from the size table.
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.tinyIntType == null) {
               this.tinyIntType = new Location(type, columnSize, precision, 0);
            }

            return this.tinyIntType.columnSize == columnSize && this.tinyIntType.precision == precision ? this.tinyIntType : new Location(type, columnSize, precision, 0);
         }
      case Types.BIGINT:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.bigIntType;
         } else {
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.bigIntType == null) {
               this.bigIntType = new Location(type, columnSize, precision, 0);
            }

            return this.bigIntType.columnSize == columnSize && this.bigIntType.precision == precision ? this.bigIntType : new Location(type, columnSize, precision, 0);
         }
      case Types.BINARY:
         // With no size, the shared BINARY(2000) is returned directly. An explicit size is
         // compared with the binaryType cache without applying maxBinarySize.
         if (columnSize == -1) {
            defaultType = defaultInstance.binaryType;
            return defaultType;
         }

         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (this.binaryType == null) {
            this.binaryType = new Location(type, columnSize, 0, 0);
         }

         return this.binaryType.columnSize == columnSize ? this.binaryType : new Location(type, columnSize, 0, 0);
      case Types.CHAR:
      case Types.VARCHAR:
         // The CHAR and VARCHAR handling with an unspecified size matches createType exactly,
         // including the key-size reductions and the reuse of the 255-wide shared objects.
         int keySize = this.getMaxKeyColumnSize();
         if (columnSize == -1) {
            if (this.defaultColumnSize != -1) {
               int size = this.defaultColumnSize;
               if (this.maxColumnSize != -1 && size > this.maxColumnSize) {
                  size = this.maxColumnSize;
               }

               if (forKey) {
                  if (size > keySize) {
                     if (type == 12 && defaultInstance.varchar255Type.columnSize == keySize) {
                        return defaultInstance.varchar255Type;
                     }

                     if (type == 1 && defaultInstance.char255Type.columnSize == keySize) {
                        return defaultInstance.char255Type;
                     }

                     return new Location(type, keySize, 0, 0);
                  }

                  return new Location(type, size, 0, 0);
               }

               return new Location(type, size, 0, 0);
            } else {
               if (forKey) {
                  // both CHAR and VARCHAR fall back to the VARCHAR key size
                  columnSize = this.maxKeyColumnSize == -1 ? defaultInstance.varchar255Type.columnSize : this.maxKeyColumnSize;

                  if (this.maxColumnSize != -1 && columnSize > this.maxColumnSize) {
                     columnSize = this.maxColumnSize;
                  }

                  if (type == 12 && columnSize == defaultInstance.varchar255Type.columnSize) {
                     return defaultInstance.varchar255Type;
                  }

                  if (type == 1 && columnSize == defaultInstance.char255Type.columnSize) {
                     return defaultInstance.char255Type;
                  }

                  return new Location(type, columnSize, 0, 0);
               }

               if (type == 12) {
                  if (this.maxColumnSize != -1 && defaultInstance.varcharType.columnSize > this.maxColumnSize) {
                     return new Location(type, this.maxColumnSize, 0, 0);
                  }

                  return defaultInstance.varcharType;
               }

               if (this.maxColumnSize != -1 && defaultInstance.charType.columnSize > this.maxColumnSize) {
                  return new Location(type, this.maxColumnSize, 0, 0);
               }

               return defaultInstance.charType;
            }
         }

         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         // Explicit sizes need no check here; they are capped by maxColumnSize and, for keys, by
         // keySize, as in the strict path.
         if (this.maxColumnSize != -1 && this.maxColumnSize < columnSize) {
            columnSize = this.maxColumnSize;
         }

         if (forKey) {
            if (columnSize > keySize) {
               columnSize = keySize;
            }

            if (type == 12) {
               if (this.varchar255Type == null) {
                  this.varchar255Type = new Location(type, columnSize, 0, 0);
               }

               return this.varchar255Type.columnSize == columnSize ? this.varchar255Type : new Location(type, columnSize, 0, 0);
            }

            if (this.char255Type == null) {
               this.char255Type = new Location(type, columnSize, 0, 0);
            }

            return this.char255Type.columnSize == columnSize ? this.char255Type : new Location(type, columnSize, 0, 0);
         }

         if (type == 12) {
            if (this.varcharType == null) {
               this.varcharType = new Location(type, columnSize, 0, 0);
            }

            return this.varcharType.columnSize == columnSize ? this.varcharType : new Location(type, columnSize, 0, 0);
         }

         if (this.charType == null) {
            this.charType = new Location(type, columnSize, 0, 0);
         }

         return this.charType.columnSize == columnSize ? this.charType : new Location(type, columnSize, 0, 0);
      case Types.NUMERIC:
         // Default handling as in createType, but after it a missing precision or scale is filled
         // per attribute instead of rejected, so NUMERIC(10) with no scale gets the subclass
         // default scale.
         if (columnSize == -1 && precision == -1 && scale == -1) {
            defaultType = defaultInstance.numericType;
            if (this.defaultDecimalPrecision > -1 && defaultType.precision != this.defaultDecimalPrecision) {
               precision = this.defaultDecimalPrecision;
            }

            if (this.defaultDecimalScale > -1 && defaultType.scale != this.defaultDecimalScale) {
               scale = this.defaultDecimalScale;
            }

            if (this.maxPrecision != -1 && defaultType.precision > this.maxPrecision) {
               precision = this.maxPrecision;
            }

            if (columnSize == -1 && precision == -1 && scale == -1) {
               return defaultType;
            }
         }

         if (precision == -1) {
            precision = this.getDefaultPrecision(type);
         }

         if (scale == -1) {
            scale = this.getDefaultScale(type);
         }

         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         // Trimming uses the same rule as the strict path. For example, with cap 38 and minimum 6,
         // precision 45 and scale 12 become 38 and 6, because 12 minus 7 is 5 and is raised to the
         // floor.
         if (this.maxPrecision != -1 && precision > this.maxPrecision) {
            int excess = precision - this.maxPrecision;
            precision = this.maxPrecision;
            if (scale > this.minimumDecimalScale) {
               scale -= excess;
               if (scale < this.minimumDecimalScale) {
                  scale = this.minimumDecimalScale;
               }
            }
         }

         if (scale > this.getMaxPrecision(type)) {
            scale = this.getMaxPrecision(type);
         }

         if (this.numericType == null) {
            this.numericType = new Location(type, columnSize, precision, scale);
         }

         return this.numericType.columnSize == columnSize && this.numericType.precision == precision && this.numericType.scale == scale ? this.numericType : new Location(type, columnSize, precision, scale);
      case Types.DECIMAL:
         // DECIMAL follows the lenient NUMERIC steps, but against the decimal default and its own
         // cache field.
         if (columnSize == -1 && precision == -1 && scale == -1) {
            defaultType = defaultInstance.decimalType;
            if (this.defaultDecimalPrecision > -1 && defaultType.precision != this.defaultDecimalPrecision) {
               precision = this.defaultDecimalPrecision;
            }

            if (this.defaultDecimalScale > -1 && defaultType.scale != this.defaultDecimalScale) {
               scale = this.defaultDecimalScale;
            }

            if (this.maxPrecision != -1 && defaultType.precision > this.maxPrecision) {
               precision = this.maxPrecision;
            }

            if (columnSize == -1 && precision == -1 && scale == -1) {
               return defaultType;
            }
         }

         if (precision == -1) {
            precision = this.getDefaultPrecision(type);
         }

         if (scale == -1) {
            scale = this.getDefaultScale(type);
         }

         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (this.maxPrecision != -1 && precision > this.maxPrecision) {
            int excess = precision - this.maxPrecision;
            precision = this.maxPrecision;
            if (scale > this.minimumDecimalScale) {
               scale -= excess;
               if (scale < this.minimumDecimalScale) {
                  scale = this.minimumDecimalScale;
               }
            }
         }

         if (scale > this.getMaxPrecision(type)) {
            scale = this.getMaxPrecision(type);
         }

         if (this.decimalType == null) {
            this.decimalType = new Location(type, columnSize, precision, scale);
         }

         return this.decimalType.columnSize == columnSize && this.decimalType.precision == precision && this.decimalType.scale == scale ? this.decimalType : new Location(type, columnSize, precision, scale);
      case Types.INTEGER:
         // Integer-like types fill whichever of precision or column size is missing, so INTEGER
         // with only a precision still succeeds.
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.integerType;
         } else {
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.integerType == null) {
               this.integerType = new Location(type, columnSize, precision, 0);
            }

            return this.integerType.columnSize == columnSize && this.integerType.precision == precision ? this.integerType : new Location(type, columnSize, precision, 0);
         }
      case Types.SMALLINT:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.smallIntType;
         } else {
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.smallIntType == null) {
               this.smallIntType = new Location(type, columnSize, precision, 0);
            }

            return this.smallIntType.columnSize == columnSize && this.smallIntType.precision == precision ? this.smallIntType : new Location(type, columnSize, precision, 0);
         }
      case Types.FLOAT:
         // FLOAT and DOUBLE keep the same default and cap logic as the strict path, with the
         // missing-precision check replaced by a default lookup.
         if (columnSize == -1 && precision == -1) {
            defaultType = defaultInstance.floatType;
            if (this.maxPrecision != -1 && defaultType.precision > this.maxPrecision) {
               columnSize = defaultType.columnSize;
               precision = this.maxPrecision;
            } else {
               return defaultType;
            }
         }

         if (precision == -1) {
            precision = this.getDefaultPrecision(type);
         }

         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (this.maxPrecision != -1 && precision > this.maxPrecision) {
            precision = this.maxPrecision;
         }

         if (this.floatType == null) {
            this.floatType = new Location(type, columnSize, precision, 0);
         }

         return this.floatType.columnSize == columnSize && this.floatType.precision == precision ? this.floatType : new Location(type, columnSize, precision, 0);
      case Types.DOUBLE:
         if (columnSize == -1 && precision == -1) {
            defaultType = defaultInstance.doubleType;
            if (this.maxPrecision == -1 || defaultType.precision <= this.maxPrecision) {
               return defaultType;
            }

            columnSize = defaultType.columnSize;
            precision = this.maxPrecision;
         }

         if (precision == -1) {
            precision = this.getDefaultPrecision(type);
         }

         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (this.maxPrecision != -1 && precision > this.maxPrecision) {
            precision = this.maxPrecision;
         }

         if (this.doubleType == null) {
            this.doubleType = new Location(type, columnSize, precision, 0);
         }

         return this.doubleType.columnSize == columnSize && this.doubleType.precision == precision ? this.doubleType : new Location(type, columnSize, precision, 0);
      case Types.BOOLEAN:
         // BOOLEAN without a column size gets 1 from the table, where the strict path would throw.
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.booleanType;
         } else {
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (this.booleanType == null) {
               this.booleanType = new Location(type, columnSize, precision, 0);
            }

            return this.booleanType.columnSize == columnSize && this.booleanType.precision == precision ? this.booleanType : new Location(type, columnSize, precision, 0);
         }
      case Types.DATE:
         // DATE fills a missing column size with 3 and a missing scale from the subclass default.
         if (columnSize == -1 && scale == -1) {
            return defaultInstance.dateType;
         } else {
            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (scale == -1) {
               scale = this.getDefaultScale(type);
            }

            if (this.dateType == null) {
               this.dateType = new Location(type, columnSize, 0, scale);
            }

            return this.dateType.columnSize == columnSize && this.dateType.scale == scale ? this.dateType : new Location(type, columnSize, 0, scale);
         }
      case Types.TIME:
         // TIME fills a missing scale from the subclass and a missing column size with 5.
         if (columnSize == -1 && scale == -1) {
            return defaultInstance.timeType;
         } else {
            if (scale == -1) {
               scale = this.getDefaultScale(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.timeType == null) {
               this.timeType = new Location(type, columnSize, 0, scale);
            }

            return this.timeType.columnSize == columnSize && this.timeType.scale == scale ? this.timeType : new Location(type, columnSize, 0, scale);
         }
      case Types.TIMESTAMP:
         // The defaulttimestampscale override works as in createType; otherwise any missing scale
         // comes from getDefaultScale.
         if (columnSize == -1 && scale == -1) {
            defaultType = defaultInstance.timestampType;
            if (this.defaultTimestampScale > -1) {
               columnSize = defaultType.columnSize;
               scale = this.defaultTimestampScale;
            } else {
               return defaultInstance.timestampType;
            }
         }

         if (scale == -1) {
            scale = this.getDefaultScale(type);
         }

         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (this.timestampType == null) {
            this.timestampType = new Location(type, columnSize, 0, scale);
         }

         return this.timestampType.columnSize == columnSize && this.timestampType.scale == scale ? this.timestampType : new Location(type, columnSize, 0, scale);
      case 5000:
         // The codes 5000 to 5003 fill missing values per attribute instead of requiring
         // precision.
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.unsignedSmallIntType;
         } else {
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.unsignedSmallIntType == null) {
               this.unsignedSmallIntType = new Location(type, columnSize, precision, 0);
            }

            return this.unsignedSmallIntType.columnSize == columnSize && this.unsignedSmallIntType.precision == precision ? this.unsignedSmallIntType : new Location(type, columnSize, precision, 0);
         }
      case 5001:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.unsignedIntType;
         } else {
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.unsignedIntType == null) {
               this.unsignedIntType = new Location(type, columnSize, precision, 0);
            }

            return this.unsignedIntType.columnSize == columnSize && this.unsignedIntType.precision == precision ? this.unsignedIntType : new Location(type, columnSize, precision, 0);
         }
      case 5002:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.unsignedBigIntType;
         } else {
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.unsignedBigIntType == null) {
               this.unsignedBigIntType = new Location(type, columnSize, precision, 0);
            }

            return this.unsignedBigIntType.columnSize == columnSize && this.unsignedBigIntType.precision == precision ? this.unsignedBigIntType : new Location(type, columnSize, precision, 0);
         }
      case 5003:
         if (columnSize == -1 && precision == -1) {
            return defaultInstance.unsignedNumericType;
         } else {
            if (precision == -1) {
               precision = this.getDefaultPrecision(type);
            }

            if (columnSize == -1) {
               columnSize = this.getDefaultColumnSize(type);
            }

            if (this.unsignedNumericType == null) {
               this.unsignedNumericType = new Location(type, columnSize, precision, 0);
            }

            return this.unsignedNumericType.columnSize == columnSize && this.unsignedNumericType.precision == precision ? this.unsignedNumericType : new Location(type, columnSize, precision, 0);
         }
      default:
         // Unknown codes are handled as in createType, with defaults for each missing attribute
         // and no caching.
         if (columnSize == -1) {
            columnSize = this.getDefaultColumnSize(type);
         }

         if (precision == -1) {
            precision = this.getDefaultPrecision(type);
         }

         if (scale == -1) {
            scale = this.getDefaultScale(type);
         }

         return new Location(type, columnSize, precision, scale);
      }
   }

   /**
    * For decimalType this returns the configured maxPrecision, or the default precision when it is
    * unset (-1). Callers compare a scale against it.
    */
   public int getMaxPrecision(int type) {
      switch(type) {
      case Types.DECIMAL:
         // For example, DECIMAL with maxPrecision 38 returns 38; with maxPrecision -1 it returns
         // the subclass default precision.
         return this.maxPrecision == -1 ? this.getDefaultPrecision(type) : this.maxPrecision;
      default:
         return this.getDefaultPrecision(type);
      }
   }

   /**
    * Reports the precision of the shared default type, always read from defaultInstance rather
    * than from this provider's cache or limits.
    */
   @Override
   public int getPrecision(int type) {
      switch(type) {
      case Types.TINYINT:
         return defaultInstance.tinyIntType.precision;
      case Types.BIGINT:
         return defaultInstance.bigIntType.precision;
      case Types.BINARY:
         return defaultInstance.binaryType.precision;
      case Types.NUMERIC:
         return defaultInstance.numericType.precision;
      case Types.DECIMAL:
         return defaultInstance.decimalType.precision;
      case Types.INTEGER:
         return defaultInstance.integerType.precision;
      case Types.SMALLINT:
         return defaultInstance.smallIntType.precision;
      case Types.FLOAT:
         return defaultInstance.floatType.precision;
      case Types.DOUBLE:
         return defaultInstance.doubleType.precision;
      case Types.VARCHAR:
         return defaultInstance.varcharType.precision;
      case Types.BOOLEAN:
         return defaultInstance.booleanType.precision;
      case Types.DATE:
         return defaultInstance.dateType.precision;
      case Types.TIME:
         return defaultInstance.timeType.precision;
      case Types.TIMESTAMP:
         return defaultInstance.timestampType.precision;
      case 5000:
         return defaultInstance.unsignedSmallIntType.precision;
      case 5001:
         return defaultInstance.unsignedIntType.precision;
      case 5002:
         return defaultInstance.unsignedBigIntType.precision;
      case 5003:
         return defaultInstance.unsignedNumericType.precision;
      // Codes without a shared entry here, including CHAR, return 0.
      default:
         return 0;
      }
   }

   /**
    * Same lookup as getPrecision but for scale; unmatched codes, CHAR among them, give 0.
    */
   @Override
   public int getScale(int type) {
      switch(type) {
      case Types.TINYINT:
         return defaultInstance.tinyIntType.scale;
      case Types.BIGINT:
         return defaultInstance.bigIntType.scale;
      case Types.BINARY:
         return defaultInstance.binaryType.scale;
      case Types.NUMERIC:
         return defaultInstance.numericType.scale;
      case Types.DECIMAL:
         return defaultInstance.decimalType.scale;
      case Types.INTEGER:
         return defaultInstance.integerType.scale;
      case Types.SMALLINT:
         return defaultInstance.smallIntType.scale;
      case Types.FLOAT:
         return defaultInstance.floatType.scale;
      case Types.DOUBLE:
         return defaultInstance.doubleType.scale;
      case Types.VARCHAR:
         return defaultInstance.varcharType.scale;
      case Types.BOOLEAN:
         return defaultInstance.booleanType.scale;
      case Types.DATE:
         return defaultInstance.dateType.scale;
      case Types.TIME:
         return defaultInstance.timeType.scale;
      case Types.TIMESTAMP:
         return defaultInstance.timestampType.scale;
      case 5000:
         return defaultInstance.unsignedSmallIntType.scale;
      case 5001:
         return defaultInstance.unsignedIntType.scale;
      case 5002:
         return defaultInstance.unsignedBigIntType.scale;
      case 5003:
         return defaultInstance.unsignedNumericType.scale;
      default:
         return 0;
      }
   }

   /**
    * Fixed size table that fills missing column sizes in both create paths. The values match the
    * sizes given to the defaults in the constructor.
    */
   @Override
   public int getDefaultColumnSize(int type) {
      switch(type) {
      case Types.TINYINT:
         return 1;
      case Types.BIGINT:
      case 5002:
         return 8;
      case Types.CHAR:
      case Types.VARCHAR:
         return 2000;
      case Types.NUMERIC:
      case Types.DECIMAL:
      case 5003:
         return 17;
      case Types.INTEGER:
      case 5001:
         return 4;
      case Types.SMALLINT:
      case 5000:
         return 2;
      case Types.FLOAT:
         return 4;
      case Types.DOUBLE:
         return 8;
      case Types.BOOLEAN:
         return 1;
      case Types.DATE:
         return 3;
      case Types.TIME:
         return 5;
      case Types.TIMESTAMP:
         return 8;
      // Unknown type codes, including 66647, get 2000, the same width as the default CHAR and
      // VARCHAR.
      default:
         return 2000;
      }
   }

   /**
    * Falls back to 255, the width of the shared key-column CHAR and VARCHAR, when no key size is
    * configured.
    */
   protected int getMaxKeyColumnSize() {
      return this.maxKeyColumnSize == -1 ? 255 : this.maxKeyColumnSize;
   }

   /**
    * Supplies the precision for each type code; it is consulted both while the default instance is
    * built and whenever a request leaves precision as -1.
    */
   protected abstract int getDefaultPrecision(int type);

   /**
    * Supplies the scale for each type code, used for DECIMAL, NUMERIC, TIME and TIMESTAMP defaults
    * and for any scale left as -1.
    */
   protected abstract int getDefaultScale(int type);

   /**
    * Maps an attribute argument to an int in which -1 means unspecified. For example, null gives
    * -1, Integer 12 gives 12 and Short 5 gives 5; Long and any other class throw.
    */
   private static int toInteger(Object value) throws Exception {
      if (value == null) {
         return -1;
      } else if (value instanceof Integer) {
         return (Integer)value;
      } else if (value instanceof String) {
         try {
            // Strings are parsed with -1 as the fallback; a parse exception is wrapped in a core
            // error instead of being treated as unspecified.
            return StringUtil.parseInt((String)value, -1);
         } catch (Exception e) {
            throw ErrorBuilder.createFromException(ErrorCategory.CORE, e, "The input columnSize, precison or scale can't be convert to Integer value.", new Object[0]);
         }
      } else if (value instanceof Short) {
         return (Short)value;
      } else if (value instanceof Byte) {
         return (Byte)value;
      } else {
         throw ErrorBuilder.create(ErrorCategory.CORE, "The input columnSize, precison or scale can't be convert to Integer value.");
      }
   }

   /**
    * Throws a core error naming the type when the column size is -1; any other value, including 0,
    * passes.
    */
   private static void requireColumnSize(int columnSize, int type) throws CodedException2 {
      if (columnSize == -1) {
         throw ErrorBuilder.create(ErrorCategory.CORE, "The provider doesn't specify the columnsize value for type '{0}'", new Object[]{SchemaTypeUtils.typeName(type)});
      }
   }

   /**
    * Precision check used by the strict integer, floating and numeric paths; only -1 is rejected.
    */
   private static void requirePrecision(int precision, int type) throws CodedException2 {
      if (precision == -1) {
         throw ErrorBuilder.create(ErrorCategory.CORE, "The provider doesn't specify the precision value for type '{0}'", new Object[]{SchemaTypeUtils.typeName(type)});
      }
   }

   /**
    * Scale check used by the strict TIME and TIMESTAMP paths.
    */
   private static void requireScale(int scale, int type) throws CodedException2 {
      if (scale == -1) {
         throw ErrorBuilder.create(ErrorCategory.CORE, "The provider doesn't specify the scale value for type '{0}'", new Object[]{SchemaTypeUtils.typeName(type)});
      }
   }

   /**
    * Combined check for NUMERIC and DECIMAL; the first missing attribute found determines the
    * message.
    */
   private static void requirePrecisionAndScale(int precision, int scale, int type) throws CodedException2 {
      if (precision == -1) {
         throw ErrorBuilder.create(ErrorCategory.CORE, "The provider doesn't specify the precision value for type '{0}'", new Object[]{SchemaTypeUtils.typeName(type)});
      } else if (scale == -1) {
         throw ErrorBuilder.create(ErrorCategory.CORE, "The provider doesn't specify the scale value for type '{0}'", new Object[]{SchemaTypeUtils.typeName(type)});
      }
   }

   /**
    * Reads a property as an int, where -1 stands for unset, invalid or unparsable, so every limit
    * read this way can turn its check off.
    */
   private int readIntProperty(CacheConnectionBase connection, String key) {
      String value = connection.getProperty(key);

      try {
         return StringUtil.parseInt(value, -1);
      } catch (Exception e) {
         return -1;
      }
   }

   private int readIntPropertyOrDefault(CacheConnectionBase connection, String key, int defaultValue) {
      String value = connection.getProperty(key);

      try {
         return StringUtil.parseInt(value, defaultValue);
      } catch (Exception e) {
         // A parse failure gives -1 rather than defaultValue, which disables the related cap or
         // scale floor.
         return -1;
      }
   }
}
