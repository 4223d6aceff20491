/*
 * Wraps an Rc4Processor: it gives the processor empty settings at construction, exposes its config
 * values through evaluate, and relays its message and progress callbacks to an optional listener.
 * The facade passes itself to the processor as listener and, unless a syncObject is given, also as
 * its lock object.
 */
package SelveVik;

public class Rc4ProcessorFacade implements CipherProcessorListener {
	
	private Rc4Processor engine = null;
	private Rc4ProcessorFacadeListener listener = null;
	
	public Rc4ProcessorFacade() {
		this(null);
	}
	
	public Rc4ProcessorFacade(Rc4ProcessorFacadeListener listener) {
		this(listener, null);
	}
	
	public Rc4ProcessorFacade(Rc4ProcessorFacadeListener listener, Object syncObject) {
		
		this.listener = listener;
		try {
			
			engine = new Rc4Processor(this, syncObject == null ? this : syncObject);

			// reset the engine settings to empty defaults (the values a new processor has)
			engine.initializing = true;
			engine.setBase64Encoded(false);
			engine.setKeyPassword("");
			engine.setKey(new byte[0]);
			engine.setInput(new byte[0]);
			engine.setIv(new byte[0]);
			engine.setInputFile("");
			engine.setOutputFile("");
			engine.setOverwrite(false);
			engine.setIncludeIV(false);
			
		} catch (ProtocolException e) {}
		
		// Cleared after the try, so it still runs when one of the setters threw a
		// ProtocolException that was ignored above.
		engine.initializing = false;
	}
	
	public String evaluate(String expression) {
		
		try {
			
			// A ProtocolException is rethrown wrapped in CryptoRuntimeException, which needs no
			// throws clause on evaluate.
			return engine.getConfigValueByName(expression);
			
		} catch (ProtocolException e) { throw new CryptoRuntimeException(e); }
	}
	
	@Override
	public void onMessage(int code, String message) {
		
		// With no listener, messages and progress counts are dropped.
		if(listener != null) {
			
			listener.notifyMessage(code, message);
		}
	}
	
	@Override
	public void onCount(long count, int total) {
		
		if(listener != null) {
			
			listener.notifyProgress(count, total);
		}
	}
}
