package SelveVik;

/**
 * An event listener interface notified as the execution of a process occurs.
 * 
 */
public interface MdnEventListener {
	/**
	 * A notification that the process-run method has started.
	 * 
	 * @param procName the process to run.
	 */
	public abstract void notifyStart(String procName);

	/**
	 * A notification that the process-run method has ended.
	 * 
	 * @param procName the process that has run.
	 */
	public abstract void notifyEnd(String procName);

	/**
	 * A notification of the parameters used in a transfer.
	 * @param host the host to transfer via.
	 * @param port the port to use for the transfer.
	 * @param username the username to use for login (or blank if not required).
	 * @param secure true if secure transfer requested.
	 */
	public abstract void notifyTransfer(String host, String port, String username, boolean secure);

	/**
	 * A notification of the failure of the action.
	 * 
	 * @param errorMessage the error message
	 */
	public abstract void notifyFailure(String errorMessage);

	/**
	 * A general status notification.
	 * 
	 * @param resultType the result type
	 * @param message the message that the action returned
	 */
	public abstract void notifyStatus(int resultType, String message);

	/**
	 * A notification of the details of the current operation.
	 * 
	 * @param command the command being executed
	 * @param filenames the filenames affected by the operation
	 */
	public abstract void notifyDetails(String command, String[] filenames);

	/**
	 * An indication of a warning occurring for a particular file.
	 * 
	 * @param warning the warning message from the action
	 */
	public abstract void notifyWarning(String warning);

	/**
	 * An indication of a retry for a particular file.
	 * 
	 * @param filename the filename we are retrying
	 */
	public abstract void notifyRetry(String filename);

	/**
	 * An indication of a skip occurring for a particular file.
	 * 
	 * @param skip the skip message from the action
	 */
	public abstract void notifySkip(String skip);

	/**
	 * A notification of a single pair of values.
	 * 
	 * @param key the first part of the pair of values.
	 * @param value the second part of the pair of values.
	 */
	public abstract void notifyPair(String key, String value);

	/**
	 * A notification of a completed action on a file.
	 * 
	 * @param fileIn the single file we just performed the action on (can be blank)
	 * @param filesIn the files we just performed the action on (can be blank)
	 * @param fileOut the file affected by the action (can be blank)
	 * @param success whether the action succeeded
	 */
	public abstract void notifyCompleted(String fileIn, String filesIn, String fileOut, boolean success);

	/**
	 * A direct command result notification.
	 * 
	 * @param result the actual result of the command
	 * @param errorResult the error result of the command
	 */
	public abstract void notifyResult(String result, String errorResult);
}
