/*
 * Adds nothing to XPathRewriter; it only passes the ClausePlacer through.
 */
package SelveVik;

public class WrappedExtension
    extends XPathRewriter
{
    public WrappedExtension(ClausePlacer context)
    {
        super(context);
    }
}
