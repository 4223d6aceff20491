/*
 * Subclass of ShareFileClient with one extra public boolean field, false until set.
 */
package SelveVik;

class FileTransferAzureFileClient extends ShareFileClient
{
    public boolean flag = false;
    
    public FileTransferAzureFileClient(Object first, Object second)
    {
        super(first, second);
    }
}
