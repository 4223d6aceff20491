package SelveVik;

class AlgorithmEntry {
    public AlgorithmIdentifier2 algorithm = new AlgorithmIdentifier2();
    public byte[] keyData = CryptoConfigBase.EMPTY_BYTES;

    public void read(AsnParser parser) {
        parser.beginSequence();
        this.algorithm.decode(parser);
        this.keyData = parser.readContentBytes();
        parser.endSequence();
    }
}
