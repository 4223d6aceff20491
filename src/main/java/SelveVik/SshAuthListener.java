/*
 * Callbacks raised during SSH authentication for prompts, banners, results, offered methods and
 * server keys, with key acceptance passed back through a boolean array.
 */
package SelveVik;

public interface SshAuthListener {

	void onPrompt(String name, String instruction, String language, String[] prompts, boolean echo);

	void onBanner(String text);

	void onResult(int method, String success, String message);

	void onServerKey(byte[] serverKey, String keyType, String fingerprint, String hex, String base64, String comment, boolean[] serverKeyAccepted);

	void onAuthMethods(String[] methods);
}
