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

    // Subclasses implement key and IV generation under one of the two names; each name calls the
    // other, so a subclass must override one of each pair.
    public void initKey() throws ProtocolException {
        generateKey();
    }

    public void initIv() throws ProtocolException {
        generateIv();
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        this.modeParam = mode;
    }

    @Override
    public void setPadding(int padding) {
        super.setPadding(padding);
        this.paddingParam = padding;
    }

    @Override
    public void generateKey() throws ProtocolException {
        initKey();
    }

    @Override
    public void generateIv() throws ProtocolException {
        initIv();
    }
}
