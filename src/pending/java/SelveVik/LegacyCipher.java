package SelveVik;

/**
 * An exception type with no behaviour of its own.
 */
public class LegacyCipher extends DriverException {
}
