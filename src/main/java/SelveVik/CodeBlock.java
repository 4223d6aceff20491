package SelveVik;

/** Three field elements as little-endian 32-bit words (up to 512 bits each). */
class CodeBlock {
    public int[] first = new int[16];
    public int[] second = new int[16];
    public int[] third = new int[16];
}
