package SelveVik;

/**
 * Class CipherParams.
 * AttributeValue with preset type settings.
 **/ 

class CipherParams extends AttributeValue 
{
    public CipherParams() 
    {
        setTypedValueFlag(28, 1, false);
        indent = 3;
    }
}
