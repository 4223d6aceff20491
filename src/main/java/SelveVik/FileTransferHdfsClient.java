package SelveVik;

/**
 * Holds a state machine, a parameter buffer and the listener handed in at construction.
 */
class FileTransferHdfsClient extends HdfsWebConnection
{
	private StateMachine stateMachine = new StateMachine();
	private FileTransferSession listener;

	private TextBuffer parameters = new TextBuffer();


	public FileTransferHdfsClient(Object owner, Object value, FileTransferSession listener) {
		super(owner, value);
		this.listener = listener;
    }
}
