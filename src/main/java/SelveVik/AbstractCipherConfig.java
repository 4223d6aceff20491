package SelveVik;

/**
 * Base of the algorithms that name key and IV generation initKey and initIv, and keep mode,
 * padding, feedback and MAC sizes under their own names.
 */
public abstract class AbstractCipherConfig extends BaseSession
{
    protected int modeParam;
    protected int paddingParam;
    protected int macBits;
    protected int feedbackBits;

    public abstract void initKey() throws ProtocolException;

    public abstract void initIv() throws ProtocolException;

    @Override
    public void generateKey() throws ProtocolException {
        initKey();
    }

    @Override
    public void generateIv() throws ProtocolException {
        initIv();
    }
}
