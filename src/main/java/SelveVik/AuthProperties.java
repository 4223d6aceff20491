package SelveVik;

/**
 * Names of the values AccessRestriction hands to the authentication and authorization scripts
 * and reads back from their result.
 */
public final class AuthProperties {
	// The request: who asks, how, and for which script.
	public static final String user = "user";
	public static final String password = "password";
	public static final String method = "method";
	public static final String ipAddress = "ipAddress";
	public static final String script = "script";
	public static final String authToken = "authToken";
	public static final String authTokenFromUrl = "authTokenFromUrl";
	public static final String authMethod = "authMethod";
	public static final String allowedUsers = "allowedUsers";
	public static final String allowedRoles = "allowedRoles";
	public static final String isWebServerUser = "isWebServerUser";

	// The script's answer.
	public static final String allow = "allow";
	public static final String errorMessage = "errorMessage";
	public static final String errorCode = "errorCode";

	// The HTTP headers that may carry the auth token, tried in this order: settings of the host
	// (like RequestSession's scripts), null while the host sets none.
	public static String authTokenHeader = null;
	public static String legacyAuthTokenHeader = null;
	public static String alternateAuthTokenHeader = null;

	private AuthProperties() {
	}
}
