package SelveVik;

/**
 * Query context interface; adds no members to ConsoleLogger2.
 *
 * @see ConsoleLogger2
 */
public interface QueryContext2 extends ConsoleLogger2 {
    
}
