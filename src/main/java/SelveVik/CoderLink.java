package SelveVik;

/**
 * A link of the coder graph: output stream srcStream of coder srcCoder feeds input stream
 * dstStream of coder dstCoder.
 */
class CoderLink {
    final int srcCoder;
    final int srcStream;
    final int dstCoder;
    final int dstStream;

    CoderLink(int srcCoder, int srcStream, int dstCoder, int dstStream) {
        this.srcCoder = srcCoder;
        this.srcStream = srcStream;
        this.dstCoder = dstCoder;
        this.dstStream = dstStream;
    }
}
