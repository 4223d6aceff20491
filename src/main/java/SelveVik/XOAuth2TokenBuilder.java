package SelveVik;

class XOAuth2TokenBuilder extends PositionedBase {
	public String buildAuthString(String emailAddress, String host, String accessToken) {
		// we must prefix the token with "Bearer "

		// if the token already contains "Bearer " at the beginning, don't prefix again.
		if (!accessToken.startsWith("Bearer "))
			accessToken = "Bearer " + accessToken;

		// format is:
		//   user=<emailaddress><Ctrl+A>auth=<accesstoken><Ctrl+A><Ctrl+A>
		String auth = "user=" + emailAddress + '\u0001' + "auth=" + accessToken + '\u0001' + '\u0001';

		if (position != -1) {
			auth = StringUtil2.bytesToString(StringUtil2.encodeBase64(StringUtil2.stringToBytes(auth), false));
		}

		return auth;
	}
}
