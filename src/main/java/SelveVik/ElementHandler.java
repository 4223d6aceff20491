/*
 * Callback interface for emitting structured output elements: simple, composite and repeated named
 * values, flag arrays, indexed and numbered values, and plain text.
 */
package SelveVik;

public interface ElementHandler {
    public void writeNumberedValue(int i, String value);

    public void writeRepeatedElement(String name, String type, String description, String[] values);

    public void writeFlags(long offset, int start, int count, boolean[] flags);

    public void writeSimpleElement(String name, String type, String value);

    public void writeCompositeElement(String name, String type, String description, String value);

    public void writeText(String text);

    public void writeIndexed(String name, String value, int index);
}
