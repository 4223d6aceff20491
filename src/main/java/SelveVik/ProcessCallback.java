/*
 * Receives signature results, verification outcomes and errors as separate callbacks, each
 * carrying the values that describe that outcome.
 */
package SelveVik;

public interface ProcessCallback
{
	public void onSignatureResult(byte[] signatureBytes, String signatureName, String signatureAlgorithm, String hashName, int curve, int keySize);
	public void onVerifyResult(byte[] signerId, String certThumbprint, String certSubject, String hashName, boolean valid);
	public void onCallbackError(int code, String message, String description);
}
