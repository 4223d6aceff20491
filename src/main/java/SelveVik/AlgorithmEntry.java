/*
 * Decodes one sequence made of an algorithm identifier followed by content bytes. keyData stays
 * the shared empty array until read runs.
 */
package SelveVik;

class AlgorithmEntry {
    public AsnAlgorithmIdentifier algorithm = new AsnAlgorithmIdentifier();
    public byte[] keyData = CryptoConfigBase.EMPTY_BYTES;

    public void read(AsnParser parser) {
        parser.beginSequence();
        this.algorithm.decode(parser);
        this.keyData = parser.readContentBytes();
        parser.endSequence();
    }
}
