package SelveVik;

import java.util.ArrayList;

/**
 * Matches query parameters of two URLs.
 *
 * <h4>Usage</h4>
 *
 * <pre>
 * UrlMatcher matcher = new UrlMatcher();
 * StringBuilder sb = new StringBuilder();
 * boolean matches = matcher.compareUrls(url1, url2, sb);
 * </pre>
 *
 * <h4>Options</h4>
 *
 * <div>In some cases, you may want to change the way this class handles some aspects of the URL. The following options can be configured:</div>
 *
 * <ul>
 * <li>Spaces as '+'. When enabled, this replaces encoded spaces in the URL parameters with '+'. By default this setting is off, so this is not done.</li>
 * <li>Ignore parameters. Allows some parameters to be ignored during the comparison. When a parameter starts with one of these
 * prefixes, this parameter is ignored.
 * </ul>
 */
public class UrlMatcher {

	/**
	 * Gets the default behavior of how to handle spaces in the URL. By default spaces are not replaced. This setting is copied to the local instance when
	 * this object is created.
	 */
	public static boolean defaultSpacesAsPlus = false;

	/**
	 * Decoding of the base URL and its parameters is on by default, and no setter here changes it.
	 */
	private boolean decodeUrl = true;
	private String[] ignoredParams = null;
	private boolean spacesAsPlus;

	public UrlMatcher() {
		spacesAsPlus = defaultSpacesAsPlus;
	}


	/**
	 * Parameters whose text starts with any of these prefixes are left out of both URLs before
	 * comparing. Null turns the filter off.
	 */
	public UrlMatcher setIgnoredParams(String[] ignoredParams) {
		this.ignoredParams = ignoredParams;
		return this;
	}


	/**
	 * Determines whether the query parameters of the two URLs match.<br/>
	 * <br/>
	 * If the two query strings don't match, this method will write a short text description of the error into the {@code message} parameter.
	 *
	 * @param expectedUrl
	 *            The expected URL.
	 * @param url
	 *            The input URL.
	 * @param message
	 *            Message with details about the comparison result.
	 * @return Returns true if the two URLs match; otherwise, false.
	 * @throws CodedException2
	 *             Thrown if processing one of the URLs fails.
	 */
	public boolean compareUrls(String expectedUrl, String url, StringBuilder message) throws CodedException2 {

		// Every check below runs even after one fails, so the message lists all differences, not
		// just the first.
		boolean result = true;

		// The inputs are kept as passed so the final message shows them before any decoding.
		String org1 = expectedUrl;
		String org2 = url;

		// Decode both URLs
		if (!spacesAsPlus && !decodeUrl) {
			expectedUrl = StringUtil.urlDecode(expectedUrl);
			url = StringUtil.urlDecode(url);
		}

		// Normalize expected URL
		ArrayList<String> queryParams1 = new ArrayList<String>();
		String urlPart = normalizeUrl(expectedUrl, queryParams1);

		// Check if both URLs begin with the same base URL part
		ArrayList<String> queryParams2 = new ArrayList<String>();
		// The base part is compared after normalization, so only differences that survive decoding
		// count.
		if (!urlPart.equals(normalizeUrl(url, queryParams2))) {
			result = false;
			message.append("Base URLs are different.\r\n");
		}

		// Check if both URLs have same number of parameters
		if (queryParams1.size() != queryParams2.size()) {
			result = false;
			message.append("Submitted ").append(queryParams2.size()).append(" URL parameters but expected ")
			.append(queryParams1.size()).append("\r\n");
		}

		// Check if all parameters exist in submitted URL
		for (String queryParam : queryParams1) {

			// Parameters are compared as whole "key=value" strings and order does not matter. A
			// duplicate in the expected list is satisfied by a single occurrence.
			if (!queryParams2.contains(queryParam)) {
				result = false;
				message.append("Parameter ").append(queryParam).append(" not found in submitted URL. Possible matches:\r\n");

				// On a miss, submitted parameters with the same key are listed to show value
				// mismatches.
				String key = paramKey(queryParam);
				boolean found = false;
				for (String secondParam : queryParams2) {
					if (key.equals(paramKey(secondParam))) {
						found = true;
						message.append("  ").append(secondParam).append("\r\n");
					}
				}
				if (!found) {
					message.append("  (none found)\r\n");
				}
			}
		}

		if (!result) {
			message.append("\nExpected: ").append(org1).append("\nbut was: ").append(org2).append("\n");
		}

		return result;
	}

	/**
	 * Gets whether the specified parameter begins with an ignored prefix.
	 *
	 * @param queryParam
	 *            The name of the query parameter.
	 * @return Returns true if parameter is ignored; otherwise, false.
	 */
	private boolean isIgnoredParam(String queryParam) {

		if (ignoredParams == null) {
			return false;
		}
		for (String paramName : ignoredParams) {
			// The third argument is passed as true on each prefix test.
			if (StringUtil.startsWith(queryParam, paramName, true)) {
				return true;
			}
		}
		return false;
	}

	private String normalizeUrl(String url, ArrayList<String> parameters) throws CodedException2 {

		// Only the first '?' splits the base from the query, so any later '?' stays inside the
		// parameters.
		int posParam = url.indexOf('?');

		if (posParam != -1) {

			// Get query parameters
			String queryParams = url.substring(posParam + 1);

			url = url.substring(0, posParam);

			// Get list of parameter
			for (String param : StringUtil.split(queryParams, '&')) {
				// Empty pieces, for example from "a=1&&b=2", and ignored parameters are dropped
				// before any decoding.
				if (!StringUtil.isEmpty(param) && !isIgnoredParam(param)) {

					String dec = param;
					// With spacesAsPlus set, "%20" becomes "+" and nothing else is decoded. For
					// example, "q=a%20b" becomes "q=a+b".
					if (spacesAsPlus) {
						dec = StringUtil.replaceRegex(dec, "%20", "+");
					} else if (decodeUrl) {
						dec = StringUtil.urlDecode(param);
					}

					parameters.add(dec);
				}
			}
		}

		// The base part is decoded under the same flags as the parameters, so both URLs are
		// normalized the same way.
		if (!spacesAsPlus && decodeUrl) {
			// Decode URL
			url = StringUtil.urlDecode(url);
		}
		return url;
	}

	/**
	 * Returns the text before the first '='. A parameter without '=' is its own key.
	 */
	private String paramKey(String parameter) {

		int posKey = parameter.indexOf('=');
		if (posKey == -1) {
			return parameter;
		}
		return parameter.substring(0, posKey);
	}

}
