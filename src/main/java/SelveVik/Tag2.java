package SelveVik;

/**
 * Paar aus einem Zahlenwert und der zugehoerigen Klasse.
 */
public class Tag2 { 
    /**
     * Shared instances; the fields are not final, so they can be reassigned.
     */
    public static Tag2 ZERO = new Tag2(0, null);
    public static Tag2 ONE  = new Tag2(1, null);

    public final int code;
    public final Class type; 
 
    /**
     * @param code Der Zahlenwert des Tags. 
     * @param type Die zugehoerige Klasse oder <code>null</code>. 
     */
    public Tag2(int code, Class type) { 
        this.code = code; 
        this.type = type; 
    } 
}
