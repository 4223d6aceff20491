package SelveVik;

// Client side of HTTP Digest authentication.

class DigestAuth {
	private String realm = "";
	private String qop = "";
	private String nonce = "";
	private String opaque = "";
	private String algorithm = "";
	private String cnonce = "";

	private int nonceCount = 0;

	private String username = "";
	private String password = "";
	private String uri = "";
	private String method = "";
	private byte[] entityBody = new byte[0];

	/**
	 * Clears the challenge state only, keeping credentials and the request. The algorithm defaults
	 * to MD5.
	 */
	public void reset() {
		realm = "";
		qop = "";
		nonce = "";
		opaque = "";
		algorithm = "MD5";
		cnonce = "";
		nonceCount = 0;
	}

	public void resetAll() {
		reset();
		username = "";
		password = "";
		uri = "";
		method = "";
		entityBody = new byte[0];
	}

	public DigestAuth() {
		resetAll();
	}

	/**
	 *	Sets client credentials for authentication.
	 * @param username	The client's username
	 * @param password	The client's password
	 */
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 *	Sets request details for this request; this is necessary for
	 *	later calculation of responses.
	 * @param method	The HTTP method used for the request: "GET" or "POST"
	 * @param uri		The abs_fragment + query of the request URI
	 *					e.g., /index.html
	 * @param entityBody The entity body of the request, or null for none
	 */
	public void setRequest(String method, String uri, byte[] entityBody) {
		this.method = method;
		this.uri = uri;
		this.entityBody = entityBody;

		if (this.entityBody == null) {
			this.entityBody = new byte[0];
		}
	}

	/**
	 *	Parses a challenge sent by the server.
	 * @param challenge	The HTTP WWW-Authenticate header
	 */
	public void parseChallenge(String challenge) {
		reset();

		qop = extractParam(challenge, "qop");
		algorithm = extractParam(challenge, "algorithm");		
		
		if (algorithm.length() == 0) { algorithm = "MD5"; }          
      
		realm = extractParam(challenge, "realm");
		nonce = extractParam(challenge, "nonce");
		opaque = extractParam(challenge, "opaque");

		if (qop.length() > 0) {
			// Of the offered qop values, only the first "auth" or "auth-int" is kept, and any
			// others leave qop empty.
			String[] quopts = StringUtil2.split(qop, ",", true);
			qop = "";

			for (int i = 0; i < quopts.length; i++) {
				if ((quopts[i].equals("auth")) 
						|| (quopts[i].equals("auth-int"))) {
					qop = quopts[i];
					break;
				}
			}
		}

		// A cnonce starting with '*' is treated as fixed and is not regenerated. The '*' is
		// stripped when the cnonce is used.
		if ((qop.length() > 0) && !(cnonce.startsWith("*"))) {
			// generate cnonce
			cnonce = qop + algorithm + realm + nonce + opaque + System.currentTimeMillis();
			cnonce = md5Hex(6, cnonce);
			nonceCount = 0;
		}
	}

	/**
	 * Computes the response to be sent to the server.
	 */
	public String computeResponse() {
    // alg stays -1 for algorithms that do not start with MD5, and h1 then stays empty.
    int alg = -1;
		String cnc = cnonce;

		if (cnc.startsWith("*")) {
			cnc = cnc.substring(1);
		}
    
    String h1 = "";
    
    if (algorithm.startsWith("MD5")) {
      alg = 6;
      h1 = username + ":" + realm + ":" + password;
      
      if (algorithm.equals("MD5-sess")) {
        h1 = md5Hex(alg, h1) + ":" + nonce + ":" + cnc;
      }
    }

		String h2 = method + ":" + uri;

		if (qop.equalsIgnoreCase("auth-int")) {
			h2 += ":" + md5Hex(alg, StringUtil2.decodeString(entityBody));
		}

		String h3 = nonce + ":";

		if (qop.length() > 0) {
			// nc is nonceCount as 4 bytes, transformed, so it must equal the value sent in the
			// header.
			String nc = StringUtil2.decodeString(StringUtil2.encode(8, StringUtil2.intToBytes(nonceCount, 4)));
			h3 += nc + ":" + cnc + ":" + qop + ":";
		}

		h3 += md5Hex(alg, h2);

		return hashPair(alg, md5Hex(alg, h1), h3);
	}

	/**
	 * Builds the authorization header that is appended to the request.
	 * 
	 * @return	The full HTTP "Authorization" header
	 */
	public String buildAuthorization() {
		if ((username.length() == 0) 
				|| (nonce.length() == 0)) {
			return "";
		}

		StringBuffer buf = new StringBuffer("Digest username=\"" + username + "\"");

		buf.append(", realm=\"" + realm + "\"");

		if (qop.length() > 0) {
			buf.append(", qop=\"" + qop + "\"");
		}

		buf.append(", algorithm=\"" + algorithm + "\"");
		buf.append(", uri=\"" + uri + "\"");
		buf.append(", nonce=\"" + nonce + "\"");
		
		// The count is incremented before computeResponse, so the response and the nc field use
		// the same value, starting at 1.
		byte[] nc = StringUtil2.encode(8, StringUtil2.intToBytes(++nonceCount, 4));
		
		buf.append(", nc=" + StringUtil2.decodeString(nc));

		String cnc = cnonce;

		if (cnc.startsWith("*")) {
			cnc = cnc.substring(1);
		}
		
		buf.append(", cnonce=\"" + cnc + "\"");

		String response = computeResponse();
		buf.append(", response=\"" + response + "\"");

		if (opaque.length() > 0) {
			buf.append(", opaque=\"" + opaque + "\"");
		}

		return buf.toString();
	}

	/**
	 *	Extracts a parameter from the challenge.
	 */
	private static String extractParam(String challenge, String name) {
		int pos = 0, end = -1, open = 0;
		int idx = challenge.indexOf(name + "=");

		if (idx == -1) {
			return "";
		}

		idx += name.length() + 1;

		// Throws StringIndexOutOfBoundsException when "name=" ends the challenge.
		char c = challenge.charAt(idx);

		if (c == '\"') {
			open++;
			idx++;
		}

		for (pos = idx; (end == -1) && (pos < challenge.length()); pos++) {
			switch (challenge.charAt(pos)) {
			case ',':
				if (open == 0) {
					end = pos;
				}

				if ((end > 0) && (challenge.charAt(end - 1) == '\"')) {
					end--;
				}

				break;

			case '\"':
				open--;
				break;
			}
		}

		if (end == -1) {
			end = challenge.length();

			// drop a closing quote at the end of the header
			if ((end > idx) && (challenge.charAt(end - 1) == '\"')) {
				end--;
			}
		}

		return challenge.substring(idx, end);
	}

	private static String md5Hex(int alg, String text) {
		return StringUtil2.decodeString(StringUtil2.encode(8, StringUtil2.encode(alg, StringUtil2.encodeString(text))));
	}

	private static String hashPair(int alg, String h1, String h2) {
		return md5Hex(alg, h1 + ":" + h2);
	}
}
