package SelveVik;

/**
 * The build's product constants and settings under the name most callers use; DriverInfo2 holds
 * them.
 */
public class BuildInfo extends DriverInfo2 {
}
