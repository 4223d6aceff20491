package SelveVik;

/**
 * Receives errors raised while a script runs (the context's "log.service").
 */
public interface ScriptErrorListener
{
	void onError(Exception ex);
}
