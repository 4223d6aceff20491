/*
 * An AttributeValue whose constructor sets its typed value with 19 and 4.
 */
package SelveVik;

class ModificationDetectionCodePacket extends AttributeValue
{
    public ModificationDetectionCodePacket()
    {
        super();
        setTypedValue(19, 4);
    } 
}
