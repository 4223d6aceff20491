/*
 * Extends the base connection with two private string lists and a public failure flag.
 */
package SelveVik;

class FileTransferBoxClient extends BoxConnection
{
	public FileTransferBoxClient(Object first, Object second)
	{
		super(first, second);
	}

	private StringList encryptor = new StringList();
	private StringList decryptor = new StringList();
	
	public boolean failed = false;
}
