package SelveVik;

/**
 * Marker type adding nothing to ConsoleLogger2.
 */
public interface RowSource5 extends ConsoleLogger2 {

}
