package SelveVik;

/**
 * Build column definition.
 */
public class ColumnDefinitionBuilder
    extends SqlNodeVisitor {
  private DatabaseInfo dialect;

  /**
   * Type names are matched case-insensitively by containsType, and the array a name sits in
   * decides its category in typeCategory.
   */
  private final static String[] charTypeNames = new String[] {
      "CHAR", "CHARACTER", "VARCHAR", "CHARACTER VARYING", "CHAR VARYING",
      "NCHAR", "NATIONAL CHAR", "NATIONAL CHARACTER", "NCHAR VARYING",
      "NATIONAL CHAR VARYING", "NATIONAL CHARACTER VARYING"};
  private final static String[] intTypeNames = new String[] {
      "SMALLINT", "INT", "INTEGER", "REAL", "DOUBLE PRECISION", "BIGINT"};
  private final static String[] decimalTypeNames = new String[] {
      "FLOAT", "DEC", "DECIMAL", "NUMERIC"};
  private final static String[] bitTypeNames = new String[] {
      "BIT", "BIT VARYING"};
  private final static String[] lobTypeNames = new String[] {
      "BLOB", "BINARY LARGE OBJECT"};
  private final static String[] dateTypeNames = new String[] {
      "DATE", "TIME", "TIMESTAMP"};

  // Pairs of original type and mapped type
  private final static String[] legacyTypeMap = new String[] {
      "VARCHAR", "VARCHAR", "BIT", "BIT", "BINARY", "BLOB", "BIGINT", "BIGINT",
      "INTEGER", "INTEGER", "SMALLINT", "SMALLINT", "FLOAT", "FLOAT",
      "DOUBLE", "DOUBLE PRECISION", "DECIMAL", "DECIMAL", "DATE", "DATE",
      "TIME", "TIME", "TIMESTAMP", "TIMESTAMP"
  };

 public ColumnDefinitionBuilder() {
 }

 public void setDialect(DatabaseInfo dialect) {
   this.dialect = dialect;
 }

 @Override
 public DatabaseInfo createDialect() {
   return dialect;
 }

 /**
  * Prints column definitions from parsed DdlColumnDefinition object
  *
  * @param spec DdlColumnDefinition
  * @return String
  * @throws Exception
  */
 @Override
 public String printTable(DdlColumnDefinition spec) throws Exception {
   // Emits one column as "name TYPE[(len[, scale])] [DEFAULT x] [NOT NULL]", for example "[id]
   // VARCHAR(20) NOT NULL".
   String name = NameResolver.resolveColumnName(spec.name, dialect);
   String table__name = dialect.quoteIdentifier(name);
   // print DATATYPE and DATATYPE length/precision, scale
   String dataType = spec.sqlType;
   String datatypeLengthText = spec.length;
   String datatypeScaleText = spec.scale;

   int datatypeLength = StringUtil.parseInt(datatypeLengthText, 0);
   int category = typeCategory(dataType);

   // Unknown names get one retry through the legacy map, so DOUBLE becomes DOUBLE PRECISION and is
   // then category 2.
   if (-1 == category) {
     dataType = legacyTypeMapping(dataType);
     if (null != dataType) {
       category = typeCategory(dataType);
     }
   }

   String datatypeText;
   if (1 == category) { // Character String Types
     // A length of zero, or one that fails to parse, prints the bare type, for example VARCHAR
     // instead of VARCHAR(0).
     if (datatypeLength > 0) {
       datatypeText = formatSqlType(dataType, datatypeLengthText, null);
     }
     else {
       datatypeText = formatSqlType(dataType, null, null);
     }
   }
   else if (2 == category) { // Integer Types
     datatypeText = formatSqlType(dataType, null, null);
   }
   else if (3 == category) { // Exact Numeric Types
     // Exact numerics pass length and scale through as text, without the positive-length check
     // used for character types.
     datatypeText = formatSqlType(dataType, datatypeLengthText,
                                  datatypeScaleText);
   }
   else if (4 == category) { // Bit String Types
     if (datatypeLength > 0) {
       datatypeText = formatSqlType(dataType, datatypeLengthText, null);
     }
     else {
       datatypeText = formatSqlType(dataType, null, null);
     }
   }
   else if (5 == category) { // Binary Large Objects
     if (datatypeLength > 0) {
       datatypeText = formatSqlType(dataType, datatypeLengthText, null);
     }
     else {
       datatypeText = formatSqlType(dataType, null, null);
     }
   }
   else if (6 == category) { // Date & Time Types
     datatypeText = formatSqlType(dataType, null, null);
   }
   else {
     throw FunctionErrorMessages.newException("SQL Standard Dialect",
                                             "Unknown datatype: {0}.",
                                             new Object[] {spec.sqlType});
   }

   // print DEFAULT value
   String defaultVal_ = "";
   if (!StringUtil.isEmpty(spec.defaultValue)) {
     defaultVal_ = "DEFAULT " + spec.defaultValue;
   }

   // print NOT NULL constraint
   String notNullConstraint_ = "";
   // Primary key columns never get NOT NULL here, even when they are marked not nullable.
   if (!spec.primaryKey && !spec.nullable) {
     notNullConstraint_ = "NOT NULL";
   }

   StringBuilder sb_ = new StringBuilder();
   sb_.append(table__name); // column__name
   sb_.append(" ").append(datatypeText); // datatype

   if (!StringUtil.isEmpty(defaultVal_)) {
     sb_.append(" ").append(defaultVal_);
   }
   if (!StringUtil.isEmpty(notNullConstraint_)) {
     sb_.append(" ").append(notNullConstraint_);
   }

   return sb_.toString();
 }

 /**
  * Prints primary key and unique constraints.
  *
  * @param specs CloneableList
  * @return String
  * @throws Exception
  */
 @Override
 public String printTables(CloneableList<DdlColumnDefinition> specs) throws Exception {
   // Collects the primary key and unique columns in list order, and returns null when neither kind
   // is present.
   StringBuilder primaryKey_ = new StringBuilder();
   StringBuilder uniqueKey_ = new StringBuilder();
   for (DdlColumnDefinition table_ : specs) {
     if (! (table_.primaryKey || table_.unique)) {
       continue;
     }

     String name = NameResolver.resolveColumnName(table_.name, dialect);
     String table__name = dialect.quoteIdentifier(name);

     if (table_.primaryKey) { // primary key
       if (primaryKey_.length() > 0) {
         primaryKey_.append(", ");
       }
       primaryKey_.append(table__name);
     }

     if (table_.unique) { // unique key
       if (uniqueKey_.length() > 0) {
         uniqueKey_.append(", ");
       }
       uniqueKey_.append(table__name);
     }
   }

   // print out constraints
   StringBuilder tableConstraint_ = new StringBuilder();
   if (primaryKey_.length() > 0) {
     // Builds output like "PRIMARY KEY([a], [b]), UNIQUE([c])".
     tableConstraint_.append("PRIMARY KEY(").append(primaryKey_.toString()).
         append(")");
   }

   if (uniqueKey_.length() > 0) {
     if (primaryKey_.length() > 0) {
       tableConstraint_.append(", ");
     }
     tableConstraint_.append("UNIQUE(").append(uniqueKey_.toString()).append(")");
   }

   return (tableConstraint_.length() > 0) ? tableConstraint_.toString() : null;
 }

 /**
  * Returns the type category.
  *
  * Character String Types = 1
  * Integer Types = 2
  * Exact Numeric Types = 3;
  * Bit String Types = 4;
  * Binary Large Objects = 5;
  * Date & Time Types = 6;
  *
  * @param key String
  * @return int
  */
 private static int typeCategory(String key) {
   // The first matching array wins, and a null key falls through to -1.
   if (containsType(charTypeNames, key)) {
     return 1;
   }
   else if (containsType(intTypeNames, key)) {
     return 2;
   }
   else if (containsType(decimalTypeNames, key)) {
     return 3;

   }
   else if (containsType(bitTypeNames, key)) {
     return 4;
   }
   else if (containsType(lobTypeNames, key)) {
     return 5;
   }
   else if (containsType(dateTypeNames, key)) {
     return 6;
   }
   else {
     return -1;
   }
 }

 /**
  * Returns the mapped SQL Standard type from given datatype. If there is no
  * mapping, null is returned.
  *
  * Mapped types:
  *
  *  Original     Map To
  *  ------------ ------------------------
  *  VARCHAR      -> VARCHAR
  *  BIT          -> BIT
  *  BINARY       -> BLOB
  *  BIGINT       -> BIGINT
  *  INTEGER      -> INTEGER
  *  SMALLINT     -> SMALLINT
  *  FLOAT        -> FLOAT
  *  DOUBLE       -> DOUBLE PRECISION
  *  DECIMAL      -> DECIMAL
  *  DATE         -> DATE
  *  TIME         -> TIME
  *  TIMESTAMP    -> TIMESTAMP
  *
  * @param key String
  * @return String
  */
 private static String legacyTypeMapping(String key) {
   String mappedType = null;

   if (!StringUtil.isEmpty(key)) {
     for (int i = 0; i < legacyTypeMap.length; i += 2) {
       // ignore the case
       if (StringUtil.equalsIgnoreCase(key, legacyTypeMap[i])) {
         mappedType = legacyTypeMap[i + 1];
         break;
       }
     }
   }

   return mappedType;
 }

 /**
  * Formats SQL Type.
  *
  * @param type String
  * @param length String
  * @param scale String
  * @return String
  */
 private static String formatSqlType(String type, String length, String scale) {
   StringBuilder sb_ = new StringBuilder();
   sb_.append(type);

   if (!StringUtil.isEmpty(length)) {
     sb_.append("(").append(length);
     if (!StringUtil.isEmpty(scale)) {
       sb_.append(", ").append(scale);
     }
     sb_.append(")");
   }

   return sb_.toString();
 }

 private static boolean containsType(String[] types, String val) {
   if ( (null == types) || (null == val)) {
     return false;
   }

   for (String type : types) { // ignore the case
     if (StringUtil.equalsIgnoreCase(type, val)) {
       return true;
     }
   }

   return false;
 }
}
