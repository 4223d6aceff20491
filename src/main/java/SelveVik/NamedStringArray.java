package SelveVik;

/**
 * This bean is used to contain a name and an associated string array.
 *
 */
public class NamedStringArray {

  /**
   * The name.
   */
  private String name;

  /**
   * The array values.
   */
  private String[] values;

  // Constructors
  //-----------------------------------------------------------------
  /**
   * Creates a new instance with the given name and values.
   */
  public NamedStringArray(String name, String[] values) {
    this.name = name;
    this.values = values;
  }

  /**
   * Gets the name.
   *
   * @return the name.
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the array values.
   *
   * @return the array values.
   */
  public String[] getValues() {
    return values;
  }
}
