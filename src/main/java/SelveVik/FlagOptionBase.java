/*
 * Base for SqlFunction kinds that always report themselves as aggregates and fix their server-side
 * flag at construction.
 */
package SelveVik;

abstract class FlagOptionBase
    extends SqlFunction {

  //
  // Constructor
  //

  public FlagOptionBase(String id, int returnType, boolean serverSide) {
    super(id, returnType, 1, 1);
    this.serverSide = serverSide;
  }

  //
  // Overrides
  //

  @Override
  public boolean isAggregate() {

    // Every subclass counts as an aggregate unless it overrides this.
    return true;
  }

  @Override
  public boolean isServerSide() {
    return serverSide;
  }

  //
  // Data Members
  //

  private boolean serverSide;
}
