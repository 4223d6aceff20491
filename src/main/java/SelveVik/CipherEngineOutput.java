package SelveVik;

/**
 * A stage of the OpenPGP output chain (armor, encrypted, compressed and literal data packets):
 * takes bytes, and passes them on to the stage under it when flushed or ended.
 */
interface CipherEngineOutput {
    void write(byte[] data, int length) throws ProtocolException;

    void flush() throws ProtocolException;

    /** Ends this stage; with closeAll the stages under it are ended too. */
    void setFinal(boolean closeAll) throws ProtocolException;
}
