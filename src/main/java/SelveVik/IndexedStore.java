package SelveVik;

/**
 * Text storage addressed by integer index.
 */
public interface IndexedStore
{
	void clear();
	void put(int index, String text);
	void remove(int index);
	int count();
}
