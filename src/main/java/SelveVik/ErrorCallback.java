package SelveVik;

/**
 * The numbered log messages a component passes to the wrapper that owns it (LogMessageListener).
 */
interface ErrorCallback extends LogMessageListener {
}
