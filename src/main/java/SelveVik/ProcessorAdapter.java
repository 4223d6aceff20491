/*
 * Adapts a DsaSigner to DsaEngine. initialize replaces the signer with a fresh one set to the
 * given key data, which getKey then returns, and sign and verify delegate to the current signer.
 */
package SelveVik;

public class ProcessorAdapter implements DsaEngine {
	DsaSigner processor;
	DsaKeyData settings;

	public ProcessorAdapter() {
		processor = new DsaSigner();
		settings = new DsaKeyData();
	}

	@Override
	public void initialize(DsaKeyData params) throws ProtocolException {
		processor = new DsaSigner();
		processor.setParameters(params);
		settings = params;
	}

	@Override
	public DsaKeyData getKey() {
		return settings;
	}

	@Override
	public void reset() {
		processor.reset();
	}

	@Override
	public byte[] sign(byte[] bytes, String output, int format) throws ProtocolException {
		processor.setSignatureFormat(format);
		return processor.sign(bytes, output);
	}

	@Override
	public boolean verify(byte[] data, byte[] signature, String plainText) throws ProtocolException {
		// The signer takes signature, plain text, then data.
		return processor.verify(signature, plainText, data);
	}

}
