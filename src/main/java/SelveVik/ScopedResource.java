package SelveVik;

/**
 * Adds no members to ConsoleLogger2.
 */
public interface ScopedResource extends ConsoleLogger2
{

}
