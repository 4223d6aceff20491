package SelveVik;

/**
 * Receives errors raised while a script runs (the context's "log.service").
 */
public interface ErrorListener3
{
	void onError(Exception ex);
}
