package SelveVik;

/**
 * Class SignerUserIdSubpacket.
 * AttributeValue with preset type settings.
 **/ 

class SignerUserIdSubpacket extends AttributeValue 
{
    public SignerUserIdSubpacket() 
    {
        setTypedValueFlag(28, 1, false);
        indent = 3;
    }
}
