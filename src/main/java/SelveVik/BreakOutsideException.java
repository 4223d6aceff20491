/*
 * Signals an rsb:break element placed outside any enum or call.
 */
package SelveVik;

public class BreakOutsideException extends ContextualException {

    public BreakOutsideException(XmlElement source) {
        super("rsb:break", "rsb:break can only be used within a enum or call", source);
    }
}
