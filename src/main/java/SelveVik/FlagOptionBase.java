package SelveVik;

abstract class FlagOptionBase
    extends SqlFunction {

  //
  // Constructor
  //

  public FlagOptionBase(String id, int returnType, boolean enabled) {
    // The function takes exactly one argument.
    super(id, returnType, 1, 1);
    this.enabled = enabled;
  }

  //
  // Overrides
  //

  @Override
  public boolean getActiveConnectionCount() {

    return true;
  }

  @Override
  public boolean getBufferLength() {
    return enabled;
  }

  //
  // Data Members
  //

  private boolean enabled;
}
