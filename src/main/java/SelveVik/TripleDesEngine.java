package SelveVik;

/**
 * Triple DES on one 8-byte block, done in place. Each method packs the bytes little-endian into
 * two ints, runs DesCore with the three working keys, and writes the ints back in the same byte
 * order. Encryption applies encrypt, decrypt, encrypt with keys 1, 2 and 3, and decryption applies
 * the inverse steps with the keys in reverse order.
 */
public class TripleDesEngine extends TripleDesSpec {
	
	static void encryptBlock(byte[] block, int[] workingKey1, int[] workingKey2, int[] workingKey3) 
	{
		int[] word = new int[2];
		int offset = 0;
		for (int i = 0; i < 2; i++) {
			// Little-endian packing: bytes 01 02 03 04 become 0x04030201.
			word[i] = (0x000000ff & block[offset++]);
			word[i] |= (0x000000ff & block[offset++]) << 8;
			word[i] |= (0x000000ff & block[offset++]) << 16;
			word[i] |= (0x000000ff & block[offset++]) << 24;
		}
		
		DesCore.encrypt(word, workingKey1);
		DesCore.decrypt(word, workingKey2);
		DesCore.encrypt(word, workingKey3);
		
		offset = 0;
		for (int i = 0; i < 2; i++) {
			// Unpacks in the same byte order as the packing above, so the block layout is kept.
			block[offset++] = (byte) word[i];
			block[offset++] = (byte) (word[i] >>> 8);
			block[offset++] = (byte) (word[i] >>> 16);
			block[offset++] = (byte) (word[i] >>> 24);
		}
	}
	
	static void decryptBlock(byte[] block, int[] workingKey1, int[] workingKey2, int[] workingKey3) 
	{
		int[] word = new int[2];
		int offset = 0;
		for (int i = 0; i < 2; i++) {
			word[i] = (0x000000ff & block[offset++]);
			word[i] |= (0x000000ff & block[offset++]) << 8;
			word[i] |= (0x000000ff & block[offset++]) << 16;
			word[i] |= (0x000000ff & block[offset++]) << 24;
		}
		
		// Key 3 comes first here because it was applied last in encryptBlock, so each step undoes
		// the matching encryption step.
		DesCore.decrypt(word, workingKey3);
		DesCore.encrypt(word, workingKey2);
		DesCore.decrypt(word, workingKey1);
		
		offset = 0;
		for (int i = 0; i < 2; i++) {
			block[offset++] = (byte) word[i];
			block[offset++] = (byte) (word[i] >>> 8);
			block[offset++] = (byte) (word[i] >>> 16);
			block[offset++] = (byte) (word[i] >>> 24);
		}
	}
}
