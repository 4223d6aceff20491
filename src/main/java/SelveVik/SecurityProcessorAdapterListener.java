/*
 * Callback interface for writing attributes and elements whose content is text, raw bytes or
 * labeled boolean flags.
 */
package SelveVik;

public interface SecurityProcessorAdapterListener {
    public void writeAttribute(String name, String value);

    public void writeElement(String name, String type, String description, String value);

    public void writeBinaryElement(String name, String type, String description, byte[] data);

    public void writeBooleanArrayElement(String name, String[] labels, String description, boolean[] flags);
}
