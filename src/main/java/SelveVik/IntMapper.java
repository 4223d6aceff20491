package SelveVik;

/**
 * Maps a Marker4 instance to an int.
 */
public interface IntMapper <T extends Marker4>
{
	int apply(T o);
}
