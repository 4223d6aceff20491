package SelveVik;

class DefaultConfig2 extends AttributeValue
{
    public DefaultConfig2()
    {
        super();
        // Sets the typed value to 19 with 4.
        setTypedValue(19, 4);
    } 
}
