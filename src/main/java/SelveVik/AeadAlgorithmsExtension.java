/*
 * An attribute value whose text form adds its preferred AEAD algorithm list, decoded by
 * PgpUtils.describePreferences for type 34, after the base description.
 */
package SelveVik;

class AeadAlgorithmsExtension extends AttributeValue
{
    public AeadAlgorithmsExtension()
    {
        setTypedValueFlag( 34, 4, false);
        indent = 3;
    }

    @Override
    public String toString()
    {
        super.toString();

        byte[] data = getBytes();

        text.append( "\r\n\t\t\tPreferred AEAD algorithms: ");
        text.append( PgpUtils.describePreferences( 34, data));
        return text.getText();
    }
}
