/*
 * Adds nothing to EmptyIfNullFunction except this name.
 */
package SelveVik;

public class DefaultTableFunction extends EmptyIfNullFunction {
}
