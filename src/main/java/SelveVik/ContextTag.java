/*
 * An AsnDecoder that differs only in setting its expected tag to 161.
 */
package SelveVik;

class ContextTag
  extends AsnDecoder
{
  public ContextTag()
  {
    this.expectedTag = 161;
  }
}
