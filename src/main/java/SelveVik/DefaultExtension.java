/*
 * Inherits everything from NumberCompareFormatter and adds no members.
 */
package SelveVik;

public class DefaultExtension extends NumberCompareFormatter {
}
