/*
 * Callback for parts, each with a type, path and bytes, and for the end with an error code.
 */
package SelveVik;

public interface ChunkListener
{
	void onPart(int type, String path, byte[] content);
	void onEnd(int error);
}
