/*
 * Turns each input row into an HTML img tag whose source asks an external chart service for a QR
 * image of that row, concatenating all tags into one string; an empty rows array gives an empty
 * string.
 */
package SelveVik;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QrCodeRenderer implements StringArrayFunction {

	/**
	 * UTF-8 is a charset every Java platform must support, so the wrapped exception is not
	 * expected.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String invokeMerged(String[] rows, String[] args) throws CodedException2 {
		String content = "";

		String height = "150";
		String width = "150";
		String encoding = "UTF-8";

		// Arguments are positional: width, height, then encoding; missing ones keep the 150x150
		// UTF-8 defaults and extras are ignored.
		if (args.length > 0) {
			width = args[0];
		}
		if (args.length > 1) {
			height = args[1];
		}
		if (args.length > 2) {
			encoding = args[2];
		}

		for (int i = 0; i < rows.length; i++) {
			content += "<img src='";
			content += "http://chart.apis.google.com/chart?chs="
					+ encodeParam(width) + "x" + encodeParam(height) + "&cht=qr&chl=" + encodeParam(rows[i])
					+ "&choe=" + encodeParam(encoding);
			content += "'>";
		}

		return content;
	}
}
