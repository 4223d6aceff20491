package SelveVik;

import java.util.Map;

/**
 * An interface representing an object which evaluates
 * a map of properties and returns a result.
 */
public interface Evaluator
{
	/**
	 * Evaluates the given properties and returns the result.
	 * 
	 * @param properties A map of key-value pairs called properties
	 * @return The result of the evaluation
	 */
	public OAuthAuthenticator.TokenSource evaluate(Map properties) throws Exception;
}
