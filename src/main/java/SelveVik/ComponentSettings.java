package SelveVik;

/**
 * A component that takes configuration strings: "Name=value" sets a setting and returns "", a
 * bare "Name" returns its value. SslConfigHelper dispatches on the component types that extend it.
 */
public interface ComponentSettings {
  String config(String setting);
}
