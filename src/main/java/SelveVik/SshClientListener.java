/*
 * Declares the callbacks an SSH client uses to report errors, information, warnings, progress and
 * key changes, to log key data and messages, and to request passphrases, passwords and secrets.
 */
package SelveVik;

public interface SshClientListener extends LogSink {
	void reportError(int messageId, String info);
	
	void reportInfo(int messageId, String info);
	
	void reportWarning(int messageId, String info);
	
	void reportStatus(String statusMessage, int totalSteps, String additionalInfo);
	
	void onKeyChanged(String s);
	
	void logKeyData(String keyName, byte[] keyData, boolean isPrivate);
	
	void logDebug(String info);
	
	void logMessage(String s);
	
	void requestPassphrase(String operation, String algorithm, byte[] input, boolean[] result);
	
	void requestPassword(String password, String options, byte[] output);
	
	void requestSecret(String keyName, String keyId, byte[] secret, boolean[] result);
	
	void forwardMessage(String message);
}
