package SelveVik;

/**
 *  This interface is used to receive
 *  operation status notifications.
 *
 */
public interface StatusReporter {

	/**
	 *  Sends a status.
	 */
	public void sendStatus(int code, String description);
	
	/**
	 *  Sends a named status.
	 */
	public void sendNamedStatus(String name, int code, String description);

        /**
         *  Sends a message of warning.
         */
        public void sendWarning(int code, String description);
    
        /**
         *  Sends an information.
         */
        public void sendInfo(int code, String description);

	/**
	 *  Sends textual information.
	 */
	public void sendText(String name, String description);

	/**
	 *  Sends options.
	 */
	public void sendFlags(String name, boolean[] options);

	/**
	 *  Sends an authentication request.
	 */
	public void sendAuthRequest(String prompt, String name, String path, String description, String type, boolean echo);

	/**
	 *  Sends key data.
	 */
	public void sendKeyData(byte[] body, String prompt, String name, String description, boolean[] options);

	/**
	 *  Sends a name.
	 */
	public void sendName(String type);

	/**
	 *  Sends a code.
	 */
	public void sendCode(int code);

	/**
	 *  Sends a count.
	 */
	public void sendCount(int count);

	/**
	 *  Sends a tagged status.
	 */
	public void sendTaggedStatus(String type, int code, String description);

	/**
	 *  Sends a range of bytes.
	 */
        public void sendBytes(int mode, byte[] body, int dataOffset, int dataLength);

}
