/*
 * Describes one command-line option with a short and a long name, a value count, a description, an
 * argument name and required and optional-argument flags. Parsed values are collected with
 * addValue and read back through getValues. The short constructor makes an option that takes one
 * value and has no long name.
 */
package SelveVik;

import java.util.Vector;

public class CliOption {
  private String shortName;
  private String longName;
  private String argName = "arg";
  private String description;
  private boolean required = false;
  private boolean optionalArg;
  private int argCount = -1;
  private Vector<String> values = new Vector<String>();

  /**
   * Leaves the long name null and sets the count to one, so acceptsValues is true.
   */
  CliOption(String shortName, String description) {
    this(shortName, null, 1, description);
  }

  CliOption(String shortName, String longName, int numArgs, String description) {
    this.shortName = shortName;
    this.longName = longName;
    this.argCount = numArgs;
    this.description = description;
  }

  public void addValue(String value) {
    values.add(value);
  }

  public void clearValues() {
    values.clear();
  }

  public boolean isRequired() {
    return required;
  }

  /**
   * Falls back to the long name only when there is no short name.
   */
  public String getName() {
    if (shortName == null) {
      return longName;
    }
    return shortName;
  }

  public String getArgName() {
    return argName;
  }

  public String getShortName() {
    return shortName;
  }

  public String getLongName() {
    return longName;
  }

  public Vector<String> getValues() {
    return values;
  }

  public String getDescription() {
    return description;
  }

  /**
   * A count of zero or below, as set through setArgCount, makes the option a flag that takes no
   * value.
   */
  public boolean acceptsValues() {
    return argCount > 0;
  }

  public boolean hasArgName() {
    // False for null and for an empty string.
    return (argName != null) && (argName.length() > 0);
  }

  public boolean hasLongName() {
    return (longName != null);
  }

  public boolean hasOptionalArg() {
    return optionalArg;
  }

  public void setLongName(String longName) {
    this.longName = longName;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public void setOptionalArg(boolean optionalArg) {
    this.optionalArg = optionalArg;
  }

  public void setArgCount(int argCount) {
    this.argCount = argCount;
  }

  public void setArgName(String argName) {
    this.argName = argName;
  }
}
