package SelveVik;

/**
 * Base of the settings holders: a settings object is copied field by field with clone().
 */
public abstract class SettingsBase implements Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
