package SelveVik;

/**
 * Represents the status and the signature packet of a Direct Key.
 */

class DirectKeyState extends BaseObject implements Cloneable {
    private SignaturePacket key;
    /**
     * The state starts at 1. States 2 and 4 skip verification, and 2 is set after a successful
     * check.
     */
    private int state = 1;

    public DirectKeyState(SignaturePacket key) {
        this.key = key;
    }

    public SignaturePacket getKey() {
        return key;
    }

    public void setState(int status) {
        this.state = status;
    }

    /**
     * Verifies the direct key signature unless the state is 2 or 4, and sets the state to 2.
     * Throws an exception if the signature is invalid.
     */
    public void validateDirectKey(PublicKeyPacket keyRing) {
        if (state != 2 && state != 4) {
            // The key ring is passed as both verify arguments.
            if (!key.verify(keyRing, keyRing)) {
                throw new ProviderException(119,
                        "Direct Key signature is not valid.");
            }

            // Once set to 2, later calls skip verification until setState changes the state.
            state = 2;
        }
    }

}
