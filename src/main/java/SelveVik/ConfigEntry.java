/*
 * Holds one configuration setting: its type, label, path, name, value and two flags.
 */
package SelveVik;

class ConfigEntry
{
    public String type;
    public String label;
    public String path;
    public String name;
    public String value;
    public boolean enabled;
    public boolean required;
}
