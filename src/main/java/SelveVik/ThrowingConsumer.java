package SelveVik;

/**
 * One step that decides the columns a result shows: it reads the binding's columns and may set
 * its resolved columns (renamed, filtered); a step that leaves them null changes nothing.
 */
public interface ThrowingConsumer
{
	void accept(SourceBinding binding) throws Exception;
}
