/*
 * Holds conversion options: a settable name, locales and enabled flag. Locale getters substitute
 * defaults while unset, and the RealDB flag is read once from driver properties and then cached.
 */
package SelveVik;

import java.util.Locale;

public class ConversionSettings {

    private String name = null;
    private Locale locale;
    private Locale fallbackLocale;
    private Class keyClass;
    private Class valueClass;
    private Boolean realDb;
    private boolean enabled;
    
    public ConversionSettings(){
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String value) {
        this.name = value;
    }

    public Class getKeyClass() {
        return keyClass;
    }
    
    public Class getValueClass() {
        return valueClass;
    }
    
    /**
     * Returns the JVM default locale while none is set, and setting null restores that fallback.
     */
    public Locale getLocale() {
        if (locale == null) {
            return Locale.getDefault();
        } else {
            return locale;
        }
    }
    
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    
    /**
     * Falls back to Locale.US while unset or set to null.
     */
    public Locale getFallbackLocale() {
        if (fallbackLocale == null) {
            return Locale.US;
        } else {
            return fallbackLocale;
        }
    }
    
    public void setFallbackLocale(Locale value) {
        this.fallbackLocale = value;
    }
    
    /**
     * A null Boolean means the property has not been read yet. After the first call the value is
     * cached, so later changes to RealDB are not seen.
     */
    public boolean isRealDb() {
        if (realDb == null) {
            boolean realDb = StringUtil.equalsIgnoreCase(DriverInfo2.getProperty("RealDB"), "TRUE");
            this.realDb = realDb;
        }
        return realDb;
    }
    
    public void setEnabled(boolean value) {
        enabled = value;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
