package SelveVik;

import java.util.List;

/**
 * The connection as the value converters and the connection dialog use it.
 */
public interface DriverConnection {
  boolean getBoolean(DriverProperty property, boolean defaultValue);

  String getProperty(String name);

  List<String> getPropertyNames();

  SqlContext getSqlContext();

  /**
   * The parser context of the connection's SQL dialect.
   */
  SqlNodeVisitor getInfo();

  boolean isOpen();

  /**
   * True when a dialect other than the default one is in effect for this connection.
   */
  boolean usesDialect();
}
