/*
 * Declares a receiver for keyed values: integers, strings, and a measurement made of an operation,
 * two alignments, a total and a detail flag.
 */
package SelveVik;

/**
 * Receives named values.
 */
public interface MetricsSink
{
    void putInt(String key, int value);
    void setInt(String key, int value);
    void addInt(String key, int value);
    void putString(String key, String value);
    void putMeasurement(String key, String operation, String halign, String valign, double total, boolean fullInfo);
}
