/*
 * Option object whose constructor sets typed-value flag 6 to 1 with false, and sets indent to 3.
 */
package SelveVik;

//------------------------------------------------------------------------------

class RegularExpressionSubpacket extends ScpOptionBase
{
  /**
  * Constructor.
  */
  public RegularExpressionSubpacket()
  {

    // defaults:
    setTypedValueFlag(6,1,false);

    indent = 3;
  }

  //------------------------------------------------------------------------------
}
