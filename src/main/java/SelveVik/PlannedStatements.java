package SelveVik;

/**
 * The statements a query plan produced for one table: the statement slices to run, whether more
 * follow and how many rows they cover.
 */
public interface PlannedStatements {
	SqlStatement[] getStatements();

	boolean hasMore();

	int getCount();
}
