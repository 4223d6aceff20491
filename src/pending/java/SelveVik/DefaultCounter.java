package SelveVik;

/**
 * Adds no members to DriverException.
 */
public class DefaultCounter extends DriverException
{
}
