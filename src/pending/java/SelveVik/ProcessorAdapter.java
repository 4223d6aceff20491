package SelveVik;

public class ProcessorAdapter implements DsaEngine {
	DsaSigner processor;
	DsaKeyParams settings;

	public ProcessorAdapter() {
		processor = new DsaSigner();
		settings = new DsaKeyParams();
	}

	/**
	 * Makes a new signer so that no state from the old parameters carries over.
	 */
	@Override
	public void setSettings(DsaKeyParams params) throws ProtocolException {
		processor = new DsaSigner();
		processor.setParameters(params);
		settings = params;
	}

	@Override
	public DsaKeyParams getSettings() {
		return settings;
	}

	@Override
	public void reset() {
		processor.reset();
	}

	@Override
	public byte[] process(byte[] bytes, String output, int format) throws ProtocolException {
		processor.setSignatureFormat(format);
		return processor.sign(bytes, output);
	}

	/**
	 * The signer takes its arguments in a different order than this interface.
	 */
	@Override
	public boolean verify(byte[] data, byte[] signature, String plainText) throws ProtocolException {
		return processor.verify(signature, plainText, data);
	}

}
