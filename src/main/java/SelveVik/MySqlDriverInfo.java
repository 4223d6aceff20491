package SelveVik;

/**
 * Supplies the MySQL driver class name and creates new instances of this dialect.
 */
class MySqlDriverInfo extends MySqlDialect {

	/**
	* Returns the fully qualified name of the driver class.
	*/
 @Override
 public String getDriverClassName() {
	 return "cdata.jdbc.mysql.MySQLDriver";
 }
 @Override
 public SqlValue createDialect() {
	 return new MySqlDriverInfo();
 }
}
