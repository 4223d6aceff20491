/*
 * Wraps an RsaProcessor, acting as its result listener, and forwards its status and progress
 * callbacks to an optional LogForwarderListener. The constructor builds the processor and applies
 * empty defaults while its initializing flag is set. transform then reads a configuration value
 * from the processor by name.
 */
package SelveVik;

public class LogForwarder implements ResultListener {

    private RsaProcessor engine = null;
    private LogForwarderListener listener = null;

    public LogForwarder() {
        this(null);
    }

    public LogForwarder(LogForwarderListener listener) {
        this(listener, null);
    }

    public LogForwarder(LogForwarderListener listener, Object task) {
        this.listener = listener;

        try {
        	// Without a task, this object itself is passed as the task.
        	this.engine = new RsaProcessor(this, ((task == null) ? this : task));
        	
        	this.engine.initializing = true;
        	
            // dummy defaults for the properties
            this.engine.onStatus(false);
            this.engine.setHashAlgorithm(2);
            this.engine.setSignature(new byte[0]);
            this.engine.setHashValue(new byte[0]);
            this.engine.setInputFile("");
            this.engine.setInputData(new byte[0]);
            this.engine.setOutputFile("");
            this.engine.setOverwrite(false);
            this.engine.setHashed(false);
            this.engine.setUseOaep(false);
            this.engine.setUsePss(false);
        }
        catch (ProviderException e) {
        }

        // The flag is cleared after the try block, so it is false even when a default setter threw
        // and the exception was dropped.
        this.engine.initializing = false;
    }

    public String transform(String key) {
        try {
            return this.engine.getConfigValueByName(key);
        }
        catch (ProviderException e) {
            // ProviderException is rethrown wrapped, since this method declares no checked
            // exception.
            throw new ErrorCodeException(e);
        }
    }

    @Override
    public void onStatus(int status, String log) {
        if (this.listener != null) {
            this.listener.handleMessage(status, log);
        }
    }

    @Override
    public void onProgress(long task, int field) {
        if (this.listener != null) {
            this.listener.handleCount(task, field);
        }
    }
}
