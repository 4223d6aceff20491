/*
 * XmlNode carrying a public text label. Its constructor passes null for three of the parent
 * constructor's fields and forwards the parent node, access and state, and isElement always
 * answers false.
 */
package SelveVik;

//------------------------------------------------------------------------------

class LabeledNode extends XmlNode
{
  public String label;

  //------------------------------------------------------------------------------

  LabeledNode(XmlNode parent, String lbl, int baseAccess, int defState)
  {
    super(parent, null, null, null, baseAccess, defState);
    label = lbl;
  }

  //------------------------------------------------------------------------------

  @Override
  public boolean isElement()
  {
    return false;
  }

  //------------------------------------------------------------------------------
}

//------------------------------------------------------------------------------
