/*
 * SshAuthListener extension that receives terminal output either as text, titles and captions with
 * their lengths, or as raw byte blocks and buffers.
 */
package SelveVik;

public interface ShellTerminalListener extends SshAuthListener
{
    public void writeText(int textLen, String textData);

    public void writeTitle(int titleLen, String titleData);

    public void writeCaption(int captionLen, String captionData);

    public void writeBlock(byte[] blockData);

    public void writeBuffer(byte[] bufferBytes);
}
