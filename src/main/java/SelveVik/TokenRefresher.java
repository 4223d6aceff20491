package SelveVik;

import java.util.Map;

/**
 * Used for implementing OAuth token refreshers.
 */
public class TokenRefresher
	implements Evaluator
{
	private final static Class mapType = Map.class;

	private MethodInvoker invoker;

	/**
	 * Constructs token refresher.
	 * @param instance the wrapped instance.
	 */
	public TokenRefresher(Object instance)
		throws Exception
	{
		// One method slot is reserved; slot 0 must be a refreshToken method taking a Map.
		this.invoker = new MethodInvoker(instance, 1);
		this.invoker.registerMethod(0, "refreshToken", new Class[] { mapType });
	}

	/**
	 * Refreshes the token through the wrapped instance.
	 * @param scope the token parameters.
	 * @return the refreshed token source.
	 */
	@Override
	public OAuthAuthenticator.TokenSource evaluate(Map scope)
		throws Exception
	{
		// The invoked method's result must be a Map, which is wrapped as the token source.
		return new OAuthAuthenticator.MapTokenSource(
			(Map)this.invoker.invokeMethod(0, scope));
	}
}
