package SelveVik;

/**
 * Maps a QueryModelElement instance to an int.
 */
public interface IntMapper <T extends QueryModelElement>
{
	int apply(T o);
}
