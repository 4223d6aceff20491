package SelveVik;

/**
 * The connection as the metadata providers see it: its settings and its driver properties.
 */
public interface ProviderContext extends ConnectionContext {
  boolean getBoolean(DriverProperty property, boolean defaultValue);
}
