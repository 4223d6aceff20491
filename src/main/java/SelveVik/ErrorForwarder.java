/*
 * Passes log messages to the input object when it implements ErrorCallback and drops them
 * otherwise; the output object plays no part here.
 */
package SelveVik;

class ErrorForwarder extends DeflateProcessor {
    private ErrorCallback sink;

    public ErrorForwarder(Object inputStream, Object outputStream) {
        super(inputStream, outputStream);
        if (inputStream instanceof ErrorCallback) sink = (ErrorCallback) inputStream;
    }

    @Override
    public void logMessage(int msgCategory, String desc) {
        if (sink != null) sink.logMessage(msgCategory, desc);
    }
}
